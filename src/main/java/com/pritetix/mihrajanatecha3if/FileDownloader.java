/*
 * Queues each download on one worker thread, so files arrive one after another, while a CANCEL
 * request only marks its uri in a shared set that the running download checks between chunks. Each
 * queued job runs download(), which answers with broadcasts built by reply(). A target that
 * already exists without OVERWRITE is reported DOWNLOADED at once. Otherwise the response status
 * and type are checked and the body is streamed to the target, and any IOException deletes the
 * target and reports ERROR. Each job ends by calling stopSelf with its own start id.
 */
package com.pritetix.mihrajanatecha3if;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and reports DOWNLOADING,
 * DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE). A response whose type is
 * in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action is handled at once, also while a
 * download runs.
 */
public class FileDownloader extends Service {

    private static final String P = "com.pritetix.mihrajanatecha3if.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A concurrent set, because onStartCommand adds to it on the main thread while the worker
     * thread removes from it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled.add(fromUri);
            } else {
                // A new start clears an older cancel of the same uri. A cancel that arrives after
                // this, even while the job still waits behind another download, stops it at its
                // first chunk.
                cancelled.remove(fromUri);
                worker.execute(() -> {
                    download(intent);
                    // stopSelf(startId) stops the service only when no later start has arrived, so
                    // jobs still queued keep it running.
                    stopSelf(startId);
                });
            }
        }
        // Not sticky: if the process is killed, the service is not restarted to redo the lost
        // jobs.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued jobs and interrupts the running one.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
        String toPath = intent.getStringExtra(P + "extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra(P + "extra.AUTOPLAY", false);
        File target = new File(toPath);
        // No connection is made in this case; the existing file is reported as if just downloaded.
        if (target.exists() && !intent.getBooleanExtra(P + "extra.OVERWRITE", false)) {
            sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(P + "extra.TO_PATH", toPath).putExtra(P + "extra.AUTOPLAY", autoplay));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is refused: 206 / 100 gives 2 and passes, while 304 / 100
            // gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_refused, fromUri, code + " " + connection.getResponseMessage()));
            }
            // Only the media type is compared: "audio/mpeg; charset=UTF-8" becomes "audio/mpeg",
            // and a missing header becomes "".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the response type is lowercased, so list entries match only when written in
            // lowercase.
            if (refused != null && refused.contains(type.toLowerCase(Locale.ROOT))) {
                throw new IOException(getString(R.string.download_refused, fromUri, type));
            }
            sendBroadcast(reply("DOWNLOADING", fromUri).putExtra(P + "extra.TO_PATH", toPath));
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // remove() both tests for a cancel and clears the mark. The output is closed
                    // before delete() so the partial file can go.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        target.delete();
                        sendBroadcast(reply("CANCELLED", fromUri));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(P + "extra.TO_PATH", toPath).putExtra(P + "extra.AUTOPLAY", autoplay));
        } catch (IOException e) {
            // Removes a partial file. With OVERWRITE set, this also removes the file that was
            // there before.
            target.delete();
            sendBroadcast(reply("ERROR", fromUri).putExtra(P + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String broadcast, String fromUri) {
        // setPackage keeps these broadcasts within this app's own receivers.
        return new Intent(P + "FileDownloader.broadcast." + broadcast).addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()).putExtra(P + "extra.FROM_URI", fromUri);
    }
}
