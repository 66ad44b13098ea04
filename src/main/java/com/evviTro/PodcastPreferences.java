/*
 * Reads the player type from default shared preferences under "player_type", falling back to
 * STREAM when unset; an unknown stored name makes valueOf throw.
 */
package com.evviTro;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }
}
