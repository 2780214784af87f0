package com.valnetra.dizi.hercai;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The audio cache's file workers (saver, loader, updater): one request at a time off the main
 * thread, the work in hand called off when the worker is destroyed.
 */
abstract class AudioCacheWorker extends IntentService {
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    /** Started with startForegroundService, a worker shows itself at once. */
    void showInForeground() {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        startForeground(R.id.audio_cache_notification, notification);
    }

    /** Tells AudioCacheService the outcome, with the extras given. */
    void broadcast(String action, Intent extras) {
        final Intent done = new Intent(action);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
