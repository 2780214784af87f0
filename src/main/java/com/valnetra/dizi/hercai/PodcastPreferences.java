package com.valnetra.dizi.hercai;

import android.content.Context;

/** The listener's player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** STREAM unless the listener chose another player type. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.example.dizi.hercai.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
