package com.valnetra.dizi.hercai;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files folder,
 * then broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.example.dizi.hercai.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, the cache's workers show themselves at once. */
    static void showInForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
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
        final Intent done = new Intent("com.example.dizi.hercai.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
