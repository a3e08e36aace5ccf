/*
 * Binds a phone number to the current account with an SMS code. sendAuthCode, or onCaptchaVerified
 * after a captcha, asks the controller to send a code with scenario 24. On success the retry time
 * and the current time go into the page config and the resend countdown restarts. The enter button
 * checks the phone, the code and the agreement box, then sends them through loginWithSmsCode.
 * Every answer comes back to handleMsg, which moves through the steps in turn. onBindSuccess saves
 * the number, refreshes SpipeData and returns the new ids with RESULT_OK. A failure at any step
 * closes the progress dialog, shows a toast and reports a failure event.
 */
package com.ss.union.login.sdk.binding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.framework.util.BackPressHelper;
import com.ss.union.framework.util.InputValidator;
import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.CountDownTimer;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.LoginRouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.SmsCodeLoginFragment;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.util.AppUtil;

public class BindMobileFragment extends BaseLoginFragment implements BackPressHelper.BackPressHandler {

    /**
     * Set from the TokenResult and patched from the GameLoginResult. onBindSuccess does nothing
     * while it is null.
     */
    private UserInfo userInfo;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView resendButton;
    private TextView enterButton;
    private ImageView phoneClearIcon;
    private ImageView codeClearIcon;
    private TextView otherLoginButton;
    private CheckBox agreementCheck;
    private TextView agreementLink;

    /**
     * Built in onActivityCreated from the page config. It is stopped in onPause, started in
     * onResume and restarted after each successful code send.
     */
    private CountDownTimer countdown;

    /**
     * Filled in onCreate from the arguments, with SpipeData values as defaults. Without an
     * arguments bundle they stay 0 or null. applyTheme is the only reader.
     */
    long userId;
    int userType;
    String loginId;
    String openId;
    int from;


