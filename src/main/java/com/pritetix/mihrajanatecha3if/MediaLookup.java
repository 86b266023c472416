package com.pritetix.mihrajanatecha3if;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up what a live stream is playing on its server's SHOUTcast-style status page (/7.html,
 * one line: current,status,peak,max,unique,bitrate,title). A page that can't be fetched is
 * reported with onStatus(uri, -1), one that can't be read with onStatus(uri, -3); the lookup then
 * always ends with onResult, on the main thread, with what was found or MediaResult.empty().
 */
public class MediaLookup extends AsyncTask<String, Void, MediaResult> implements TrackInfoLoader {

    /** Told of the lookup's outcome for one stream. */
    public interface MediaLookupListener {
        void onResult(MediaResult result);

        void onStatus(String html, int code);
    }

    private final MediaLookupListener listener;

    public MediaLookup(MediaLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaResult doInBackground(String... uris) {
        String uri = uris[0];
        String page;
        try {
            Uri stream = Uri.parse(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                page = bytes.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            listener.onStatus(uri, -1);
            return MediaResult.empty();
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            MediaResult result = new MediaResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.onlineStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (RuntimeException e) {
            listener.onStatus(uri, -3);
            return MediaResult.empty();
        }
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        listener.onResult(result);
    }
}
