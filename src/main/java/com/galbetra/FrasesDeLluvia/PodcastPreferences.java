/*
 * Reads the player type from the app's default shared preferences, where it is kept as an int.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type (its ordinal, as in the PLAYER_TYPE extra); AUDIO when none is stored. */
    static PlayerType getPlayerType(Context context) {
        int type = PreferenceManager.getDefaultSharedPreferences(context).getInt(PLAYER_TYPE, 0);
        // The stored int is used directly as an index into values(), so PlayerType's constants
        // must keep their order.
        return PlayerType.values()[type];
    }
}
