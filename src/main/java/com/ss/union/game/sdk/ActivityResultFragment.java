/*
 * Keeps callbacks keyed by request code and hands each activity result to the callback registered
 * for that code, removing it first so it fires at most once.
 */
package com.ss.union.game.sdk;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class ActivityResultFragment extends Fragment {
    private SparseArray<ActivityResultHelper.ResultCallback> callbacks = new SparseArray<>();

    public void startForResult(Intent intent, ActivityResultHelper.ResultCallback callback) {
        // The request code is the callback's hashCode, so a second callback with the same hash
        // code replaces the first in the map.
        int requestCode = callback.hashCode();
        callbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultHelper.ResultCallback callback = callbacks.get(requestCode);
        callbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, and with it the callbacks map, alive across
        // configuration changes such as rotation.
        setRetainInstance(true);
    }
}
