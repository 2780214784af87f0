package com.valnetra.dizi.hercai;

/** Told, on the main thread, what a track-info lookup found for a URL. */
public interface PodcastTrackInfoListener {
    void onTrackInfo(String url, TrackInfo info);
}
