/*
 * Runs on the IntentService worker thread. The map must already be registered with
 * AudioCacheService; a missing one yields ERROR. The static write, also used by AudioCacheUpdater,
 * replaces the file's contents.
 */
package com.valnetra.dizi.hercai;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files folder,
 * then broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    static final String EXTRA_FILENAME = "com.example.dizi.hercai.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates any earlier file, and closing the stream flushes the buffer, so
        // the file is complete only once the try block ends.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground before super queues the intent, as a service started with
        // startForegroundService must.
        showInForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a missing map and a failed write both report it.
        String result = "ERROR";
        if (map != null) {
            try {
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    write(this, fileName, map);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent extras = new Intent();
        extras.putExtra(EXTRA_FILENAME, fileName);
        broadcast("com.example.dizi.hercai.AudioCacheSaver.broadcast." + result, extras);
    }
}
