package com.valnetra.dizi.hercai;

/** How tracks reach the player: streamed, or from the audio cache. */
public enum PlayerType {
    STREAM, CACHE
}
