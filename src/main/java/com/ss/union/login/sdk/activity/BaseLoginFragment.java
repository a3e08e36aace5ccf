/*
 * Base class for the SDK's login screens, which are hosted in MobileActivity. It drives a chain of
 * LoginController requests whose results all come back through messageHandler into handleMsg. A
 * success on one step starts the next step: account login, then access token, then game login, and
 * finally finishLogin sets the activity result and closes it. A failure either shows a captcha
 * dialog, when one is required, or reports tracking events and shows the error. onViewCreated
 * looks up the shared title views, and onActivityCreated must run before handleMsg or any helper
 * that uses controller, because it creates controller and messageHandler. The class also offers
 * view helpers for clear buttons, hint colours, keyboard focus, theming and a progress dialog.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.core.base.BaseFragment;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.ResourceHelper;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.EventTracker;
import com.ss.union.login.sdk.app.CodeMapper;
import com.ss.union.login.sdk.LoginAppData;
import com.ss.union.login.sdk.captcha.CaptchaDialogFragment;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLogger;

/**
 * Implements MessageCallback so that the MessageHandler created in onActivityCreated delivers
 * every controller result to handleMsg on this fragment.
 */
public abstract class BaseLoginFragment extends BaseFragment implements MessageHandler.MessageCallback {
    protected TextView customerTelView;
    protected LoginController controller;
    /**
     * Makes focusWithKeyboard install its listener and request focus only once. onActivityCreated
     * sets it back to false when pageConfig is enabled.
     */
    private boolean focusRequested = false;
    protected EventTracker tracker = new EventTracker("SDK_GAME");
    /**
     * Created on the first failure that needs a captcha, then reused and refreshed. dismissCaptcha
     * sets it back to null.
     */
    private CaptchaDialogFragment captchaDialog;
    protected TextView titleView;
    protected View titleBar;
    /**
     * Comes from createPageConfig. Its enabled flag is set by showFragmentWithConfig and cleared
     * in onResume, so it lasts for a single show.
     */
    protected MobileActivity.FlowParams pageConfig;
    /**
     * Set by the TokenResult step and completed by the GameLoginResult step, which reads it
     * without a null check.
     */
    private UserInfo userInfo;
    protected MessageHandler messageHandler;
    /**
     * The theme last applied to the views. onDestroyView sets it back to false, so when the view
     * is recreated, onResume calls applyTheme again if night mode is on.
     */
    protected boolean isNightMode;
    private View rootView;
    private TextView backView;
    private ProgressDialog progressDialog;

