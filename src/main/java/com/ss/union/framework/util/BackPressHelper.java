package com.ss.union.framework.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

/** Offers the back key to the screen's fragments before the activity takes it. */
public class BackPressHelper {

    public interface BackPressHandler {
        /** True when the fragment took the back key. */
        boolean handleBackPressed();
    }

    /** True when a visible fragment took the back key. */
    public static boolean dispatchBackPressed(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return false;
        }
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BackPressHandler && fragment.isVisible()
                    && ((BackPressHandler) fragment).handleBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
