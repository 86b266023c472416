package com.pritetix.mihrajanatecha3if;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of a bundled asset in the background and hands them to the callback on the main thread. */
public class LocalInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoader {

    private final TrackInfoCallback callback;

    public LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try (AssetFileDescriptor file = files[0]) {
            return StreamInfoTask.readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
