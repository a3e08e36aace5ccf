/*
 * Hosts the SDK's phone login, account switching, phone binding and identity verification screens
 * in one activity, and picks the first fragment from an integer flow code passed in the launch
 * intent. The static start methods build that intent through ActivityLauncher with a request code,
 * so the caller gets the result that fragments or the back key set. init reads the flow code and
 * starts the flow at once if AppLogger already has a device id. Otherwise it shows a progress view
 * and registers with AppConfig, and onFlowReady later hides the view and starts the flow.
 * switchFlow reads a device id through TelephonyManager and, for the login-type flows, stores it
 * in loginParams.value before swapping in the fragment.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.ss.union.framework.util.BackPressHelper;
import com.ss.union.framework.util.DeviceUtils;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.login.sdk.app.ActivityLauncher;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.binding.BindMobileFragment;
import com.ss.union.login.sdk.identity.CardIdVerifyFragment;
import com.ss.union.login.sdk.fragment.AutoLoginFragment;
import com.ss.union.login.sdk.fragment.BindingTelRemindFragment;
import com.ss.union.login.sdk.fragment.ChangeUserFragment;
import com.ss.union.login.sdk.fragment.LoginSelectFragment;
import com.ss.union.login.sdk.fragment.MobileLoginFragment;
import com.ss.union.login.sdk.fragment.SmsCodeLoginFragment;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.article.base.activity.ThemeActivity;
import com.ss.union.sdk.common.applog.AppLogger;

public class MobileActivity extends ThemeActivity implements AppConfig.ConfigListener {

    /**
     * Flow codes are read from the BUNDLE_FLOW_TYPE extra. A value that switchFlow does not match,
     * such as 0 or 3, makes the activity finish at once with RESULT_OK.
     */
    public static final int FLOW_LOGIN = 2;
    public static final int FLOW_BIND = 4;
    public static final int FLOW_CERTIFICATION = 8;
    public static final int FLOW_LOGIN_SMS_CODE = 9;
    public static final int FLOW_LOGIN_SELECT_CODE = 10;
    public static final int FLOW_LOGIN_AUTO_CODE = 11;
    public static final int FLOW_LOGIN_CHANGE_ACCOUNT = 12;
    public static final int FLOW_VISITOR_BIND_TIPS = 13;

    /**
     * Keys for intent extras and fragment arguments. BindMobileFragment reads the user id, login
     * id, user type and open id under these keys and writes them back into its result intent.
     */
    public static final String BUNDLE_FLOW_TYPE = "flow_type";
    public static final String BUNDLE_TITLE = "bundle_title";
    public static final String BUNDLE_MOBILE = "mobile";
    public static final String BUNDLE_REAL_TOKEN = "login_id";
    public static final String BUNDLE_UID_TYPE = "user_type";
    public static final String BUNDLE_OPEN_ID = "open_id";
    public static final String BUNDLE_UID = "user_id";
    public static final String BUNDLE_ACCESS_TOKEN = "access_token";
    public static final String BUNDLE_EXPIRES_IN = "expires_in";

    public static final String LOGIN_REQUEST_FROM = "from";
    public static final String BUNDLE_CAPTCHA_SCENARIO = "captcha_scenario";
    public static final String BUNDLE_CAPTCHA_DATA = "captcha_data";
    public static final String TOKEN_EXPIRED_TO_LOGIN = "token_expired";
    public static final String VISITOR_LOGIN_MOBILE = "游客账号";

    /**
     * switchFlow writes only loginParams. bindParams and tokenParams are not changed anywhere in
     * this class.
     */
    FlowParams bindParams = new FlowParams();
    FlowParams loginParams = new FlowParams();
    FlowParams tokenParams = new FlowParams();

    private View progressView;
    /**
     * The default is FLOW_LOGIN, both here and in init when the extra is missing. It is kept in a
     * field so onFlowReady can start the same flow later.
     */
    private int flowType = FLOW_LOGIN;

    /**
     * Any Throwable from the telephony lookup is swallowed, so a missing service or permission
     * leaves device_id empty and the flow still starts.
     */
    private void switchFlow(int flowType) {
        String device_id = "";
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                device_id = "";
            } else {
                device_id = DeviceUtils.getDeviceId(tm);
            }
        } catch (Throwable e) {

        }
        switch (flowType) {
            // Only the SMS code, change account, visitor bind tips and plain login cases write the
            // device id into loginParams.value. The other cases leave whatever value it already
            // had.
            case FLOW_LOGIN_SMS_CODE :
                loginParams.value = device_id;
                showFragment(new SmsCodeLoginFragment());
                break;
            case FLOW_LOGIN_SELECT_CODE :
                showFragment(new LoginSelectFragment());
                break;
            case FLOW_LOGIN_AUTO_CODE :
                showFragment(new AutoLoginFragment());
                break;
            case FLOW_LOGIN_CHANGE_ACCOUNT:
                loginParams.value = device_id;
                // When no user ids are stored there is nothing to switch between, so the selection
                // screen is shown in place of the account list.
                if (SpipeData.instance().getUserIDs().isEmpty()) {
                    showFragment(new LoginSelectFragment());
                } else {
                    showFragment(new ChangeUserFragment());
                }
                break;
            case FLOW_VISITOR_BIND_TIPS:
                loginParams.value = device_id;
                showFragment(new BindingTelRemindFragment());
                break;
            case FLOW_BIND:
                showFragment(new BindMobileFragment());
                break;
            case FLOW_CERTIFICATION:
                showFragment(new CardIdVerifyFragment());
                break;
            case FLOW_LOGIN:
                loginParams.value = device_id;
                showFragment(new MobileLoginFragment());
                break;
            default:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Starts the login selection flow, not FLOW_LOGIN.
     */
    public static void startMobileFlow(Activity activity, int request_code) {
        startFlow(activity, request_code, FLOW_LOGIN_SELECT_CODE);
    }

    /**
     * Every public starter goes through here. The request code lets the calling activity receive
     * the result in onActivityResult.
     */
    private static void startFlow(Activity activity, int request_code, int flow_code) {
        ActivityLauncher.ActivityStarter.from(activity)
                .setActivityClass(MobileActivity.class)
                .putExtra(MobileActivity.BUNDLE_FLOW_TYPE, flow_code)
                .setRequestCode(request_code)
                .start();
    }

    public static void startChangeAccount(Activity activity, int requestCode) {
        startFlow(activity, requestCode, FLOW_LOGIN_CHANGE_ACCOUNT);
    }

    public static void startAutoCode(Activity activity, int requestCode) {
        startFlow(activity, requestCode, FLOW_LOGIN_AUTO_CODE);
    }

    public static void startCertification(Activity activity, int requestCode) {
        startFlow(activity, requestCode, FLOW_CERTIFICATION);
    }

    @Override
    public void onFlowReady() {
        // The listener is removed after the switch, so a later readiness callback cannot start the
        // flow a second time. Any exception here is swallowed.
        try {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            switchFlow(flowType);
            AppConfig.getInstance().removeListener(this);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener again covers an activity that is destroyed before onFlowReady ever
        // fired, so AppConfig stops calling back into it.
        AppConfig.getInstance().removeListener(this);
        super.onDestroy();
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, false);
    }

    /**
     * There are three cases. If getFragments() is null, the fragment replaces the container
     * without animation. If isPopBackFragment is set and the back stack has entries, the top entry
     * is popped and the given fragment is not shown. Otherwise there is an animated replace. No
     * branch adds to the back stack. commitAllowingStateLoss lets the commit run even after the
     * state has been saved.
     */
    public void showFragment(Fragment fragment, boolean isPopBackFragment) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getFragments() == null) {
            manager.beginTransaction()
                    .replace(ResourceHelper.getInstance().getResourceId("id", "fragment_container"), fragment)
                    .commitAllowingStateLoss();
        } else if (isPopBackFragment && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popFragment();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The four animations are, in order: enter, exit, pop enter and pop exit.
            fragmentTransaction.setCustomAnimations(ResourceHelper.getInstance().getResourceId("anim", "slide_in_right"),
                    ResourceHelper.getInstance().getResourceId("anim", "slide_out_left"),
                    ResourceHelper.getInstance().getResourceId("anim", "slide_in_left"),
                    ResourceHelper.getInstance().getResourceId("anim", "slide_out_right"));
            fragmentTransaction.replace(ResourceHelper.getInstance().getResourceId("id", "fragment_container"), fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public int getLayout() {
        return ResourceHelper.getInstance().getResourceId("layout", "mobile_activity");
    }

    @Override
    public void init() {
        super.init();
        // With ADJUST_RESIZE the layout shrinks when the soft keyboard opens, so the input fields
        // stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        progressView = findViewById(ResourceHelper.getInstance().getResourceId("id", "progress_view"));
        Intent intent = getIntent();
        flowType = intent.getIntExtra(BUNDLE_FLOW_TYPE, FLOW_LOGIN);
        // An empty device id from AppLogger means the config is not ready yet, so the flow waits
        // for onFlowReady behind the progress view.
        if (!StringUtils.isEmpty(AppLogger.getDeviceId())) {
            switchFlow(flowType);
        } else {
            AppConfig.getInstance().addListener(this);
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // BackPressHelper gets the first chance to take the key. BindMobileFragment takes it only
        // when its from value is 10. If nothing takes it and the back stack is empty, the activity
        // finishes with RESULT_OK.
        if (!BackPressHelper.dispatchBackPressed(this)) {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setResult(Activity.RESULT_OK);
                ActivityLauncher.finishActivity(this, true, true);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * BindMobileFragment uses type as the resend retry time, timestamp as the countdown start and
     * value as the entered phone number. switchFlow puts the device id in value. enabled is
     * package-private.
     */
    public static class FlowParams {
        public int type = -1;
        public String value = "";
        public long timestamp = 0;
        boolean enabled = false;
        public String description = "";
    }

}
