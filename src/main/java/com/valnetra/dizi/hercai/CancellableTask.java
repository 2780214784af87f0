package com.valnetra.dizi.hercai;

/** A lookup the screen can call off; AsyncTask's cancel fills it. */
public interface CancellableTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
