/*
 * Reads a track's metadata from an asset descriptor on a background thread and hands the result to
 * the listener on the main thread.
 */
package com.valnetra.dizi.hercai;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads what an asset file says of its track (its embedded metadata). */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancellableTask {
    private final PodcastTrackInfoListener listener;

    public AssetTrackInfoTask(PodcastTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and it is closed once reading ends; an IOException,
        // such as one from close, yields an empty TrackInfo.
        try (AssetFileDescriptor fd = files[0]) {
            return TrackInfo.fromMetadata(r -> r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } catch (IOException e) {
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(null, info);
    }
}
