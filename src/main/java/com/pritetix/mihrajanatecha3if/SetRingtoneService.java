/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from the extras. store then inserts a media-store entry and
 * copies the audio bytes into it, and the entry becomes the system default only when store returns
 * it. A refused insert, or any IOException or RuntimeException along the way, ends in the failure
 * broadcast; a result is broadcast for every non-null intent.
 */
package com.pritetix.mihrajanatecha3if;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager's types): copies it, from the assets (AUDIO_FOLDER) or from the network, into
 * the media store in the public folder of its kind and sets it as the default. Answers
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the extra names and for both result actions, so a result broadcast is this prefix
     * followed by RINGTONE_SET or ERROR.
     */
    private static final String P = "com.pritetix.mihrajanatecha3if.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without sending any result broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // With no type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays the failure action unless the default is actually set below.
        String result = "ERROR";
        try {
            Uri uri = store(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // setPackage keeps the result within this app's own receivers.
        sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    /** Copies the track into the media store, in the public folder of its kind, and returns its entry. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm pick their own public folders; any other type, an unknown number
        // included, falls to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment names the file, e.g. "audio/song.mp3" gives "song.mp3"; with no
        // slash, lastIndexOf returns -1 and the whole string is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For type 1, 2 or 4 exactly one of the three flags is true; for any other number all
        // three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        File file = null;
        // From Android Q the store places the file by relative path and the bytes go through the
        // resolver; earlier versions need a real file path in DATA, which the code then writes
        // itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder if it is missing, before the file is opened for writing;
            // the mkdirs result is not checked.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert leaves nothing to copy into, and the caller reports failure.
        if (uri == null) {
            return null;
        }
        // An asset path joins folder and uri, e.g. folder "sounds" and "bell.mp3" give
        // "sounds/bell.mp3"; an empty or missing folder uses the uri alone, and network tracks
        // ignore it.
        String asset = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            // Copies in 16 KB chunks until read returns -1; both streams close on leaving the try,
            // whether it succeeds or throws.
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return uri;
    }
}
