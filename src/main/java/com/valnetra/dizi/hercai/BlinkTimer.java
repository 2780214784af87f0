package com.valnetra.dizi.hercai;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable again every interval while running, on the main thread. */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
