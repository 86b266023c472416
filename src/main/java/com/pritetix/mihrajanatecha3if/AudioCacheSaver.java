/*
 * An IntentService that handles each intent on its worker thread. It turns the parceled
 * AudioCacheMap into JSON, writes it as UTF-8 over any earlier file, and broadcasts the outcome,
 * with the filename echoed, to this package only.
 */
package com.pritetix.mihrajanatecha3if;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the cache index it is handed (AUDIO_CACHE) to FILENAME in the app's files and answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    private static final String P = "com.pritetix.mihrajanatecha3if.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
        // Starts as ERROR, so a missing cache, a missing filename or a failed write all report
        // ERROR; only a complete write reaches SAVED.
        String result = "ERROR";
        if (cache != null && filename != null) {
            // MODE_PRIVATE replaces the file's content; try-with-resources closes the stream on
            // success and on failure alike.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()).putExtra(P + "extra.FILENAME", filename));
    }
}
