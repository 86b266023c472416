package com.pritetix.mihrajanatecha3if;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of a file on the network in the background and hands them to the callback on the main thread. */
public class StreamInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoLoader {

    /** Points a retriever at the file to read. */
    interface Source {
        void open(MediaMetadataRetriever retriever) throws Exception;
    }

    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** The artist, album and year tags; null when the file has none of them or can't be read. */
    static TrackInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
