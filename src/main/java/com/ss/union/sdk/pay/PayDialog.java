/*
 * Base dialog that shows an order's name, price, currency and a consult telephone number, built
 * from a PayRequestData that has already parsed a server response. Subclasses provide the layout
 * and the title string, and onCreate looks up the views by resource name through ResourceHelper
 * and fills them. Closing the dialog with its close view, or cancelling it, hands the activity and
 * the request data to the PayDialogCallback, which decides what happens next.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.core.util.PriceFormatter;
import com.ss.union.util.ReflectHelper;
import com.ss.union.util.ResourceHelper;

import java.lang.ref.WeakReference;

public abstract class PayDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Held weakly so an open dialog does not keep the activity reachable; once the activity is
     * collected, close and cancel no longer reach the callback.
     */
    WeakReference<Activity> activityRef;
    ImageView closeView;

    TextView priceView;

    TextView currencyView;
    PayRequestData payRequestData;
    PayDialogCallback callback;
    private TextView titleView;
    private TextView nameView;
    private TextView telephoneView;

    protected abstract int getLayoutResId();

    protected abstract int getTitleResId();

    PayDialog(Activity activity, PayRequestData payRequestData, PayDialogCallback payDialogCallback) {
        super(activity, ResourceHelper.getInstance().getResourceId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.payRequestData = payRequestData;
        this.callback = payDialogCallback;
        // Touches outside do not cancel, so the dialog ends only through the close view, a cancel
        // or a dismiss.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.i("AdsPayDialog", "onCreate");
        getContext();
        // Without request data or a callback, no content view is set and the dialog stays empty.
        // Otherwise the layout must contain views with the ids close, title, commodity_name,
        // commodity_price, currency and telephone, because each lookup is used without a null
        // check.
        if (this.payRequestData != null && this.callback != null) {
            setContentView(getLayoutResId());
            this.closeView = (ImageView) findViewById(ResourceHelper.getInstance().getResourceId("id", "close"));
            this.titleView = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "title"));
            this.nameView = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "commodity_name"));
            this.priceView = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "commodity_price"));
            this.currencyView = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "currency"));
            this.titleView.setText(getTitleResId());
            if (!TextUtils.isEmpty(this.payRequestData.getResponseSubject())) {
                this.nameView.setText(this.payRequestData.getResponseSubject());
            } else {
                this.nameView.setText("");
            }
            // getTotalFeeYuan is set by parseResponse, so that must run first. A positive amount
            // goes to PriceFormatter as a string, with 2 passed alongside, and anything else shows
            // 0.00. For a total_fee of 1999 the value is 19.99, passed as the string 19.99.
            if (this.payRequestData.getTotalFeeYuan().floatValue() > 0.0f) {
                this.priceView.setText(PriceFormatter.format(String.valueOf(this.payRequestData.getTotalFeeYuan()), 2));
            } else {
                this.priceView.setText("0.00");
            }
            // parseResponse sets parseStatus to 1, which picks the RMB currency string. A value of
            // 2 picks the US string, and any other value leaves the label blank.
            switch (this.payRequestData.getParseStatus()) {
                case 1:
                    this.currencyView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_dialog_currency_rmb"));
                    break;
                case 2:
                    this.currencyView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_dialog_currency_us"));
                    break;
                default:
                    this.currencyView.setText("");
                    break;
            }
            this.closeView.setOnClickListener(this);
            setOnCancelListener(this);
            this.telephoneView = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "telephone"));
            // A server-supplied number takes precedence; otherwise the pay_consult_telephone
            // string resource is shown. The click handler dials whatever text the view holds.
            if (!TextUtils.isEmpty(this.payRequestData.getConsultTelephone())) {
                this.telephoneView.setText(this.payRequestData.getConsultTelephone());
            } else {
                this.telephoneView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_consult_telephone"));
            }
            this.telephoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ReflectHelper.callPhone(PayDialog.this.getContext(), PayDialog.this.telephoneView.getText().toString());
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        Log.e("AdsPayDialog", "onCancel: ");
        if (this.callback != null && this.activityRef.get() != null) {
            this.callback.onDialogAction(this.activityRef.get(), this.payRequestData);
        }
    }

    @Override
    public void onClick(View view) {
        // dismiss does not fire the cancel listener, so a close click reaches the callback only
        // once, here.
        dismiss();
        if (this.callback != null && this.activityRef.get() != null) {
            this.callback.onDialogAction(this.activityRef.get(), this.payRequestData);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e("AdsPayDialog", "onDetachedFromWindow: ");
    }

    public interface PayDialogCallback {
        void onDialogAction(Activity activity, PayRequestData payRequestData);
    }
}
