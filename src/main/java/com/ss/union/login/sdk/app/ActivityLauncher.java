/*
 * Closes activities and starts new ones for the login SDK. finishActivity finishes an activity,
 * then either relaunches the package's launch intent or plays a slide-out transition.
 * ActivityStarter is a fluent builder created with from(activity). Callers set the target class,
 * optional int extras and an optional non-zero request code, then call start(). start() builds an
 * explicit Intent and routes it through the held activity, fragment or context. When a request
 * code is set, it forwards results to GameSdk.handleActivityResult.
 */
package com.ss.union.login.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ss.union.util.Logger;
import com.ss.union.util.ReflectHelper;
import com.ss.union.util.ResourceHelper;
import com.ss.union.game.sdk.ActivityResultHelper;
import com.ss.union.game.sdk.GameSdk;

import java.lang.ref.WeakReference;

public final class ActivityLauncher {
    /**
     * Does nothing for a null activity or one already finishing, so repeated calls are harmless. A
     * restart takes precedence over the animation: when a launch intent is obtained, no transition
     * is applied.
     */
    public static void finishActivity(Activity activity, boolean withAnimation, boolean restart) {
        if(activity != null && ! activity.isFinishing()) {
            Intent intent = null;
            // Relaunch is attempted only when this activity is the root of its task. ReflectHelper
            // supplies the package's launch intent, and a null result falls back to the animation
            // branch.
            if(restart && activity.isTaskRoot()) {
                intent = ReflectHelper.getLaunchIntent(activity, activity.getPackageName());
            }
            activity.finish();
            if(intent != null) {
                activity.startActivity(intent);
            } else if(withAnimation) {
                // Slides in from the left and out to the right, the reverse of the pair start()
                // uses when opening an activity.
                activity.overridePendingTransition(ResourceHelper.getInstance().getResourceId("anim", "slide_in_left"),
                        ResourceHelper.getInstance().getResourceId("anim", "slide_out_right"));
            }
        }
    }

    /**
     * The fields hold weak references, so a pending starter does not keep an activity, fragment or
     * context from being collected. start() uses the first live target in the order activity,
     * fragment, context.
     */
    public static final class ActivityStarter {
        private WeakReference<Fragment> fragmentRef;
        private WeakReference<Context> contextRef;
        private WeakReference<Activity> activityRef;
        private Bundle extras;
        private int requestCode;
        private Class<? extends Activity> activityClass;
        /**
         * Transition flag read by start(): only the value 1 applies the slide animation, and the
         * default 0 skips it.
         */
        private int animated;

        /**
         * Private, so instances come only from from(activity), which fills activityRef. extras
         * starts as an empty Bundle so putExtra can write without null checks.
         */
        private ActivityStarter(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.extras = new Bundle();
        }

        public static ActivityStarter from(Activity activity) {
            return new ActivityStarter(activity);
        }

        /**
         * Returns the context used to build the Intent, preferring the activity, then the
         * fragment's host activity, then the plain context. A null result makes start() give up.
         */
        private Context resolveContext() {
            if(activityRef != null) {
                return activityRef.get();
            }
            if(fragmentRef != null && fragmentRef.get() != null) {
                return fragmentRef.get().getActivity();
            }
            if(contextRef != null) {
                return contextRef.get();
            }
            return null;
        }

        /**
         * 0 is rejected because start() treats a requestCode of 0 as "no result wanted" and would
         * start the activity without result delivery.
         */
        public ActivityStarter setRequestCode(int requestCode) {
            if (requestCode == 0) {
                throw new IllegalArgumentException("not support 0 as requestCode");
            }
            this.requestCode = requestCode;
            return this;
        }

        public ActivityStarter setActivityClass(Class<? extends Activity> clazz) {
            this.activityClass = clazz;
            return this;
        }

        public ActivityStarter putExtra(String key, int value) {
            this.extras.putInt(key, value);
            return this;
        }

        /**
         * Nothing is started when no context resolves or no activity class was set; both cases
         * only log.
         */
        public void start() {
            Context context = resolveContext();
            if(context == null) {
                Logger.d("Starter", "Context is null, could not start");
                return;
            }
            boolean hasParams = false;
            Intent intent = new Intent();
            if(activityClass != null) {
                hasParams = true;
                intent.setClass(context, activityClass);
            }
            if(!hasParams) {
                Logger.d("Starter", "lack parameter, could not construct intent");
                return;
            }
            // Extras are attached only when at least one was put, so the Intent never carries an
            // empty Bundle.
            if(! extras.isEmpty()) {
                intent.putExtras(extras);
            }
            if(requestCode == 0) {
                if(activityRef != null && activityRef.get() != null) {
                    activityRef.get().startActivity(intent);
                } else if(fragmentRef != null && fragmentRef.get() != null) {
                    fragmentRef.get().startActivity(intent);
                } else if(contextRef != null && contextRef.get() != null) {
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK, so it is added here and in the result branch's
                    // context fallback.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contextRef.get().startActivity(intent);
                }
            } else {
                if(activityRef != null && activityRef.get() != null) {
                    // ActivityResultHelper receives the result for this activity. The callback
                    // hands it to GameSdk.handleActivityResult together with this starter's
                    // requestCode, so the result reaches the SDK's handler under the same code.
                    ActivityResultHelper resultHelper = new ActivityResultHelper(activityRef.get());
                    resultHelper.startForResult(intent, new ActivityResultHelper.ResultCallback() {
                        @Override
                        public void onResult(int resultCode, Intent data) {
                            GameSdk.getInstance().handleActivityResult(requestCode, resultCode, data);
                        }
                    });
                } else if(fragmentRef != null && fragmentRef.get() != null) {
                    fragmentRef.get().startActivityForResult(intent, requestCode);
                } else if(contextRef != null && contextRef.get() != null) {
                    // A plain context cannot receive results, so the request code is dropped and
                    // the activity is started in a new task without result delivery.
                    Logger.d("Starter", "Context does not support startActivityForResult");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    contextRef.get().startActivity(intent);
                }
            }
            // The transition has to be overridden on an Activity right after its startActivity
            // call. A fragment uses its host activity, and a context-only start cannot animate.
            if(animated == 1) {
                if(activityRef != null && activityRef.get() != null) {
                    activityRef.get().overridePendingTransition(ResourceHelper.getInstance().getResourceId("anim", "slide_in_right"),
                            ResourceHelper.getInstance().getResourceId("anim", "slide_out_left"));
                } else if(fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                    fragmentRef.get().getActivity().overridePendingTransition(ResourceHelper.getInstance().getResourceId("anim", "slide_in_right"),
                            ResourceHelper.getInstance().getResourceId("anim", "slide_out_left"));
                } else {
                    Logger.d("Starter", "Do not support transition animation.");
                }
            }
        }
    }
}
