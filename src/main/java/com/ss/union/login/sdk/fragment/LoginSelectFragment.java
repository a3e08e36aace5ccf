/*
 * First screen of the flow, offering guest login or phone login. Guest login is a chain of replies
 * on messageHandler. The visitor button shows a progress dialog and queries bind status. A
 * BindTelResult either stops the flow because the device is already bound, or triggers a profile
 * fetch. A GuestLoginResult stores pendingUser and calls updateUserInfo with its token and open
 * id. A GameLoginResult fills pendingUser's ids and hands off to onGuestLoginSuccess, which
 * refreshes SpipeData and routes to BindingTelRemindFragment. A guest or game failure returns to
 * SmsCodeLoginFragment.
 */
package com.ss.union.login.sdk.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.LoginRouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.common.applog.AppLogger;

public class LoginSelectFragment extends BaseLoginFragment {
    private LinearLayout visitorButton;
    private LinearLayout mobileButton;

    /**
     * Shared between chain steps: set by a GuestLoginResult and dereferenced by a later
     * GameLoginResult, so a GameLoginResult arriving first would hit null.
     */
    UserInfo pendingUser;//游客登录过程中的用户信息
    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        return this.getPrimaryConfig();
    }

    public void handleMsg(Message msg) {
        // Replies that arrive after detach are dropped, because toasts, events and routing all
        // need the activity.
        if (getActivity() == null) {
            return;
        }
         // what 10 moves the chain forward; every other what value goes to the failure branch
         // below, which first closes the dialog.
         if (msg.what == 10) {
            if (msg.obj instanceof LoginController.BindTelResult){
                // An already-bound device ends the chain here: the dialog is closed, a toast is
                // shown and the user stays on this page.
                if (((LoginController.BindTelResult)msg.obj).hasBound){
                    tracker.reportTimedEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22);
                    dismissProgressDialog();
                    ToastUtils.show(getActivity(), "该设备已经被绑定,请使用绑定的账号进行登录");
                    return ;
                }else {
                    //重新更新用户信息
                    controller.fetchProfile(messageHandler);
                }

            }

            //游客登录
            if (msg.obj instanceof LoginController.GuestLoginResult) {
                // Keeps the guest user so its ids can be overwritten by the next step; the token
                // and open id come from this reply, and the other arguments are passed as they
                // stand.
                pendingUser = ((LoginController.GuestLoginResult) msg.obj).userInfo;
                controller.updateUserInfo(messageHandler, 0L, 14, pendingUser.accessToken, pendingUser.openId, 10);
            }
            //游客登录第二步
            else if (msg.obj instanceof LoginController.GameLoginResult) {
                LoginController.GameLoginResult result = (LoginController.GameLoginResult) msg.obj;
                // The dialog opened by the visitor button stays up through the bind, profile and
                // guest steps and closes only here or on a failure.
                dismissProgressDialog();
                // The game reply's ids replace the guest ones, so SpipeData and the remind page
                // receive the final user id, open id and login id.
                pendingUser.userId = result.userId;
                pendingUser.openId = result.openId;
                pendingUser.loginId = result.loginId;
                onGuestLoginSuccess(result);
            }
        } else {
            // Closed for every non-10 message, including payloads none of the branches below
            // recognise.
            dismissProgressDialog();
            //绑定手机号失败
            if (msg.obj instanceof LoginController.BindTelResult){
                LoginController.BindTelResult result = (LoginController.BindTelResult) msg.obj;
                int error = result.errorCode;
                String message = result.description;
                String err_msg = "";
                if (!TextUtils.isEmpty(message)) {
                    err_msg = "errorCode:" + error + " " + message;

                } else {
                    // A bind failure always shows a toast, using fixed text when the description
                    // is empty.
                    err_msg = "服务器发生点小异常,请稍后重试";
                }
                ToastUtils.show(getActivity(), err_msg);
                tracker.reportTimedEvent(getActivity(), "binding_tel_fail", "has_bound", 0L, 22);
            }
            else if (msg.obj instanceof LoginController.GuestLoginResult) {
                //游客登录失败
                LoginController.GuestLoginResult result = (LoginController.GuestLoginResult) msg.obj;
                int error = result.errorCode;
                String message = result.description;
                String err_msg = "";
                // Unlike bind failures, a guest-step failure with an empty description shows no
                // toast, only the event and the route back.
                if (!TextUtils.isEmpty(message)) {
                    err_msg = "errorCode:" + error + " " + message;

                    ToastUtils.show(getActivity(), err_msg);
                }

                // The 1L here and the 2L in the game branch tell the two failing steps apart in
                // the same login_fail event.
                tracker.reportTimedEvent(getActivity(), "login_fail", "guest_login_fail", 1L, error);
                //跳回登录页
                showFragment(LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).build());

            } else if (msg.obj instanceof LoginController.GameLoginResult){
                //游客登录失败
                LoginController.GameLoginResult result = (LoginController.GameLoginResult) msg.obj;
                int error = result.errorCode;
                String message = result.description;
                String err_msg = "";
                if (!TextUtils.isEmpty(message)) {
                    err_msg = "errorCode:" + error + " " + message;

                    ToastUtils.show(getActivity(), err_msg);
                }

                tracker.reportTimedEvent(getActivity(), "login_fail", "guest_login_fail", 2L, error);
                //跳回登录页
                showFragment(LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).build());

            }

        }
    }

    protected void onThemeChanged() {
    }

    /**
     * Wraps pendingUser in an MSG_USER_INFO_OK message on messageHandler and hands it straight to
     * SpipeData with false, rather than sending it through the handler.
     */
    private void onGuestLoginSuccess(LoginController.GameLoginResult result) {
        //更新spipe
        SpipeData.instance().onUserInfoRefreshed(Message.obtain(messageHandler, SpipeData.MSG_USER_INFO_OK, pendingUser), false);
        tracker.reportEventWithType(getActivity(), "login_success", "guest_login_success");
        // hasPlayed 0 counts as a first login and reports 1; for example, hasPlayed 3 reports 0.
        boolean isFirstLogin = result.hasPlayed == 0;
        AppLogger.trackAuthEvent(getActivity(), isFirstLogin?1:0);
        // The user type comes from the game reply, while the ids come from pendingUser as just
        // updated.
        showFragment(LoginRouteBuilder.newBuilder(BindingTelRemindFragment.class)
                .putInt("from", 10) //10=>游客登录
                .putString("login_id", pendingUser.loginId)
                .putLong("user_id",pendingUser.userId)
                .putInt("user_type", result.userType)
                .putString("open_id", pendingUser.openId)
                .build());

    }

    @Override
    protected void onCaptchaVerified(String ticket, int captchaId) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "mobile_login_select_fragment"), container, false);
        visitorButton = (LinearLayout) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "visitor_login_rl"));
        mobileButton = (LinearLayout) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "mobile_login_rl"));
        // Assigns a field declared in the base class, not here.
        customerTelView = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "login_select_fragment_problem"));
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker.reportEventWithType(getActivity(), "init_window", "window_show");
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        visitorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                tracker.reportEventWithType(getActivity(), "init_window", "guest_login_btn_click");
                // The dialog shown here is closed only by the end of the chain or by a failure
                // message.
                showProgressDialog();
                controller.queryBindStatus(messageHandler);
            }
        });
        mobileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                tracker.reportEventWithType(getActivity(), "init_window", "tel_login_btn_click");
                showFragment(LoginRouteBuilder.newBuilder(SmsCodeLoginFragment.class).build());
            }
        });
    }
}
