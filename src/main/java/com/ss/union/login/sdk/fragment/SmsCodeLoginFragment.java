/*
 * Phone-number login with an SMS code. Sending a code (resend tap or the IME done action)
 * validates the number, saves it and calls sendSmsCode. A successful send restarts a countdown
 * from the returned retry time, and a send that needs a captcha is passed to the base handler,
 * with onCaptchaVerified resending the code with the ticket. Logging in validates the number, the
 * code and the agreement checkbox, stores the number in pageConfig.value and calls
 * loginWithSmsCode. pageConfig carries the number, the send time and the retry value across page
 * recreation. The timer is built in onActivityCreated, then started in onResume and stopped in
 * onPause.
 */
package com.ss.union.login.sdk.fragment;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.framework.util.InputValidator;
import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.login.sdk.LoginAppData;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.CountDownTimer;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.LoginRouteBuilder;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.util.AppUtil;

public class SmsCodeLoginFragment extends BaseLoginFragment {
    private ImageView backIcon;
    private EditText phoneInput;
    private ImageView phoneClearIcon;
    private EditText codeInput;
    private ImageView codeClearIcon;
    private TextView resendButton;
    private RelativeLayout resendLayout;
    private TextView enterButton;
    private TextView mobileLoginLink;

    /**
     * Null until onActivityCreated builds it, hence the null checks in onResume and onPause.
     */
    private CountDownTimer countdownTimer;
    /**
     * Checks the number only and gates code sending; loginValidator adds the code and agreement
     * rules for the login button.
     */
    private InputValidator phoneValidator;
    private InputValidator loginValidator;
    private CheckBox agreementCheckBox;
    private TextView agreementLink;


    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        return getPrimaryConfig();
    }

    @Override
    protected void onCaptchaVerified(String ticket, int captchaId) {
        // Resends with the verified ticket and the same 24 that a plain send uses; captchaId is
        // not forwarded.
        controller.sendSmsCode(messageHandler, phoneInput.getText().toString(), ticket, 24);
    }

    protected void onThemeChanged() {
    }

    public void handleMsg(Message msg) {
        // Any ErrorResult closes the progress dialog first, whichever branch follows.
        if (msg.obj instanceof LoginController.ErrorResult) {
            dismissProgressDialog();
            LoginController.ErrorResult result = (LoginController.ErrorResult) msg.obj;
            if (msg.what == 10) {
                // With what 10, no error is shown; the controller is asked for authorization with
                // 9 instead.
                controller.requestAuthorization(messageHandler, 9);
            } else {
                int error = result.errorCode;
                String message = result.description;
                String err_msg = "";
                // The failure event is reported before the message is built, with 1L and the raw
                // error code.
                tracker.reportTimedEvent(getActivity(), "login_fail", "authcode_login_fail", 1L, error);
                if (!TextUtils.isEmpty(message)) {
                    err_msg = "errorCode:" + error + " " + message;

                } else {
                    // An empty description falls back to the resource AppUtil maps the code to,
                    // for example "errorCode:3 " followed by that resource's text.
                    int messageId = AppUtil.getErrorMessageId(error);
                    err_msg = "errorCode:" + error + " " + getResources().getString(messageId);
                }

                ToastUtils.show(getActivity(), err_msg);
            }
        } else if (msg.obj instanceof LoginController.SendCodeResult) {
            LoginController.SendCodeResult result = (LoginController.SendCodeResult) msg.obj;
            if (msg.what == 10) {
                // The reply's retry value is stored in pageConfig.type and the current time in
                // timestamp, so a recreated page rebuilds its countdown from the same pair.
                pageConfig.type = ((LoginController.SendCodeResult) msg.obj).retryTime;
                pageConfig.timestamp = System.currentTimeMillis();
                countdownTimer.restart(pageConfig.timestamp, pageConfig.type);

                tracker.reportEventWithType(getActivity(), "send_authcode_success", "authcode_login_send_success");

            } else {
                dismissProgressDialog();
                int error = result.errorCode;
                // A send that needs a captcha shows no toast and reports no failure event here;
                // the base class takes over.
                if (result.requiresCaptcha()) {
                    super.handleMsg(msg);
                } else {
                    String message = result.description;
                    String err_msg = "";
                    if (!TextUtils.isEmpty(message)) {
                        err_msg = "errorCode:" + error + " " + message;

                    } else {
                        err_msg = "errorCode:" + error + " " + getResources().getString(AppUtil.getErrorMessageId(error));
                    }

                    ToastUtils.show(getActivity(), err_msg);
                    tracker.reportEventWithCode(getActivity(), "send_authcode_fail", "authcode_login_send_fail", error);
                }
            }
        } else {
            // Any other payload, including the login reply itself, is left to the base class.
            super.handleMsg(msg);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "tt_fragment_login_by_sms_captcha"), container, false);
        phoneInput = (EditText) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_phone_input"));
        phoneClearIcon = (ImageView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_phone_clear"));
        codeInput = (EditText) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_code_input"));
        codeClearIcon = (ImageView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_code_clear"));
        backIcon = (ImageView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "iv_back_login_select"));
        resendButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_resend_btn"));
        resendLayout =  (RelativeLayout) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_resend_btn_rl"));
        enterButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_enter_btn"));
        mobileLoginLink = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_by_mobile"));
        // Enlarges the back icon's touch area by 100 on each side.
        expandTouchArea(this.backIcon, 100, 100, 100, 100);

        agreementCheckBox = (CheckBox) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_user_agreement_cb"));

        agreementLink = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_sms_login_user_agreement_link"));
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The reported code is -1 with no arguments, 0 when the arguments lack the key, and 1000
        // when AutoLoginFragment routed here after a failure.
        int from = -1;
        if (args != null) from = args.getInt("token_expired", 0);
        tracker.reportEventWithCode(getActivity(), "authcode_login_window", "window_show", from);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The maximum length from resources drives both validators and the focus choice below.
        int mobileLength = getActivity().getResources().getInteger(ResourceHelper.getInstance().getResourceId("integer", "mobile_max_length"));
        phoneValidator = InputValidator
                .create(getActivity())
                .requireNotEmpty(phoneInput, ResourceHelper.getInstance().getResourceId("string", "error_mobile_empty"))
                .requireLength(phoneInput, mobileLength, ResourceHelper.getInstance().getResourceId("string", "error_mobile_length"));

        // Repeats the phone rules, so logging in re-checks the number, then requires a code
        // without Chinese characters and a checked agreement box.
        loginValidator = InputValidator
                .create(getActivity())
                .requireNotEmpty(phoneInput, ResourceHelper.getInstance().getResourceId("string", "error_mobile_empty"))
                .requireLength(phoneInput, mobileLength, ResourceHelper.getInstance().getResourceId("string", "error_mobile_length"))
                .requireNotEmpty(codeInput, ResourceHelper.getInstance().getResourceId("string", "error_code_empty"))
                .rejectChinese(codeInput, ResourceHelper.getInstance().getResourceId("string", "error_password_chinese"))
                .requireChecked(agreementCheckBox,  SdkResources.getStringId("error_user_agreement_disagree"));


        applyHintColor(phoneInput, getResources());
        bindClearButton(phoneInput, phoneClearIcon);
        applyHintColor(codeInput, getResources());
        bindClearButton(codeInput, codeClearIcon);
        // Uses pageConfig.value as it stands now; onViewStateRestored runs later and may still
        // change it. A stored number of exactly mobileLength characters puts focus on the code
        // field.
        if (!TextUtils.isEmpty(pageConfig.value) && pageConfig.value.length() == mobileLength) {
            focusWithKeyboard(codeInput);
        } else {
            focusWithKeyboard(phoneInput);
        }

        enterButton.setSelected(true);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The done key on the phone field sends a code; returning false leaves the IME's
                // default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyTheme();
                }
                return false;
            }
        });
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Stops at the first failed rule, before any event, keyboard change or request.
                if (!loginValidator.validate()) return;
                tracker.reportEventWithType(SmsCodeLoginFragment.this.getActivity(), "authcode_login_window", "authcode_login_btn_click");
                hideKeyboard(phoneInput);
                // The number is kept in pageConfig before the request, so it survives page
                // recreation.
                pageConfig.value = phoneInput.getText().toString();
                showProgressDialog();
                controller.loginWithSmsCode(messageHandler, pageConfig.value, codeInput.getText().toString());
            }
        });


        /**
         * 跳转到用户协议界面
         */
        agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.setData(Uri.parse("http://web.login-portal.example/user_agreement/?hideAll=1"));
                intent.putExtra("use_anim", true);
                intent.putExtra("use_swipe", true);
                intent.putExtra("title", getString(SdkResources.getStringId("user_agreement_title")));
                startActivity(intent);
                getActivity().overridePendingTransition(ResourceHelper.getInstance().getResourceId("anim", "slide_in_right"), ResourceHelper.getInstance().getResourceId("anim", "slide_out_left"));

            }
        });


        mobileLoginLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.reportEventWithType(getActivity(), "authcode_login_window", "account_login_btn_click");
                // Carries whatever is typed, even if empty or unvalidated, to the password login
                // page.
                showFragment(LoginRouteBuilder.newBuilder(MobileLoginFragment.class).putString("mobile", phoneInput.getText().toString()).build());
            }
        });
        this.backIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.reportEventWithType(getActivity(), "authcode_login_window", "jump_to_init_window");
                showFragment(LoginRouteBuilder.newBuilder(LoginSelectFragment.class).build());
            }
        });
        resendLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends through the same validated path as the done key.
                applyTheme();
            }
        });

        // Built from pageConfig's saved send time and retry value, so a countdown started before
        // recreation continues. While seconds remain the button shows them and is disabled; at
        // zero it is re-enabled.
        countdownTimer = new CountDownTimer(pageConfig.timestamp, pageConfig.type, new CountDownTimer.TickListener() {
            public void onTick(long seconds) {
                if (seconds > 0L) {
                    resendButton.setText(getString(ResourceHelper.getInstance().getResourceId("string", "resend_info_time"), seconds));
                    resendButton.setEnabled(false);
                } else {
                    resendButton.setText("发送验证码");
                    resendButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A non-empty description takes precedence once: it becomes the value and is cleared so it
        // is not applied again.
        if (!TextUtils.isEmpty(pageConfig.description)) {
            pageConfig.value = pageConfig.description;
            pageConfig.description = null;
        }
        if (TextUtils.isEmpty(pageConfig.value)) {
            // With no stored number, the last login mobile from LoginAppData is shown instead.
            phoneInput.setText(LoginAppData.getInstance().getLastLoginMobile());
        } else {
            phoneInput.setText(pageConfig.value);
        }
        // Puts the cursor after the restored number.
        phoneInput.setSelection(phoneInput.getText().length());
    }

    public void onResume() {
        super.onResume();
        // The timer ticks only while the page is resumed.
        if (countdownTimer != null) countdownTimer.start();
    }

    public void onPause() {
        super.onPause();
        if (countdownTimer != null) countdownTimer.stop();
    }

    // 校验手机号后发送验证码
    private void applyTheme() {
        // Only phoneValidator runs, so a code can be sent before the agreement is checked.
        if (phoneValidator.validate()) {
            tracker.reportEventWithType(getActivity(), "send_authcode", "authcode_login_send");
            String mobile = phoneInput.getText().toString();
            // The number is saved before the request, so it is kept even if the send fails.
            saveMobile(mobile);
            controller.sendSmsCode(messageHandler, mobile, null, 24);
        }

    }
}
