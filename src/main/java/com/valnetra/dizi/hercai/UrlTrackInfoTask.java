/*
 * Reads a remote file's embedded metadata off the main thread through TrackInfo.fromMetadata, then
 * passes the result, with the URL it was asked for, to the listener on the main thread.
 */
package com.valnetra.dizi.hercai;

import android.os.AsyncTask;

import java.util.HashMap;

/** Reads what a web file says of its track (its embedded metadata). */
public class UrlTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {
    private final PodcastTrackInfoListener listener;
    private String url;

    public UrlTrackInfoTask(PodcastTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        // The retriever opens the URL itself; the empty map adds no request headers.
        return TrackInfo.fromMetadata(r -> r.setDataSource(url, new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(url, info);
    }
}