    /**
     * phoneValidator checks the phone alone, for sending a code. phoneAndCodeValidator also checks
     * the code and the agreement checkbox before binding.
     */
    private InputValidator phoneValidator;
    private InputValidator phoneAndCodeValidator;

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        // The returned FlowParams holds this screen's countdown state (type, timestamp) and the
        // phone number last submitted (value).
        return getPrimaryConfig();
    }

    /**
     * Server text is used when present, otherwise the local message for the code. For example,
     * errCode 5 with empty text shows "errorCode:5 " plus the message mapped from 5. tracLogIndex
     * tells which step failed: 1 for ErrorResult, 2 for account, 3 for token.
     */
    private void showBindError(int errCode, long tracLogIndex, String errTips) {
        if (!TextUtils.isEmpty(errTips)) {
            ToastUtils.show(getActivity(), "errorCode:" + errCode + " " + errTips);
        } else {
            ToastUtils.show(getActivity(), "errorCode:" + errCode + " " + getResources().getString(AppUtil.getErrorMessageId(errCode)));
        }
        tracker.reportTimedEvent(getActivity(), "binding_tel_fail", "server_error", tracLogIndex, errCode);
    }

    /**
     * Returns the ids received in the arguments unchanged, with RESULT_OK, and finishes. It is
     * used only on back press when from is 10, and the cast assumes the host is MobileActivity.
     */
    private void applyTheme() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(MobileActivity.BUNDLE_UID, userId)
                    .putExtra(MobileActivity.BUNDLE_REAL_TOKEN, loginId)
                    .putExtra(MobileActivity.BUNDLE_UID_TYPE, userType)
                    .putExtra(MobileActivity.BUNDLE_OPEN_ID, openId);
            MobileActivity mobileActivity = (MobileActivity) getActivity();
            mobileActivity.setResult(Activity.RESULT_OK, intent);
            mobileActivity.finish();
        }
    }


    // Binding runs as a chain: bind result -> account -> token -> user info
    @Override
    public void handleMsg(Message msg) {
        if (msg.obj instanceof LoginController.SendCodeResult) {
            LoginController.SendCodeResult sendCodeResult = (LoginController.SendCodeResult) msg.obj;
            // A what of 10 means success in every branch of this method.
            if (msg.what == 10) {
                // retryTime is stored in type and paired with the current time in timestamp. The
                // countdown counts from these two values and keeps the resend button disabled
                // while its interval stays positive.
                pageConfig.type = ((LoginController.SendCodeResult) msg.obj).retryTime;
                pageConfig.timestamp = System.currentTimeMillis();
                countdown.restart(pageConfig.timestamp, pageConfig.type);
                tracker.reportEventWithType(getActivity(), "send_authcode_success", "binding_tel_send_success");
            } else {
                dismissProgressDialog();
                int errCode = sendCodeResult.errorCode;
                // A captcha request goes to the base class. onCaptchaVerified below then sends the
                // code again with the captcha.
                if (sendCodeResult.requiresCaptcha()) {
                    super.handleMsg(msg);
                } else {
                    String errTips = sendCodeResult.description;
                    if (!TextUtils.isEmpty(errTips)) {
                        ToastUtils.show(getActivity(), "errorCode:" + errCode + " " + errTips);
                    } else {
                        ToastUtils.show(getActivity(), "errorCode:" + errCode + " " + getResources().getString(AppUtil.getErrorMessageId(errCode)));
                    }
                }
                // The failure event is reported for captcha requests as well as for plain errors.
                tracker.reportEventWithCode(getActivity(), "send_authcode_fail", "binding_tel_send_fail", errCode);

            }
        } else if (msg.obj instanceof LoginController.ErrorResult) {
            LoginController.ErrorResult errorResult = (LoginController.ErrorResult) msg.obj;
            if (msg.what == 10) {
                // Success moves the chain on to requesting authorization with type 4, which is
                // answered by an AccountLoginResult.
                controller.requestAuthorization(messageHandler, 4);
            } else {
                dismissProgressDialog();
                showBindError(errorResult.errorCode, 1L, errorResult.description);
            }
        } else if (msg.obj instanceof LoginController.AccountLoginResult) {
            LoginController.AccountLoginResult loginResult = (LoginController.AccountLoginResult) msg.obj;
            if (msg.what == 10) {
                String accountId = loginResult.code;
                // The result's code is passed with its authType to fetch the access token, which
                // is answered by a TokenResult.
                controller.fetchAccessToken(messageHandler, loginResult.authType, accountId);
            } else {
                dismissProgressDialog();
                showBindError(loginResult.errorCode, 2L, loginResult.description);
            }
        } else if (msg.obj instanceof LoginController.TokenResult) {
            LoginController.TokenResult tokenResult = (LoginController.TokenResult) msg.obj;
            if (msg.what == 10) {
                // The user info is kept in the field before the update call, so the
                // GameLoginResult branch can patch its ids.
                userInfo = tokenResult.userInfo;
                controller.updateUserInfo(messageHandler, userInfo.userId, 12, userInfo.accessToken, userInfo.openId, tokenResult.loginType);
            } else {
                dismissProgressDialog();
                showBindError(tokenResult.errorCode, 3L, tokenResult.description);
            }
        } else if (msg.obj instanceof LoginController.GameLoginResult) {
            LoginController.GameLoginResult loginResult = (LoginController.GameLoginResult) msg.obj;
            if (msg.what == 10) {
                // The ids from this final step overwrite those taken from the token result before
                // the result intent is built.
                userInfo.userId = loginResult.userId;
                userInfo.openId = loginResult.openId;
                userInfo.loginId = loginResult.loginId;
                onBindSuccess();
            } else {
                dismissProgressDialog();
                int statusCode = loginResult.errorCode;
                String errorMsg = loginResult.description;
                // Status 7 replaces the server text with a fixed message. Any other status with
                // empty text falls back to the local message for that code. Failures at this step
                // are reported with index 4.
                if (statusCode == 7) {
                    errorMsg = "您所绑定的手机号已注册，请绑定其他手机号或直接登录";
                } else if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getResources().getString(AppUtil.getErrorMessageId(statusCode));
                }
                ToastUtils.show(getActivity(), "绑定失败, errorCode = " + statusCode + ", " + errorMsg);
                tracker.reportTimedEvent(getActivity(), "binding_tel_fail", "server_error", 4L, statusCode);

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker.reportEventWithType(getActivity(), "binding_tel_window", "window_show");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Each argument that is missing falls back to the current SpipeData value.
            openId = bundle.getString(MobileActivity.BUNDLE_OPEN_ID, SpipeData.instance().getLastLoginOpenId(getActivity()));
            loginId = bundle.getString(MobileActivity.BUNDLE_REAL_TOKEN, SpipeData.instance().getLoginId());
            userType = bundle.getInt(MobileActivity.BUNDLE_UID_TYPE, SpipeData.instance().getUidType());
            // There is no explicit default, so a missing value reads as 0 and the back key is not
            // taken here.
            from = bundle.getInt(MobileActivity.LOGIN_REQUEST_FROM);
            userId = bundle.getLong(MobileActivity.BUNDLE_UID, SpipeData.instance().getUserId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "tt_fragment_bind_by_sms_captcha"), container, false);
        phoneInput = (EditText) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_bind_phone_input"));
        phoneClearIcon = (ImageView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_bind_phone_clear"));
        codeInput = (EditText) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_bind_code_input"));
        codeClearIcon = (ImageView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_bind_code_clear"));
        resendButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_bind_resend_btn"));
        enterButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_bind_enter_btn"));
        otherLoginButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_bind_to_sms"));
        //tt_bind_agreement_cb
        agreementCheck = (CheckBox) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_bind_agreement_cb"));
        //tt_bind_user_agreement_link
        agreementLink = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_bind_user_agreement_link"));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The length resource is passed to requireLength for both validators and also decides
        // below whether the phone field takes focus.
        int mMaxMobileLength = getActivity().getResources().getInteger(ResourceHelper.getInstance().getResourceId("integer", "mobile_max_length"));
        phoneValidator = InputValidator.create(getActivity())
                .requireNotEmpty(phoneInput, ResourceHelper.getInstance().getResourceId("string", "error_mobile_empty"))
                .requireLength(phoneInput, mMaxMobileLength, ResourceHelper.getInstance().getResourceId("string", "error_mobile_length"));

        phoneAndCodeValidator = InputValidator.create(getActivity())
                .requireNotEmpty(phoneInput, ResourceHelper.getInstance().getResourceId("string", "error_mobile_empty"))
                .requireLength(phoneInput, mMaxMobileLength, ResourceHelper.getInstance().getResourceId("string", "error_mobile_length"))
                .requireNotEmpty(codeInput, ResourceHelper.getInstance().getResourceId("string", "error_code_empty"))
                .rejectChinese(codeInput, ResourceHelper.getInstance().getResourceId("string", "error_password_chinese"))
                .requireChecked(agreementCheck, SdkResources.getStringId("error_user_agreement_disagree"));

        applyHintColor(phoneInput, getResources());
        bindClearButton(phoneInput, phoneClearIcon);

        applyHintColor(codeInput, getResources());
        bindClearButton(codeInput, codeClearIcon);

        // Focus goes to the phone field with the keyboard open unless value already holds a number
        // of the full length.
        if (TextUtils.isEmpty(pageConfig.value) || pageConfig.value.length() != mMaxMobileLength) {
            focusWithKeyboard(phoneInput);
        }

        // The keyboard's done action sends a code. Returning false lets the editor's default
        // handling still run.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendAuthCode();
                }
                return false;
            }
        });

        otherLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.reportEventWithType(getActivity(), "binding_tel_window", "other_account_login_btn_click");
                // Leaves binding for SMS code login in this activity's container.
                showFragment(LoginRouteBuilder.newBuilder(SmsCodeLoginFragment
                        .class).build());
            }
        });

        //user_agreement_title
        agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user agreement page in BrowserActivity, with its title taken from the
                // string resources and a slide animation.
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.setData(Uri.parse("http://web.example/user_agreement/?hideAll=1"));
                intent.putExtra("use_anim", true);
                intent.putExtra("use_swipe", true);
                intent.putExtra("title", getString(SdkResources.getStringId("user_agreement_title")));
                startActivity(intent);
                getActivity().overridePendingTransition(
                        ResourceHelper.getInstance().getResourceId("anim", "slide_in_right"),
                        ResourceHelper.getInstance().getResourceId("anim", "slide_out_left"));
            }
        });

        enterButton.setSelected(true);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneAndCodeValidator.validate()) {
                    tracker.reportEventWithType(getActivity(), "binding_tel_window", "binding_btn_click");
                    hideKeyboard(phoneInput);
                    // The number is kept in pageConfig.value, and the request's answer comes back
                    // to handleMsg.
                    pageConfig.value = phoneInput.getText().toString();
                    showProgressDialog();
                    controller.loginWithSmsCode(messageHandler, pageConfig.value, codeInput.getText().toString());
                }
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAuthCode();
            }
        });

        countdown = new CountDownTimer(pageConfig.timestamp, pageConfig.type, new CountDownTimer.TickListener() {
            @Override
            public void onTick(long interval) {
                // A positive interval shows the remaining time and disables resending. Zero or
                // less puts back the fixed label and enables the button.
                if (interval > 0) {
                    resendButton.setText(getString(ResourceHelper.getInstance().getResourceId("string", "resend_info_time"), interval));
                    resendButton.setEnabled(false);
                } else {
                    resendButton.setText("发送验证码");
                    resendButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        // When from is 10 the original ids are returned and the key is taken. Otherwise returning
        // false lets MobileActivity pop or finish.
        if (from == 10) {
            applyTheme();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops ticks while paused. onResume starts the timer again, and it still counts from the
        // timestamp it was created or restarted with.
        if (countdown != null) {
            countdown.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countdown != null) {
            countdown.start();
        }
    }

    private void sendAuthCode() {
        // Checks only the phone field. A null captcha and scenario 24 make a plain send for
        // binding.
        if (phoneValidator.validate()) {
            tracker.reportEventWithType(getActivity(), "send_authcode", "binding_tel_send");
            String phoneNumber = phoneInput.getText().toString();
            controller.sendSmsCode(messageHandler, phoneNumber, null, 24);
        }
    }

    @Override
    protected void onCaptchaVerified(String captcha, int type) {
        // Repeats the send with the verified captcha. The phone is validated again because the
        // field may have changed while the captcha was open.
        if (phoneValidator.validate()) {
            tracker.reportEventWithType(getActivity(), "send_authcode", "binding_tel_send");
            String phoneNumber = phoneInput.getText().toString();
            controller.sendSmsCode(messageHandler, phoneNumber, captcha, 24);
        }
    }

    /**
     * Saves a non-empty number, sends MSG_USER_INFO_OK with the user info to SpipeData, and
     * returns the new ids with LOGIN_REQUEST_FROM set to 4. It finishes only while the fragment is
     * still attached to its activity.
     */
    private void onBindSuccess() {
        if (userInfo != null) {
            tracker.reportEventWithType(getActivity(), "binding_tel_success", null);
            String mobile = phoneInput.getText().toString();
            if (!TextUtils.isEmpty(mobile)) {
                saveMobile(mobile);
            }
            SpipeData.instance().onUserInfoRefreshed(Message.obtain(messageHandler, SpipeData.MSG_USER_INFO_OK, userInfo), false);
            Intent intent = new Intent();
            intent.putExtra(MobileActivity.BUNDLE_REAL_TOKEN, userInfo == null ? "" : userInfo.loginId).
                    putExtra(MobileActivity.BUNDLE_UID, userInfo == null ? "" : userInfo.userId).
                    putExtra(MobileActivity.BUNDLE_UID_TYPE, userInfo == null ? "" : userInfo.uidType).
                    putExtra(MobileActivity.BUNDLE_OPEN_ID, userInfo == null ? "" : userInfo.openId)
                    .putExtra(MobileActivity.LOGIN_REQUEST_FROM, 4);
            MobileActivity mobileActivity = (MobileActivity) getActivity();
            if (getActivity() != null) {
                mobileActivity.setResult(Activity.RESULT_OK, intent);
                mobileActivity.finish();
            }
        }
    }

}
