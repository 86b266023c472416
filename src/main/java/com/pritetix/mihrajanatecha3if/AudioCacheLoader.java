package com.pritetix.mihrajanatecha3if;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache index from FILENAME in the app's files and answers LOADED with it (AUDIO_CACHE),
 * or ERROR when the file can't be read. A missing file loads as an empty cache, so that the cache
 * service has a file to save to.
 */
public class AudioCacheLoader extends IntentService {

    private static final String P = "com.pritetix.mihrajanatecha3if.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        Intent reply = new Intent(P + "AudioCacheLoader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()).putExtra(P + "extra.FILENAME", filename);
        try {
            reply.setAction(P + "AudioCacheLoader.broadcast.LOADED").putExtra(P + "extra.AUDIO_CACHE", read(filename));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            reply.setAction(P + "AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }

    private AudioCacheMap read(String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
    }
}
