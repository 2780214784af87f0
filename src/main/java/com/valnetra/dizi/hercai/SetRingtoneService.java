/*
 * As an IntentService, it handles each request on a worker thread, one at a time. The extras give
 * the track, its asset folder and the sound type. The code builds a media-store row and inserts
 * it, streams the track's bytes into the row's content URI, and then sets that URI as the default
 * for the type. The result goes out through LocalBroadcastManager, so only receivers in this app's
 * process hear it.
 */
package com.valnetra.dizi.hercai;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm: copies it into the shared
 * folder for that sound, makes it known to the media store as that sound, and makes it the
 * default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.dizi.hercai.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type is a ringtone, and any type other than alarm or notification
        // also gets the ringtones folder.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The saved file keeps the URI's last path segment, e.g. .../songs/tone.mp3 becomes
            // tone.mp3; a missing item extra throws here and is reported as ERROR.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Taken from the name's extension, and null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri collection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store keeps the file in the shared folder for the sound.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                // Before Android 10 the row carries a file path in DATA, so the folder is created
                // first.
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                final String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                collection = MediaStore.Audio.Media.getContentUriForPath(path);
            }
            // If the store rejects the row and returns null, the copy is skipped and the result
            // stays ERROR.
            final Uri uri = getContentResolver().insert(collection, values);
            if (uri != null) {
                // When item.isAsset() is true, the asset is read from folder/uri if a folder is
                // given, otherwise from uri alone; other tracks are opened as URLs.
                try (InputStream in = item.isAsset()
                        ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri)
                        : new URL(item.uri).openStream();
                     OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // Runs only after both streams have closed, so the default points at a complete
                // copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Receivers must match the prefixed action name and the DEFAULT category.
        final Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
