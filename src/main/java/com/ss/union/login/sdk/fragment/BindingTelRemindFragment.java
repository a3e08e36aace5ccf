/*
 * Offers a just-logged-in guest the choice to bind a phone number. The route arguments supply
 * login id, open id, user type and user id, each falling back to SpipeData when its key is
 * missing. "Not now" calls applyTheme, which finishes the hosting MobileActivity with RESULT_OK
 * and those values. "Yes" routes to BindMobileFragment with the same values and from 10. Back
 * press ends the same way as "not now" only when from is 10.
 */
package com.ss.union.login.sdk.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.framework.util.BackPressHelper;
import com.ss.union.util.ResourceHelper;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.LoginRouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.binding.BindMobileFragment;

public class BindingTelRemindFragment extends BaseLoginFragment implements BackPressHelper.BackPressHandler {
    public static final String TAG = BindingTelRemindFragment.class.getSimpleName();
    private TextView yesButton;
    private TextView noButton;
    // 标识是从哪个页面进入到
    int from;
    // 用户登录id
    String loginId;
    //用户唯一标示
    String openId;
    //用户id
    long userId;
    //用户类型
    int userType;
    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        return this.getPrimaryConfig();
    }

    /**
     * No controller request is started from this page, so there are no replies to handle.
     */
    public void handleMsg(Message msg) {
    }

    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaVerified(String ticket, int captchaId) {

    }

    @Override
    public boolean handleBackPressed() {
        // When from is 10, the value the guest flow passes, back finishes with the login result
        // and returns true to consume the press.
        if (from == 10){
            applyTheme();
            return true;
        }
        // Any other origin leaves the press unconsumed.
        return false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "visitor_bind_tips"), container, false);
        noButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "visitor_bind_NO"));
        yesButton = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "visitor_bind_YES"));
        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker.reportEventWithType(this.getActivity(), "binding_tel_remind_window", "window_show");
        // Without arguments, every field keeps its Java default (from 0, null strings, zero ids),
        // and no SpipeData fallback is applied.
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives 0, so only routes that pass 10 get the back-press finish.
            from = args.getInt("from");//10=>游客登录
            // Bundle.getString with a default returns the SpipeData value when the key is missing
            // or mapped to null.
            loginId = args.getString("login_id", SpipeData.instance().getLoginId());
            openId = args.getString("open_id", SpipeData.instance().getLastLoginOpenId(getActivity()));
            userType = args.getInt("user_type", SpipeData.instance().getUidType());
            userId = args.getLong("user_id", SpipeData.instance().getUserId());
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                tracker.reportEventWithType(getActivity(), "binding_tel_remind_window", "not_now_btn_click");
                BindingTelRemindFragment.this.applyTheme();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                tracker.reportEventWithType(getActivity(), "binding_tel_remind_window", "binding_btn_click");
                // Forwards from 10 and all four ids so the bind page has the same identity this
                // page would return.
                showFragment(LoginRouteBuilder.newBuilder(BindMobileFragment.class)
                        .putInt("from", 10)
                        .putLong("user_id",userId)
                        .putString("login_id", loginId)
                        .putInt("user_type", userType)
                        .putString("open_id", openId)
                        .build());
            }
        });
    }

    // 带着登录结果关闭页面
    private void applyTheme(){
        // When the fragment is detached nothing happens: no result is set and the activity is not
        // finished.
        if (getActivity() != null) {
            Intent resultData = new Intent();
            // Same extra keys as AutoLoginFragment's success result, so the caller reads both the
            // same way.
            resultData.putExtra("login_id", loginId).putExtra("user_id", userId).putExtra("user_type", userType).putExtra("open_id", openId);
            MobileActivity activity = (MobileActivity) getActivity();
            activity.setResult(Activity.RESULT_OK, resultData);
            activity.finish();
        }
    }
}
