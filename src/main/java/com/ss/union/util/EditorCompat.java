package com.ss.union.util;

import android.content.SharedPreferences;

public class EditorCompat {

    /** Writes the edits in the background. */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
