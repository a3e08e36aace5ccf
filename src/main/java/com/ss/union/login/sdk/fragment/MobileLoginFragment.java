/*
 * Runs phone-and-password login: the mobile is prefilled, both fields are validated, and
 * controller.loginWithMobile is called. The mobile lives in pageConfig.value, which is filled from
 * the arguments or the last login, saved on pause and written back into the field when view state
 * is restored. A captcha verification repeats the login call with the ticket. Controller results
 * come back through handleMsg: what 10 moves on to authorization, a failure with alert text offers
 * SMS-code login, and anything else goes to the base class. The forget, register and direct-login
 * links all open SmsCodeLoginFragment, and the pending flags report one return event on the next
 * resume.
 */
package com.ss.union.login.sdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.framework.util.InputValidator;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.login.sdk.LoginAppData;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.LoginRouteBuilder;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.article.base.AppConfig;

public class MobileLoginFragment extends BaseLoginFragment {
    private TextView loginButton;
    private TextView forgetButton;
    private RelativeLayout forgetLayout;
    private TextView registerButton;
    private ImageView clearMobileButton;
    private ImageView clearPasswordButton;
    private EditText passwordInput;
    private EditText mobileInput;
    private TextView titleDesc;
    private View mobileFrame;
    private View passwordFrame;
    private TextView directLoginButton;

    private boolean registerPending = false;
    private boolean forgetPending = false;
    private String mobile;
    private InputValidator validator;

