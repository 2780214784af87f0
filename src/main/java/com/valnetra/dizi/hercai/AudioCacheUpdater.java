package com.valnetra.dizi.hercai;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, saved at PATH) in the audio cache file AUDIO_CACHE_FILENAME,
 * which need not be the open one, and saves that file. Broadcasts SAVED, CANCELLED or ERROR with
 * the request's extras, so the autoplay extras reach AudioCacheService.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showInForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.dizi.hercai.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.dizi.hercai.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setSaved(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast("com.example.dizi.hercai.AudioCacheUpdater.broadcast." + result, intent);
    }
}
