/*
 * Shows a returning user's account and, 1.5 seconds after the activity is created, asks the
 * controller to fetch login-id info for the uid type and login id stored in SpipeData. The reply
 * arrives through messageHandler into handleMsg. With what 10, an AutoLoginResult finishes the
 * hosting MobileActivity with RESULT_OK and the user's ids. Any other AutoLoginResult shows an
 * error toast and routes to SmsCodeLoginFragment. onCreate reads openId, mobileNumber and
 * isVisitorLogin from SpipeData before onCreateView uses them. Tapping the change button cancels
 * the pending fetch and routes to binding for a visitor or to account switching otherwise.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.LoginRouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.binding.BindMobileFragment;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.util.AppUtil;

public class AutoLoginFragment extends BaseLoginFragment {
    public static final String TAG = AutoLoginFragment.class.getSimpleName();
    private TextView changeUserButton;
    private TextView bindTipsView;
    //用户唯一标示
    String openId;
    // 用户手机号
    String mobileNumber;
    /**
     * Snapshot taken in onCreate. onCreateView uses it for the button label and tips visibility,
     * while the user text and the click handler re-read SpipeData live.
     */
    boolean isVisitorLogin;
    /**
     * Set only on a successful auto-login reply; null before that.
     */
    UserInfo loginUser;
    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        return getPrimaryConfig();
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaVerified(String ticket, int captchaId) {

    }

    public void handleMsg(Message msg) {
        // Every branch below needs the activity, so a reply that arrives after the fragment is
        // detached is dropped.
        if (getActivity() == null) return;
        boolean isVisitorUser = SpipeData.instance().isVisitorLogin();
        // A what-10 message whose payload is not an AutoLoginResult is ignored, and other what
        // values are handled only when the payload is an AutoLoginResult.
        if (msg.what == 10) {
            if (msg.obj instanceof LoginController.AutoLoginResult) {
                tracker.reportEventWithType(getActivity(), "login_success", isVisitorUser?"guest_auto_login_success":"accunt_auto_login_success");
                loginUser = ((LoginController.AutoLoginResult) msg.obj).userInfo;
                // Records the open id as a logged-in user before the result is returned to the
                // caller.
                SpipeData.instance().saveHasLoginUser(getActivity().getApplicationContext(), loginUser.openId);
                Intent resultData = new Intent();
                // login_id comes from SpipeData, while user_id, user_type and open_id come from
                // the reply's user info. These are the same keys that BindingTelRemindFragment
                // returns.
                resultData.putExtra("login_id", SpipeData.instance().getLoginId()).putExtra("user_id", loginUser.userId).putExtra("user_type", loginUser.uidType).putExtra("open_id", loginUser.openId);
                // The cast assumes the host is a MobileActivity; any other host throws
                // ClassCastException here.
                MobileActivity activity = (MobileActivity) getActivity();
                activity.setResult(Activity.RESULT_OK, resultData);
                activity.finish();
            }
        }else if (msg.obj instanceof LoginController.AutoLoginResult){

            LoginController.AutoLoginResult result = (LoginController.AutoLoginResult) msg.obj;
            int error = result.errorCode;
            String message = result.description;
            // The session is cleared only for error code 1; every other code leaves it in place
            // and only shows a toast.
            if (error == 1) {//用户过期
                ToastUtils.show(getActivity(), "用户登录已过期,请重新登录");
                SpipeData.instance().invalidateSession();

            }else {
                String err_msg = "";
                // A server description wins; for example, code 7 with description "x" gives
                // "errorCode:7 x".
                if (!TextUtils.isEmpty(message)) {
                    err_msg = "errorCode:" + error + " " + message;
                } else {
                    // With an empty description, the text comes from the resource that AppUtil
                    // maps the code to, still prefixed with "errorCode:" and the code.
                    int messageId = AppUtil.getErrorMessageId(error);
                    String messageStr = getResources().getString(messageId);
                    err_msg = "errorCode:" + error + " " + messageStr;
                }
                ToastUtils.show(getActivity(), err_msg);
            }

            tracker.reportEventWithCode(getActivity(), "login_fail", isVisitorUser?"guest_auto_login_fail":"accunt_auto_login_fail", error);
            // Every failure ends on the SMS page with token_expired 1000, which
            // SmsCodeLoginFragment reports as its window_show code.
            showFragment(LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).putInt("token_expired", 1000).build());
        }
    }

    /**
     * Posted to messageHandler so that removeCallbacks can cancel it, and the same handler is
     * passed as the reply target.
     */
    final Runnable autoLoginTask = new Runnable() {
        public void run() {
            controller.fetchLoginIdInfo(messageHandler, SpipeData.instance().getUidType(), SpipeData.instance().getLoginId());
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "fragment_auto_login"), container, false);
        changeUserButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "auto_change_user_tv"));
        // Visitors get the bind label, and account users get the switch label.
        changeUserButton.setText(isVisitorLogin ? "绑定账号" : "切换账号");

        bindTipsView = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "auto_bind_tips_tv"));
        bindTipsView.setVisibility(isVisitorLogin ? View.VISIBLE : View.GONE);


        TextView userView = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "auto_user_tv"));
        // The visitor text uses the raw mobileNumber, while account users see it after maskMobile.
        // The masked value replaces the field, which the click handler later forwards.
        if (SpipeData.instance().isVisitorLogin()){
            userView.setText(String.format(getActivity().getString(ResourceHelper.getInstance().getResourceId("string", "sdk_login_visitor_auto")), mobileNumber));
        }else {
            mobileNumber = maskMobile(mobileNumber);
            userView.setText(String.format(getActivity().getString(ResourceHelper.getInstance().getResourceId("string", "sdk_login_mobile_auto")), mobileNumber));
        }

        changeUserButton.setSelected(true);
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openId = SpipeData.instance().getOpenId();
        mobileNumber = SpipeData.instance().getMobile();
        isVisitorLogin = SpipeData.instance().isVisitorLogin();
        // The event type follows the snapshot just taken: guest window or account window.
        tracker.reportEventWithType(getActivity(), isVisitorLogin?"guest_auto_login_window":"account_auto_login_window", "window_show");
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.changeUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //去掉当前获取用户信息
                messageHandler.removeCallbacks(autoLoginTask);
                // removeCallbacks above only stops a fetch that has not started yet; a request
                // already sent can still reply into handleMsg.
                if (SpipeData.instance().isVisitorLogin()) {
                    //游客模式
                    tracker.reportEventWithType(AutoLoginFragment.this.getActivity(), "guest_auto_login_window", "binding_tel_btn_click");
                    showFragment(LoginRouteBuilder.newBuilder(BindMobileFragment.class)
                            .putString("open_id", openId)
                            .putString("mobile", mobileNumber)
                            .build());
                } else {
                    tracker.reportEventWithType(AutoLoginFragment.this.getActivity(), "account_auto_login_window", "change_login_btn_click");
                    showFragment(LoginRouteBuilder.newBuilder(ChangeUserFragment.class)
                            .putString("open_id", openId)
                            .putString("mobile", mobileNumber)
                            .build());
                }
            }
        });
        // The delay leaves a window in which the change button can cancel the fetch. The listener
        // is attached first, so it is live before the task can run.
        messageHandler.postDelayed(autoLoginTask, 1500L);
    }
}