    /**
     * msg.obj must be a MobileLoginData; handleMsg only calls this after its instanceof check.
     */
    private void showConfirmDialog(Message msg) {
        LoginController.MobileLoginData result = (LoginController.MobileLoginData) msg.obj;
        AppConfig.getInstance().createDialogBuilder(getActivity())
                .setMessage(result.alertText)
                .setPositiveButton(ResourceHelper.getInstance().getResourceId("string", "label_ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showFragmentWithConfig(
                                LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).build(),
                                getSecondaryConfig()
                        );
                    }
                })
                .setNegativeButton(ResourceHelper.getInstance().getResourceId("string", "label_cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Repeats the login with the mobile saved in pageConfig.value at click time, the current
     * password and the captcha ticket; type is not used.
     */
    @Override
    protected void onCaptchaVerified(String ticket, int type) {
        controller.loginWithMobile(messageHandler, pageConfig.value, passwordInput.getText().toString(), ticket);
    }

    @Override
    protected void onThemeChanged() {
        // Intentionally empty.
    }

    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        return getPrimaryConfig();
    }

    /**
     * Invalid messages are dropped before the progress dialog is dismissed. A MobileLoginData with
     * what 10 moves on to authorization with no failure event. Any other MobileLoginData logs
     * login_fail with its error code and, if it has alert text, is handled by the dialog.
     * Everything else reaches the base handler.
     */
    @Override
    public void handleMsg(Message message) {
        if (!isMessageValid(message)) {
            return;
        }

        dismissProgressDialog();
        if (message.obj instanceof LoginController.MobileLoginData) {
            LoginController.MobileLoginData result = (LoginController.MobileLoginData) message.obj;
            // 10 is handled before the failure tracking below, so this path is not counted as a
            // failed login.
            if (message.what == 10) {
                controller.requestAuthorization(messageHandler, 2);
                return;
            }

            tracker.reportTimedEvent(getActivity(), "login_fail", "account_login_fail", 1L, result.errorCode);
            if (!StringUtils.isEmpty(result.alertText)) {
                showConfirmDialog(message);
                return;
            }
        }

        super.handleMsg(message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        String title = null;
        if (arguments != null) {
            title = arguments.getString("bundle_title");
        }
        // Only a non-empty mobile overrides pageConfig.value. onViewStateRestored, which runs
        // after this, copies the value into the field.
        if (!StringUtils.isEmpty(mobile)) {
            pageConfig.value = mobile;
        }
        // The same resource length drives both the validator and the focus choice below.
        final int mobileLength = getActivity().getResources().getInteger(ResourceHelper.getInstance().getResourceId("integer", "mobile_max_length"));
        // The rules are checked against the mobile field, then the password field, with the string
        // resource used for each error.
        validator = InputValidator
                .create(getActivity())
                .requireNotEmpty(mobileInput, ResourceHelper.getInstance().getResourceId("string", "error_mobile_empty"))
                .requireLength(mobileInput, mobileLength, ResourceHelper.getInstance().getResourceId("string", "error_mobile_length"))
                .requireNotEmpty(passwordInput, ResourceHelper.getInstance().getResourceId("string", "error_password_empty"))
                .rejectChinese(passwordInput, ResourceHelper.getInstance().getResourceId("string", "error_password_chinese"));

        titleView.setText(StringUtils.isEmpty(title)
                ? getString(SdkResources.getStringId("login_toutiao"))
                : title);
        titleDesc.setText(SdkResources.getStringId("login_frag_desc"));

        applyHintColor(mobileInput, getResources());
        bindClearButton(mobileInput, clearMobileButton);
        applyHintColor(passwordInput, getResources());
        bindClearButton(passwordInput, clearPasswordButton);
        // A prefilled mobile of exactly the maximum length counts as complete, so focus skips to
        // the password. Example: with mobile_max_length 11, an 11-character value focuses the
        // password and a 10-character one focuses the mobile field.
        if (!TextUtils.isEmpty(pageConfig.value) &&
                pageConfig.value.length() == mobileLength) {
            focusWithKeyboard(passwordInput);
        } else {
            focusWithKeyboard(mobileInput);
        }
        loginButton.setSelected(true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validator.validate()) {
                    tracker.reportEventWithType(getActivity(), "account_login_window", "account_login_btn_click");
                    hideKeyboard(mobileInput);
                    // Saved before the request so onCaptchaVerified resends the same mobile.
                    pageConfig.value = mobileInput.getText().toString();
                    saveMobile(pageConfig.value);
                    showProgressDialog();
                    controller.loginWithMobile(
                            messageHandler,
                            pageConfig.value,
                            passwordInput.getText().toString(),
                            null
                    );
                }
            }
        });
        forgetLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.reportEventWithType(getActivity(), "account_login_window", "forget_password_btn_click");
                // onResume reports forget_psw_back1 once when the user comes back.
                forgetPending = true;
                hideKeyboard(mobileInput);
                showFragmentWithConfig(
                        LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).build(),
                        getPrimaryConfig()
                );
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.reportEventWithType(getActivity(), "account_login_window", "register_btn_click");
                registerPending = true;
                hideKeyboard(mobileInput);
                // Only the register route passes the typed mobile on; forget and direct login pass
                // no mobile argument.
                showFragmentWithConfig(
                        LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).putString("mobile", mobileInput.getText().toString()).build(),
                        getSecondaryConfig()
                );
            }
        });

        directLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.reportEventWithType(getActivity(), "account_login_window", "switch_to_authcode_btn_click");
                showFragmentWithConfig(
                        LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).build(),
                        getSecondaryConfig()
                );
            }
        });
    }

    /**
     * When arguments exist, only their "mobile" is used, even if it is null; the last login mobile
     * is used only when there are no arguments at all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mobile = arguments.getString("mobile");
        } else {
            mobile = LoginAppData.getInstance().getLastLoginMobile();
        }
        tracker.reportEventWithType(getActivity(), "account_login_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "mobile_login_fragment"), container, false);

        titleDesc = (TextView) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "title_desc"));
        loginButton = (TextView) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "login_btn"));
        forgetButton = (TextView) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "forget"));
        forgetLayout = (RelativeLayout) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "forget_rl"));
        registerButton = (TextView) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "register"));
        passwordInput = (EditText) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "password_input"));
        clearPasswordButton = (ImageView) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "clear_password"));
        mobileInput = (EditText) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "mobile_input"));
        clearMobileButton = (ImageView) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "clear_mobile"));
        mobileFrame = rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "mobile_frame"));
        passwordFrame = rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "password_frame"));
        directLoginButton = (TextView) rootView.findViewById(ResourceHelper.getInstance().getResourceId("id", "direct_login"));

        return rootView;
    }


    /**
     * Keeps the typed mobile so onViewStateRestored can put it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        pageConfig.value = mobileInput.getText().toString();
    }

    /**
     * Each flag is cleared as it is reported, so a return event fires once per trip.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (forgetPending) {
            forgetPending = false;
            tracker.reportEvent(getActivity(), "forget_psw_back1");
        }
        if (registerPending) {
            registerPending = false;
            tracker.reportEvent(getActivity(), "register_back1");
        }
    }

    /**
     * A non-empty description replaces the value once and is then cleared. The field is filled
     * from the value and the cursor is placed at the end.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (!TextUtils.isEmpty(pageConfig.description)) {
            pageConfig.value = pageConfig.description;
            pageConfig.description = null;
        }
        mobileInput.setText(pageConfig.value);
        mobileInput.setSelection(mobileInput.getText().length());
    }
}
