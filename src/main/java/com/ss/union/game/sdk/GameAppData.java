/*
 * Adds a play-time recorder switch to the login app data, stored in shared preferences and updated
 * from server JSON under the key open_game_play_recorder. A value above zero enables the recorder,
 * and the default is 1.
 */
package com.ss.union.game.sdk;

import android.content.SharedPreferences;

import com.ss.union.login.sdk.LoginAppData;
import com.ss.union.sdk.common.SdkCallback;

import org.json.JSONObject;

public class GameAppData extends LoginAppData {
    private int recorderState = 1;

    GameAppData(SdkCallback sdk) {
        super(sdk);
        loadData(sdk.getContext());
    }

    public static GameAppData requireInstance() {
        // instance comes from LoginAppData; this throws unless that object was built as a
        // GameAppData.
        if (!(instance instanceof GameAppData)) {
            throw new IllegalStateException("AppData not init or invalid");
        }
        return (GameAppData) instance;
    }

    @Override
    protected void saveData(SharedPreferences.Editor editor) {
        super.saveData(editor);
        editor.putInt("open_game_play_recorder", recorderState);
    }

    @Override
    protected void loadData(SharedPreferences preferences) {
        super.loadData(preferences);
        recorderState = preferences.getInt("open_game_play_recorder", 1);
    }

    @Override
    protected boolean parseConfig(JSONObject jsonObject) {
        boolean result = super.parseConfig(jsonObject);
        int state = readInt(jsonObject, "open_game_play_recorder");
        // Only a non-negative value that differs from the current one is taken, and only then does
        // the result report a change; a negative value leaves the setting as it was.
        if (state >= 0 && state != recorderState) {
            recorderState = state;
            result = true;
        }
        return result;
    }

    boolean isRecorderEnabled() {
        return recorderState > 0;
    }
}
