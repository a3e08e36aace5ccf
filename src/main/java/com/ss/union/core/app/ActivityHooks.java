package com.ss.union.core.app;

import android.app.Activity;
import android.content.Intent;

/** Hooks that every LifecycleActivity calls; while a hook is unset it is skipped. */
public class ActivityHooks {

    public interface InitHook {
        void init(Activity activity);
    }

    public interface ResumePauseHook {
        void onResume(Activity activity);

        void onPause(Activity activity);
    }

    public interface ActivityResultHook {
        /** True when the hook consumed the result. */
        boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    private static volatile InitHook initHook;
    private static volatile ResumePauseHook resumePauseHook;
    private static volatile ActivityResultHook activityResultHook;

    public static InitHook getInitHook() {
        return initHook;
    }

    public static ResumePauseHook getResumePauseHook() {
        return resumePauseHook;
    }

    public static ActivityResultHook getActivityResultHook() {
        return activityResultHook;
    }
}
