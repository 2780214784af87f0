package com.valnetra.dizi.hercai;

/** Told a track's details, or null when there are none. */
interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails trackDetails);
}
