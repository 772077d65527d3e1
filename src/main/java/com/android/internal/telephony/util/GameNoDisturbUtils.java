/*
 * Decides whether a call should be intercepted for game no-disturb. It reads two Settings.Global
 * integers: a game-scene value and a set of game option bits. One lazily created instance is
 * shared by all callers.
 */
package com.android.internal.telephony.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class GameNoDisturbUtils {
    private static final String TAG = "GameNoDisturbUtils";

    private static final String GAME_SCENE_KEY = "nubia_game_scene";
    private static final String GAME_DB_KEYS_KEY = "nubia_db_game_keys";

    private static final int GAME_NO_DISTURB_KEY = 0x0a;

    private static final int OFF = 0;
    private static final int ON = 1;

    private Context mContext;

    private static GameNoDisturbUtils mInstance = null;

    private GameNoDisturbUtils(Context context) {
        mContext = context;
    }

    /**
     * Only the context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static GameNoDisturbUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GameNoDisturbUtils(context);
        }
        return mInstance;
    }

    /**
     * Returns true only when both checks pass. Because of short-circuit evaluation, the option
     * bits are read only while in game mode.
     */
    public boolean shouldGameInterceptCall() {
        if (isGameMode() && isGameNoDisturbOn()) return true;
        return false;
    }

    private boolean isGameMode() {
        int gameMode = Settings.Global.getInt(mContext.getContentResolver(), GAME_SCENE_KEY, OFF);
        Log.d(TAG, "isGameMode: gameMode=" + gameMode);
        // Any non-zero value counts as game mode, and a missing setting reads as OFF.
        return gameMode != OFF ? true : false;
    }

    private boolean isGameNoDisturbOn() {
        int gameNoDisturbKeys = Settings.Global.getInt(mContext.getContentResolver(),
                GAME_DB_KEYS_KEY, 0);
        Log.d(TAG, "isGameNoDisturbOn: gameKeys=" + gameNoDisturbKeys);
        // True when the stored value shares any bit with GAME_NO_DISTURB_KEY. A missing setting
        // reads as 0, which gives false.
        return (gameNoDisturbKeys & GAME_NO_DISTURB_KEY) != 0 ? true : false;
    }
}
