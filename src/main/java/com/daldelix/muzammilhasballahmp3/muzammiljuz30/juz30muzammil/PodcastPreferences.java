package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences {

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
