/*
 * Routes startActivityForResult through a headless fragment attached to the activity, so each
 * result goes to the callback given for that call instead of the activity's own onActivityResult.
 * The fragment is found by a fixed tag and reused, so all helpers for one activity share one
 * dispatcher.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

public class ActivityResultHelper {

    private ActivityResultFragment dispatcher;

    public ActivityResultHelper(Activity activity) {
        dispatcher = findOrAddDispatcher(activity);
    }

    private ActivityResultFragment findOrAddDispatcher(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        ActivityResultFragment dispatcher = findDispatcher(fm);
        if (dispatcher == null) {
            dispatcher = new ActivityResultFragment();
            fm.beginTransaction()
                    .add(dispatcher, "on_act_result_event_dispatcher")
                    .commitAllowingStateLoss();
            // Forces the add to finish now, so the fragment is attached before startForResult
            // calls startActivityForResult on it.
            fm.executePendingTransactions();
        }
        return dispatcher;
    }

    private ActivityResultFragment findDispatcher(FragmentManager fm) {
        return (ActivityResultFragment) fm.findFragmentByTag("on_act_result_event_dispatcher");
    }

    public void startForResult(Intent intent, ResultCallback callback) {
        dispatcher.startForResult(intent, callback);
    }

    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }

}