    /**
     * Reports a success event only for type 2 or 9, then passes the user to SpipeData and returns
     * the ids to the caller. A needNewUser of 0 is logged as 1, and any other value as 0. When
     * userInfo is null, every extra is an empty string. Nothing happens once the fragment is
     * detached.
     */
    private void finishLogin(int type, UserInfo userInfo, int needNewUser) {
        Activity activity = this.getActivity();
        if (activity != null) {
            if (2 == type) {
                this.tracker.reportEventWithType(activity, "login_success", "account_login_success");
            } else if (9 == type) {
                this.tracker.reportEventWithType(activity, "login_success", "authcode_login_success");
            }

            // The message targets messageHandler and carries userInfo as obj, so SpipeData
            // receives it in the same shape as its own refresh results.
            Message msg = Message.obtain(this.messageHandler, SpipeData.MSG_USER_INFO_OK, userInfo);
            SpipeData.instance().onUserInfoRefreshed(msg, false);
            AppLogger.trackAuthEvent(this.getActivity(), needNewUser == 0 ? 1 : 0);
            Intent intent = new Intent();
            intent.putExtra("user_id", userInfo == null ? "" : userInfo.userId)
                    .putExtra("login_id", userInfo == null ? "" : userInfo.loginId)
                    .putExtra("user_type", userInfo == null ? "" : userInfo.uidType)
                    .putExtra("open_id", userInfo == null ? "" : userInfo.openId);
            // The extras travel back with RESULT_OK to whoever started the activity, and then the
            // login activity closes.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    /**
     * Adds each offset to the matching edge of the view's hit rect. Pass negative left and top
     * values and positive right and bottom values to enlarge it: for example, (-20,-20,20,20) on a
     * rect of 100,100,140,140 gives 80,80,160,160. The work is posted to the parent so it runs
     * after layout, when the hit rect is valid. It replaces any TouchDelegate the parent already
     * had, and does nothing if the view has no parent.
     */
    public static void expandTouchArea(final View view, final int left, final int top, final int right, final int bottom) {
        final View parent = (View) view.getParent();
        if (parent != null) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    Rect bounds = new Rect();
                    view.getHitRect(bounds);
                    bounds.left += left;
                    bounds.top += top;
                    bounds.right += right;
                    bounds.bottom += bottom;
                    TouchDelegate targetDelegate = new TouchDelegate(bounds, view);
                    parent.setTouchDelegate(targetDelegate);
                }
            });
        }
    }

    /**
     * The clear button is visible only while the field has focus and contains text. In every other
     * case it is GONE.
     */
    private static void updateClearButton(View clearButton, Editable s, boolean focused) {
        if (focused) {
            if (s.toString().length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps each base resource id through CodeMapper.mapCode with isNightMode and skips any title
     * view the layout lacks. Subclasses theme their own views in onThemeChanged, which runs last.
     */
    private void applyTheme() {
        Resources resources = getResources();

        if (this.rootView != null) {
            this.rootView.setBackgroundResource(CodeMapper.mapCode(ResourceHelper.getInstance().getResourceId("color", "login_mask_bg"), this.isNightMode));
        }

        if (this.titleBar != null) {
            this.titleBar.setBackgroundResource(CodeMapper.mapCode(ResourceHelper.getInstance().getResourceId("drawable", "bg_titlebar"), this.isNightMode));
        }

        if (this.titleView != null) {
            this.titleView.setTextColor(resources.getColor(CodeMapper.mapCode(ResourceHelper.getInstance().getResourceId("color", "title_text_color"), this.isNightMode)));
        }

        if (this.backView != null) {
            this.backView.setCompoundDrawablesWithIntrinsicBounds(CodeMapper.mapCode(ResourceHelper.getInstance().getResourceId("drawable", "btn_back"), this.isNightMode), 0, 0, 0);
        }

        this.onThemeChanged();
    }

    /**
     * Does nothing when the fragment is detached or its activity is not a MobileActivity.
     */
    protected void showFragment(Fragment fragment) {
        Activity activity = this.getActivity();
        if (activity == null || !(activity instanceof MobileActivity)) {
            return;
        }
        ((MobileActivity) activity).showFragment(fragment);
    }

    /**
     * Closes any open progress dialog before switching screens. It marks config as enabled so that
     * a fragment built with the same config sees the flag in its onActivityCreated; onResume
     * clears it again.
     */
    protected void showFragmentWithConfig(Fragment fragment, MobileActivity.FlowParams config) {
        Activity activity = this.getActivity();
        if (activity == null || !(activity instanceof MobileActivity)) {
            return;
        }
        this.dismissProgressDialog();

        if (config != null) {
            config.enabled = true;
        }

        ((MobileActivity) activity).showFragment(fragment, true);
    }

    /**
     * focus must not be null, because its window token is what identifies the keyboard to close.
     */
    protected void hideKeyboard(View focus) {
        Activity activity = this.getActivity();
        if (activity != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Resets the hint colour each time the field becomes empty. It reads night mode from AppConfig
     * at that moment rather than from isNightMode.
     */
    protected void applyHintColor(final EditText editText, final Resources resources) {
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().length() == 0) {
                        editText.setHintTextColor(resources.getColor(CodeMapper.mapCode(ResourceHelper.getInstance().getResourceId("color", "edit_hint_color"), AppConfig.getInstance().isNightMode())));
                    }
                }
            });
        }
    }

    /**
     * Sets the button's starting state, then keeps it in step with focus and text changes. Does
     * nothing if either view is null.
     */
    protected void bindClearButton(final EditText editText, final View clearButton) {
        if (editText != null && clearButton != null) {
            updateClearButton(clearButton, editText.getText(), editText.hasFocus());
            // Any focus listener already set is kept here and still called after this one, so
            // several helpers can wrap the same field.
            final View.OnFocusChangeListener listener = editText.getOnFocusChangeListener();
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (editText == v) {
                        if (hasFocus) {
                            updateClearButton(clearButton, editText.getText(), editText.hasFocus());
                        } else {
                            clearButton.setVisibility(View.GONE);
                        }
                    }
                    if (listener != null) {
                        listener.onFocusChange(v, hasFocus);
                    }
                }
            });

            // Clearing the text fires afterTextChanged below, which hides the button again.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateClearButton(clearButton, s, editText.hasFocus());
                }
            });
        }
    }

    /**
     * Stores the number twice: once as the last number used to log in, and once in SpipeData's
     * current session.
     */
    protected void saveMobile(String mobile) {
        LoginAppData.getInstance().setLastLoginMobile(mobile);
        SpipeData.instance().setMobile(mobile);
    }

    protected abstract void onCaptchaVerified(String ticket, int status);

    /**
     * True only when the view is alive, the activity is attached and the message carries a
     * CaptchaInfo. Subclasses can use it before casting msg.obj.
     */
    protected final boolean isMessageValid(Message msg) {
        return this.isViewValid() && this.getActivity() != null && msg != null && msg.obj instanceof LoginController.CaptchaInfo;
    }

    protected abstract void onThemeChanged();

    /**
     * Masks the middle four digits of each run of 11 digits; for example, "13812345678" becomes
     * "138****5678". A shorter number is returned unchanged, and mobile must not be null.
     */
    protected String maskMobile(String mobile) {
        return mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    protected abstract MobileActivity.FlowParams createPageConfig();

    /**
     * Runs once per focusRequested cycle. It wraps the existing focus listener so that the soft
     * keyboard is asked to show on each focus change, then posts requestFocus so focus is taken
     * after the view is attached.
     */
    protected void focusWithKeyboard(final View focusView) {
        if (!this.focusRequested) {
            final View.OnFocusChangeListener listener = focusView.getOnFocusChangeListener();
            focusView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            // The posted task can run after the fragment has lost its view or
                            // activity, so it checks again before using the input service.
                            if (BaseLoginFragment.this.getActivity() != null && BaseLoginFragment.this.isViewValid()) {
                                ((InputMethodManager) BaseLoginFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                            }

                        }
                    });
                    if (listener != null) {
                        listener.onFocusChange(view, focused);
                    }
                }
            });
            focusView.post(new Runnable() {
                @Override
                public void run() {
                    focusView.requestFocus();
                }
            });
            this.focusRequested = true;
        }

    }

    /**
     * Returns the activity's loginParams, or null when the activity is detached or is not a
     * MobileActivity.
     */
    protected MobileActivity.FlowParams getPrimaryConfig() {
        return this.getActivity() != null && this.getActivity() instanceof MobileActivity ? ((MobileActivity) this.getActivity()).loginParams : null;
    }

    /**
     * Returns the activity's bindParams, with the same null cases as getPrimaryConfig.
     */
    protected MobileActivity.FlowParams getSecondaryConfig() {
        return this.getActivity() != null && this.getActivity() instanceof MobileActivity ? ((MobileActivity) this.getActivity()).bindParams : null;
    }

    /**
     * Drops any result that arrives after the view is destroyed or the activity is detached, and
     * any result with no payload.
     */
    @Override
    public void handleMsg(Message msg) {
        if (isViewValid() && msg.obj != null && this.getActivity() != null) {
            // what 10 carries a successful step, and its payload type tells which step it was.
            if (10 == msg.what) {
                String mobile;
                if (msg.obj instanceof LoginController.AccountLoginResult) {
                    LoginController.AccountLoginResult result = (LoginController.AccountLoginResult)
                            msg.obj;
                    mobile = result.code;
                    // The code returned by account login is exchanged for an access token. The
                    // reply comes back into this method.
                    this.controller.fetchAccessToken(this.messageHandler, result.authType, mobile);
                } else if (msg.obj instanceof LoginController.TokenResult) {
                    LoginController.TokenResult result = (LoginController.TokenResult) msg.obj;
                    this.userInfo = result.userInfo;
                    // Saves userInfo first because the later GameLoginResult step fills in its ids
                    // and passes it to finishLogin.
                    this.controller.updateUserInfo(this.messageHandler, this.userInfo.userId, 12, this.userInfo.accessToken,
                            this.userInfo.openId, result.loginType);
                } else if (msg.obj instanceof LoginController.GameLoginResult) {
                    LoginController.GameLoginResult result =
                            (LoginController.GameLoginResult) msg.obj;
                    this.userInfo.userId = result.userId;
                    this.userInfo.openId = result.openId;
                    this.userInfo.loginId = result.loginId;
                    // hasPlayed becomes the needNewUser argument of finishLogin.
                    this.finishLogin(result.loginType, this.userInfo, result.hasPlayed);
                } else if (msg.obj instanceof LoginController.SmsCodeResult) {
                    // A new SMS code has been sent while the captcha dialog is open, so the dialog
                    // shows the fresh captcha with an empty description.
                    if (this.captchaDialog != null) {
                        LoginController.SmsCodeResult result = (LoginController.SmsCodeResult) msg.obj;
                        this.captchaDialog.showCaptcha(result.newCaptcha, "");
                    }
                }
            } else if (11 == msg.what) {
                if (msg.obj instanceof LoginController.CaptchaInfo) {
                    final LoginController.CaptchaInfo info = (LoginController.CaptchaInfo) msg.obj;
                    // When no captcha is needed, the failure is tracked by payload type and login
                    // type (2 or 9). The long argument is 2 for AccountLoginResult, 3 for
                    // TokenResult and 4 for GameLoginResult.
                    if (!info.requiresCaptcha()) {
                        if (msg.obj instanceof LoginController.AccountLoginResult) {
                            int type = ((LoginController.AccountLoginResult) msg.obj).authType;
                            if (2 == type) {
                                this.tracker.reportTimedEvent(this.getActivity(), "login_fail", "account_login_fail", 2L, ((LoginController.AccountLoginResult) msg.obj).errorCode);
                            } else if (9 == type) {
                                this.tracker.reportTimedEvent(this.getActivity(), "login_fail", "authcode_login_fail", 2L, ((LoginController.AccountLoginResult) msg.obj).errorCode);
                            }
                        }

                        if (msg.obj instanceof LoginController.TokenResult) {
                            LoginController.TokenResult result = (LoginController.TokenResult) msg.obj;
                            int type = result.loginType;
                            if (2 == type) {
                                this.tracker.reportTimedEvent(this.getActivity(), "login_fail", "account_login_fail", 3L, result.errorCode);
                            } else if (9 == type) {
                                this.tracker.reportTimedEvent(this.getActivity(), "login_fail", "authcode_login_fail", 3L, result.errorCode);
                            }

                            // Token failures also report code_to_token_fail, whatever the login
                            // type.
                            this.tracker.reportEventWithCode(this.getActivity(), "login_fail", "code_to_token_fail", result.errorCode);
                        }

                        if (msg.obj instanceof LoginController.GameLoginResult) {
                            LoginController.GameLoginResult result = (LoginController.GameLoginResult) msg.obj;
                            int type = result.loginType;
                            if (2 == type) {
                                this.tracker.reportTimedEvent(this.getActivity(), "login_fail", "account_login_fail", 4L, result.errorCode);
                            } else if (9 == type) {
                                this.tracker.reportTimedEvent(this.getActivity(), "login_fail", "authcode_login_fail", 4L, result.errorCode);
                            }
                        }

                        this.controller.showError(info);
                        // SMS code failures leave the captcha dialog open so the user can retry.
                        // Any other failure closes it.
                        if (!(info instanceof LoginController.SmsCodeResult)) {
                            this.dismissCaptcha();
                        }
                        return;
                    }

                    // The dialog is created on the first captcha demand. Refresh asks the
                    // controller for a new captcha of the same requestType, and submit passes the
                    // ticket to onCaptchaVerified before closing the dialog. On later demands the
                    // existing dialog is given the new captcha and its description.
                    if (this.captchaDialog == null) {
                        this.captchaDialog = CaptchaDialogFragment.newInstance(info.captcha, info.requestType, new CaptchaDialogFragment.CaptchaCallback() {
                            @Override
                            public void onRefresh() {
                                BaseLoginFragment.this.controller.fetchCaptcha(BaseLoginFragment.this.messageHandler, info.requestType);
                            }

                            @Override
                            public void onSubmit(String ticket, int count) {
                                BaseLoginFragment.this.onCaptchaVerified(ticket, count);
                                BaseLoginFragment.this.dismissCaptcha();
                            }
                        });
                    } else {
                        this.captchaDialog.showCaptcha(info.captcha, info.description);
                    }

                    // The tag lookup stops the same dialog from being shown a second time while it
                    // is already attached.
                    if (this.getActivity().getSupportFragmentManager().findFragmentByTag("captcha") == null) {
                        this.captchaDialog.show(this.getActivity().getSupportFragmentManager(), "captcha");
                    }

                    this.controller.showError(info);
                    return;
                }
            }

        }
    }

    /**
     * Setting the field to null means the next captcha demand builds a new dialog with a new
     * callback.
     */
    protected void dismissCaptcha() {
        if (this.captchaDialog != null) {
            this.captchaDialog.dismiss();
            this.captchaDialog = null;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pageConfig is read before the controller exists, so a config enabled by
        // showFragmentWithConfig lets focusWithKeyboard run again on this page.
        this.pageConfig = this.createPageConfig();
        if (this.pageConfig != null && this.pageConfig.enabled) {
            this.focusRequested = false;
        }

        // controller and messageHandler are first set here, and handleMsg and the request helpers
        // depend on them.
        this.controller = new LoginController(this.getActivity());
        this.messageHandler = new MessageHandler(this);
        if (this.backView != null) {
            this.backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the keyboard before the back press. Any exception, such as one from a
                    // detached activity, is printed rather than thrown.
                    try {
                        BaseLoginFragment.this.hideKeyboard(BaseLoginFragment.this.backView);
                        BaseLoginFragment.this.getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Also drops the dialog reference, so the next showProgressDialog builds a new dialog for
        // the current activity.
        this.isNightMode = false;
        this.dismissProgressDialog();
        this.progressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restyles only when the global night mode differs from the theme last applied. Clearing
        // pageConfig.enabled afterwards makes the flag last for one show.
        boolean nightMode = AppConfig.getInstance().isNightMode();
        if (this.isNightMode != nightMode) {
            this.isNightMode = nightMode;
            this.applyTheme();
        }

        if (this.pageConfig != null) {
            this.pageConfig.enabled = false;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // Views are found by resource name through ResourceHelper. Any of them may be null
            // when a layout lacks it, and applyTheme and the back listener check for that.
            this.rootView = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "root_view"));
            this.titleBar = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "title_bar"));
            this.titleView = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "title"));
            this.backView = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "back"));
        }

        // The label is filled only when customerTelView has been set and SpipeData has a non-empty
        // contact number, which is inserted into the label.
        if (customerTelView != null && !TextUtils.isEmpty(SpipeData.instance().getCustomerTel())) {
            customerTelView.setText(String.format("客服QQ号:%s", SpipeData.instance().getCustomerTel()));
        }

    }


    /**
     * Creates the dialog lazily, in the light style unless night mode is on, and stops it closing
     * when touched outside. The custom layout is set after show. Any Throwable is swallowed, so
     * the return value can be null if creation failed.
     */
    protected ProgressDialog showProgressDialog() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = AppUtil.createProgressDialog(this.getActivity(), !AppConfig.getInstance().isNightMode());
                this.progressDialog.setCanceledOnTouchOutside(false);
            }

            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
                this.progressDialog.setContentView(ResourceHelper.getInstance().getResourceId("layout", "progress_dialog_layout"));
            }
        } catch (Throwable e) {
        }

        return this.progressDialog;
    }

    /**
     * Dismisses only a dialog that is showing, and ignores any error while doing so, so it can be
     * called at any time, including from onDestroyView.
     */
    protected void dismissProgressDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Throwable e) {
        }

    }

}
