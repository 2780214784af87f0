/*
 * Runs on the IntentService worker thread. It reads the map with read, registers it with
 * AudioCacheService unless the worker was destroyed meanwhile, and reports the outcome by
 * broadcast. AudioCacheUpdater uses the same read when its map is not open.
 */
package com.valnetra.dizi.hercai;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME from the app's files folder, registers the map under that
 * name, then broadcasts LOADED; FILE_NOT_FOUND, CANCELLED or ERROR otherwise. Each broadcast
 * carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    static final String EXTRA_MERGE_AND_DELETE = "com.example.dizi.hercai.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Wraps IllegalArgumentException, which Status.valueOf throws for an unknown status name, as
     * an IOException, so callers see one failure type; a missing file still surfaces as
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            return AudioCacheMap.read(in);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + fileName, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            final AudioCacheMap map = read(this, fileName);
            // Checked after the read, so a worker destroyed mid-read registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent extras = new Intent();
        extras.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        extras.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcast("com.example.dizi.hercai.AudioCacheLoader.broadcast." + result, extras);
    }
}
