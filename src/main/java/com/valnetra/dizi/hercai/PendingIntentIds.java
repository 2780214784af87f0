package com.valnetra.dizi.hercai;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that keep the app's PendingIntents apart. */
final class PendingIntentIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private PendingIntentIds() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
