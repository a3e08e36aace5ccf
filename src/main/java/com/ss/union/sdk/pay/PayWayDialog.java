/*
 * Lets the user choose between the app payment methods offered for an order and confirm with a
 * price bar. The constructor keeps only supported ways from the request, with TYPE_WEIXIN kept
 * only when isPayWayAvailable passes. It falls back to a default set if none remain, sorts the
 * list, and preselects the stored user way or else the first entry. onCreate inflates one row per
 * way into a horizontal container, where a tap moves the check mark and selectedIndex. The confirm
 * bar resolves selectedIndex to a way, stores it, and reports it through PayWayListener with a
 * tracking event.
 */
package com.ss.union.sdk.pay;

import com.ss.union.sdk.pay.Session.SSPaySession;
import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.util.ReflectHelper;
import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.UIUtils;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayWayDialog extends PayDialog {
    private LinearLayout payWayContainer;
    /**
     * Row views kept in the same order as payWays, so a row's position is its index into payWays.
     */
    private List<View> payWayViews;
    private LayoutInflater inflater;
    private List<Integer> payWays;
    /**
     * Preselected way shown by bindItem; it is updated from selectedIndex only when the user
     * confirms.
     */
    private int selectedPayWay;
    /**
     * Index into payWays of the row currently checked; selectItem changes it on each tap.
     */
    private int selectedIndex;

    PayWayDialog(Activity activity, PayRequestData createOrderResp, PayWayListener listener) {
        super(activity, createOrderResp, listener);
        // Uses the application context of the activity held by the parent, so the activity must
        // still be alive during construction.
        this.inflater = LayoutInflater.from(this.activityRef.get().getApplicationContext());
        this.payWays = new ArrayList<>();
        // The initial choice comes from getUserPayWay, the same store that saveUserPayWay writes
        // on confirm.
        this.selectedPayWay = SpipeData.instance().getUserPayWay();
        try {
            if (this.payRequestData != null) {
                List<Integer> payWayList = this.payRequestData.getWays();
                if (!payWayList.isEmpty()) {
                    for (int i = 0; i < payWayList.size(); i++) {
                        int payWay = payWayList.get(i);
                        // Keeps TYPE_ALIPAY always and TYPE_WEIXIN only when isPayWayAvailable
                        // passes; every other value, TYPE_UNIONPAY included, is dropped. For
                        // example, a request listing TYPE_UNIONPAY, TYPE_WEIXIN and TYPE_ALIPAY on
                        // a device that fails the check leaves only TYPE_ALIPAY.
                        if (((payWay == SSPaySession.TYPE_ALIPAY) || (payWay == SSPaySession.TYPE_WEIXIN)) && (
                                (payWay != SSPaySession.TYPE_WEIXIN) || (isPayWayAvailable(activity, createOrderResp)))) {
                            this.payWays.add(payWay);
                        }
                    }
                }
                // If nothing was kept, TYPE_ALIPAY is always offered and TYPE_WEIXIN is added when
                // isPayWayAvailable passes, so the list is never empty after this block.
                if (this.payWays.isEmpty()) {
                    this.payWays.add(SSPaySession.TYPE_ALIPAY);

                    if (isPayWayAvailable(activity, this.payRequestData)) {
                        this.payWays.add(SSPaySession.TYPE_WEIXIN);
                    }

                }

                // Sorting by the constants' int values fixes the order of the rows regardless of
                // the order in the request.
                Collections.sort(this.payWays);

                // indexOf returns -1 when the stored way is not in the list, for example one that
                // was dropped above.
                this.selectedIndex = this.payWays.indexOf(this.selectedPayWay);

                if (this.selectedIndex < 0) {

                    this.selectedIndex = 0;

                    // Falls back to the first sorted way so that selectedPayWay and selectedIndex
                    // agree before any row is bound.
                    this.selectedPayWay = this.payWays.get(0);
                }

            }
        } catch (Exception e) {
        }

    }

    /**
     * Called with the tapped row; it compares rows by identity, records the matching index, and
     * shows the check icon only on that row.
     */
    private void selectItem(View view) {
        for (int i = 0; i < this.payWayViews.size(); i++) {
            View payWayView = this.payWayViews.get(i);

            View selectedIconView = payWayView.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_dialog_item_select"));

            if (view == payWayView) {
                this.selectedIndex = i;

                selectedIconView.setVisibility(View.VISIBLE);

            } else {
                selectedIconView.setVisibility(View.INVISIBLE);
            }

        }

    }

    /**
     * Sets one row's check icon, image and label for the given way. A way with no matching case
     * keeps the layout's default image and text.
     */
    private void bindItem(View view, int payWay) {
        ImageView selectedIconView = (ImageView) view.
                findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_dialog_item_select"));

        ImageView imageView = (ImageView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_dialog_item_image"));


        TextView textView = (TextView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_dialog_item_text"));

        if (this.selectedPayWay == payWay)
            selectedIconView.setVisibility(View.VISIBLE);
        else {
            selectedIconView.setVisibility(View.INVISIBLE);
        }

        switch (payWay) {
            case SSPaySession.TYPE_WEIXIN:
                imageView.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "tt_icon_wechatpay"));

                textView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_dialog_item_wechat"));

                break;
            case SSPaySession.TYPE_ALIPAY:
                imageView.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "tt_icon_alipay"));

                textView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_dialog_item_alipay"));

                break;
            case SSPaySession.TYPE_UNIONPAY:
                imageView.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "tt_icon_unionpay"));

                textView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_dialog_item_union"));
        }
    }


    /**
     * Passes only when the WeChat client package is installed and the request's sub-way is
     * non-zero.
     */
    private boolean isPayWayAvailable(Activity activity, PayRequestData data) {
        return (ReflectHelper.isAppInstalled(activity, "com.tencent.mm")) && (data.getSubWay() != 0);
    }

    @Override
    protected int getLayoutResId() {
        return ResourceHelper.getInstance().getResourceId("layout", "pay_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourceHelper.getInstance().getResourceId("string", "pay_dialog_title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rows are built in payWays order, so the index of each row in payWayViews matches its way
        // in payWays.
        if (this.payWays != null) {
            this.payWayViews = new ArrayList<View>();

            final LinearLayout container = (LinearLayout) findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_dialog_container"));

            int i = 0;
            while (i < this.payWays.size()) {
                int payWay = this.payWays.get(i);

                View item = this.inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "tt_pay_dialog_item_layout"), null);

                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectItem(view);
                    }
                });

                this.payWayViews.add(item);

                // The first row gets a 28 dp left margin and later rows 10 dp, so only the first
                // is set off from the container edge.
                if (i == 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.gravity = Gravity.CENTER_VERTICAL;

                    params.leftMargin = ((int) UIUtils.dip2px(getContext(), 28.0F));

                    container.addView(item, params);

                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.gravity = Gravity.CENTER_VERTICAL;

                    params.leftMargin = ((int) UIUtils.dip2px(getContext(), 10.0F));

                    container.addView(item, params);
                }

                // Bound after adding to the container; selectedPayWay decides which single row
                // starts checked.
                bindItem(item, payWay);

                i++;
            }

            this.payWayContainer = ((LinearLayout) findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_confirm")));

            TextView currencyText = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_dialog_confirm_currency"));

            // Copies the currency and price that the parent dialog already shows into the confirm
            // bar.
            currencyText.setText(this.currencyView.getText());

            TextView priceText = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "tt_pay_dialog_confirm_price"));

            priceText.setText(this.priceView.getText());

            this.payWayContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resolves the checked row to its way only at confirm time, so taps before
                    // this point do not change selectedPayWay.
                    PayWayDialog.this.selectedPayWay = PayWayDialog.this.payWays.get(PayWayDialog.this.selectedIndex);
                    SpipeData.instance().saveUserPayWay(PayWayDialog.this.selectedPayWay);

                    String productName = null;
                    /**
                     * 1:微信 2：支付宝
                     */
                    if (PayWayDialog.this.selectedPayWay == SSPaySession.TYPE_ALIPAY) {
                        // The tracking label depends on the confirmed way; for any way other than
                        // these two it stays null.
                        productName = "confirm_zhifubao_pay_btn_click";
                    } else if (PayWayDialog.this.selectedPayWay == SSPaySession.TYPE_WEIXIN) {
                        productName = "confirm_weixin_pay_btn_click";
                    }

                    // The confirm bar reports nothing unless the callback is a PayWayListener and
                    // the activity is still alive.
                    if (((PayWayDialog.this.callback instanceof PayWayDialog.PayWayListener)) && (PayWayDialog.this.activityRef.get() != null)) {
                        PayWayDialog.PayWayListener payWayListener = (PayWayDialog.PayWayListener) PayWayDialog.this.callback;

                        payWayListener.onPayWayConfirmed(PayWayDialog.this.activityRef.get(), PayWayDialog.this.selectedPayWay, PayWayDialog.this.payRequestData);
                        // Tracking is sent after the confirmation callback, with category
                        // select_pay_window and value 0.
                        payWayListener.trackPayWayClick("select_pay_window", productName, 0);
                    }
                }
            });
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.inflater = null;
    }

    /**
     * Callback for the confirmed payment way, plus a hook for click tracking.
     */
    public static abstract interface PayWayListener extends PayDialog.PayDialogCallback {
        public abstract void onPayWayConfirmed(Activity activity, int payWay, PayRequestData data);

        public abstract void trackPayWayClick(String category, String label, int value);
    }
}
