/*
 * Identity check screen where the user enters a name and an ID number. The ID number is checked
 * locally with IdCardValidator, then a background thread posts both values, with the stored open
 * id, user type and optional token, to the verify URL. Results return as message codes through the
 * base fragment's messageHandler to handleMsg; on success it clears the stored verify flags, sets
 * RESULT_VERIFIED and finishes the activity. Closing, whether by the close icon or the back key,
 * opens a CommonDialog: its cancel choice finishes with RESULT_CLOSED, and its continue choice
 * only hides the dialog.
 */
package com.ss.union.login.sdk.identity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.framework.util.BackPressHelper;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.IdCardValidator;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.CommonDialog;
import com.ss.union.sdk.pay.PayRequestData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CardIdVerifyFragment extends BaseLoginFragment implements View.OnClickListener, BackPressHelper.BackPressHandler, CommonDialog.CommonDialogListener {
    /**
     * Result codes passed to the host activity via setResult. RESULT_CLOSED also serves as the
     * handler message code for the close icon, so it must differ from the network codes 10 and 11.
     */
    public static int RESULT_VERIFIED = 100;
    public static int RESULT_CLOSED = 102;
    private TextView verifyButton;
    private ImageView closeButton;
    private EditText nameInput;
    private EditText idInput;
    private TextView errorText;
    /**
     * Weak reference to the confirmation dialog last shown; the dialog may already have been
     * collected, so each use checks get() for null.
     */
    private WeakReference<CommonDialog> loadingDialog;

    @Override
    protected void onCaptchaVerified(String ticket, int scenario) {
    }

    /**
     * Runs on a new thread, so it must not touch views; it reports only through sendResultMessage,
     * whose messages reach handleMsg.
     */
    private void verifyIdentity(final String name, final String idNumber) {
        Runnable req = new Runnable() {
            public void run() {
                try {
                    BasicNameValuePair idParam = new BasicNameValuePair("id_no", idNumber);
                    BasicNameValuePair nameParams = new BasicNameValuePair("id_name", name);
                    BasicNameValuePair openIdParam = new BasicNameValuePair("open_id", SpipeData.instance().getOpenId());
                    BasicNameValuePair uidTypeParam = new BasicNameValuePair("user_type", String.valueOf(SpipeData.instance().getUidType()));
                    ArrayList<BasicNameValuePair> params = new ArrayList<>();
                    params.add(idParam);
                    params.add(nameParams);
                    params.add(uidTypeParam);
                    params.add(openIdParam);
                    String accessToken = SpipeData.instance().getAccessToken();
                    if (!TextUtils.isEmpty(accessToken)) {
                        BasicNameValuePair tokenParam = new BasicNameValuePair("token", accessToken);
                        params.add(tokenParam);
                    }

                    // 10 reports success, 11 failure to the handler
                    String response = NetworkClient.post(0, LoginUrls.VERIFY, params);
                    if (!StringUtils.isEmpty(response)) {
                        JSONObject json = new JSONObject(response);
                        String errorMessage = json.optString("message");
                        // Only a response whose message field is exactly "success" counts. An
                        // empty response, any other message, or any exception such as bad JSON or
                        // a network failure produces code 11.
                        if ("success".equals(errorMessage)) {
                            CardIdVerifyFragment.this.sendResultMessage(10);
                        } else {
                            CardIdVerifyFragment.this.sendResultMessage(11);
                        }
                    } else {
                        CardIdVerifyFragment.this.sendResultMessage(11);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CardIdVerifyFragment.this.sendResultMessage(11);
                }

            }
        };
        (new Thread(req)).start();
    }

    /**
     * Handles the verify button. It shows the error text and stops if the name is empty, then
     * checks the ID number, and the same errorText view serves for both errors. A validator
     * exception leaves valid false and is treated as bad input.
     */
    private void applyTheme() {
        boolean valid = false;
        String name = this.nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            this.errorText.setVisibility(View.VISIBLE);
            return;
        } else {
            this.errorText.setVisibility(View.INVISIBLE);
        }

        String idNumber = this.idInput.getText().toString();

        try {
            valid = IdCardValidator.isValidIdNumber(idNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (valid) {
            // The request thread starts before the progress dialog is shown, and handleMsg
            // dismisses the dialog for every result code.
            this.verifyIdentity(name, idNumber);
            this.showProgressDialog();
            this.errorText.setVisibility(View.INVISIBLE);
        } else {
            this.errorText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker.reportEventWithType(this.getActivity(), "name_window", "window_show");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "card_id_virify_fragmeng"), null, false);
        this.errorText = (TextView) contentView.findViewById(ResourceHelper.getInstance().getResourceId("id", "card_id_verify_input_error"));
        this.nameInput = (EditText) contentView.findViewById(ResourceHelper.getInstance().getResourceId("id", "name_input"));
        this.idInput = (EditText) contentView.findViewById(ResourceHelper.getInstance().getResourceId("id", "card_id_input"));
        this.verifyButton = (TextView) contentView.findViewById(ResourceHelper.getInstance().getResourceId("id", "card_id_verify"));
        this.closeButton = (ImageView) contentView.findViewById(ResourceHelper.getInstance().getResourceId("id", "close_card_verify_iv"));
        this.verifyButton.setSelected(true);
        this.verifyButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        return contentView;
    }

    /**
     * Called both from the request thread and from onClick; posting through the handler makes both
     * paths end in handleMsg.
     */
    public void sendResultMessage(int what) {
        Message msg = this.messageHandler.obtainMessage(what);
        msg.sendToTarget();
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true only when an activity is attached and the confirmation dialog was shown;
        // with no activity it returns false and shows nothing.
        boolean dismiss = true;
        if (this.getActivity() != null) {
            this.showLoadingDialog();
        } else {
            dismiss = false;
        }

        return dismiss;
    }

    private void showLoadingDialog() {
        if (this.getActivity() != null) {
            CommonDialog dialog = new CommonDialog(this.getActivity(), this);
            this.loadingDialog = new WeakReference<>(dialog);
            dialog.show();
        }

    }

    @Override
    public void onCancelled(Activity viewActivity) {
        if (this.getActivity() != null) {
            if (this.loadingDialog != null && this.loadingDialog.get() != null) {
                this.loadingDialog.get().dismiss();
            }

            // Runs even when the weak reference is already empty, so cancelling always ends the
            // activity with RESULT_CLOSED.
            this.getActivity().setResult(RESULT_CLOSED);
            this.getActivity().finish();
        }
    }

    @Override
    public void onContinue(Activity viewActivity, PayRequestData dialogFragment) {
        // Continue only hides the dialog, leaving the form and any entered text in place.
        if (this.loadingDialog != null && this.loadingDialog.get() != null) {
            this.loadingDialog.get().dismiss();
        }

    }

    @Override
    public void handleMsg(Message msg) {
        // Drops results that arrive after the view is gone or the fragment is detached, since the
        // request thread can finish late.
        if (this.isViewValid() && this.getActivity() != null) {
            if (msg.what == 10) {
                tracker.reportEventWithType(this.getActivity(), "identity_verification_success", null);
                SpipeData.instance().saveUserVerifyCardID(false);
                SpipeData.instance().saveUserNeedVerifyCardID(false);
                this.getActivity().setResult(RESULT_VERIFIED);
                this.dismissProgressDialog();
                this.getActivity().finish();
            } else if (msg.what == RESULT_CLOSED) {
                tracker.reportEventWithType(this.getActivity(), "name_window", "close_window_click");
                this.dismissProgressDialog();
                this.showLoadingDialog();
            } else {
                ToastUtils.show(this.getActivity(), "认证失败，请稍后重试");
                tracker.reportEventWithType(this.getActivity(), "identity_verification_fail", null);
                this.dismissProgressDialog();
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceHelper.getInstance().getResourceId("id", "card_id_verify")) {
            tracker.reportEventWithType(this.getActivity(), "name_window", "verify_btn_click");
            this.applyTheme();
        } else if (view.getId() == ResourceHelper.getInstance().getResourceId("id", "close_card_verify_iv") && this.getActivity() != null) {
            this.sendResultMessage(RESULT_CLOSED);
        }

    }
}
