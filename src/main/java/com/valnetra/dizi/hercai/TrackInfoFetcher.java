package com.valnetra.dizi.hercai;

/** The callbacks of a track-info lookup, as TrackInfoListener receives them. */
final class TrackInfoFetcher {
    private TrackInfoFetcher() {
    }

    interface Callback {
        void onError(String errString, int errType);

        void onTrackInfo(TrackInfo trackInfo);
    }
}
