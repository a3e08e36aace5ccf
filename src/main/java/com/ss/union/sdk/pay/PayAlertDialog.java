/*
 * Shows an alert with cancel and continue buttons for a pending payment and reports the choice to
 * a PayAlertDialogListener. The title, body and button texts all come from string resources set in
 * onCreate. Continue passes on the request data given to the constructor, while the cancel button
 * and a cancel of the dialog both call onPayAlertCancelled. Callbacks need both a listener and a
 * live activity.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;

import java.lang.ref.WeakReference;

public class PayAlertDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

	/**
	 * Held weakly so the dialog does not keep the activity alive; each callback is skipped after
	 * the activity has been collected.
	 */
	private WeakReference<Activity> activityRef;

	private PayAlertDialogListener listener;

	/**
	 * Kept only so it can be handed back unchanged through onContinue.
	 */
	private PayRequestData payData;

	private TextView titleView;

	private TextView contentView;

	private TextView cancelButton;

	private TextView continueButton;

	public PayAlertDialog(Activity activity, PayAlertDialogListener listener, PayRequestData payData) {

		super(activity, ResourceHelper.getInstance().getResourceId("style", "pay_dlg"));

		this.activityRef = new WeakReference<Activity>(activity);

		this.listener = listener;

		this.payData = payData;

		// Outside touches do not cancel, so onPayAlertCancelled comes only from the cancel button
		// or a real cancel such as the back key.
		this.setCanceledOnTouchOutside(false);
	}

	@Override
	public void dismiss(){
		super.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		if (listener != null && activityRef.get() != null) {

			listener.onPayAlertCancelled(activityRef.get());
		}
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == cancelButton.getId()) {

			if (listener != null && activityRef.get() != null) {

				listener.onPayAlertCancelled(activityRef.get());
			}
		} else if (view.getId() == continueButton.getId()) {

			if (listener != null && activityRef.get() != null) {

				listener.onContinue(activityRef.get(), payData);
			}
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {

		super.onCreate(bundle);

		// Without a listener, no layout or views are set up and the button fields stay null.
		if (listener != null) {

			this.setContentView(ResourceHelper.getInstance().getResourceId("layout", "pay_alert_dialog_layout"));

			this.titleView = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "title"));

			this.contentView = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "content"));

			this.cancelButton = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "button_cancle"));

			this.continueButton = (TextView) this.findViewById(ResourceHelper.getInstance().getResourceId("id", "button_continue"));

			this.titleView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_alert_dialog_title"));

			this.contentView.setText(ResourceHelper.getInstance().getResourceId("string", "pay_alert_dialog_content"));

			this.cancelButton.setText(ResourceHelper.getInstance().getResourceId("string", "pay_alert_dialog_cancle"));
			
			this.cancelButton.setOnClickListener(this);

			this.continueButton.setText(ResourceHelper.getInstance().getResourceId("string", "pay_alert_dialog_continue"));
			
			this.continueButton.setOnClickListener(this);

			// Routes a cancel of the dialog to onCancel, so it reports the same way as pressing
			// the cancel button.
			this.setOnCancelListener(this);

		}

	}

	/**
	 * Implemented by the caller to resume or abandon the payment; onContinue receives the
	 * constructor's request data.
	 */
	public interface PayAlertDialogListener {

		public void onPayAlertCancelled(Activity activity);

		public void onContinue(Activity activity, PayRequestData request);

	}

}
