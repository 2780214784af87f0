package com.valnetra.dizi.hercai;

/** A track's album, artist and year, as TrackDetailsReceiver shows them. */
class TrackDetails {
    String album;
    String artist;
    String year;
}
