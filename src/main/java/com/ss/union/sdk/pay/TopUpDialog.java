/*
 * Extends the card-payment dialog with a row of top-up amount chips built from the amount list.
 * Tapping a chip stores its amount on the shared request data and disables that chip to mark it as
 * chosen. Confirm requires a positive amount and both card fields before the card is stored and
 * passed to the CardPayListener. The close view dismisses the dialog and calls onDialogAction.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.sdk.common.ui.view.WrapLineFlowLayout;

import java.util.Iterator;
import java.util.List;

public class TopUpDialog extends CardPayDialog {
	/**
	 * Must be non-null, since onCreate iterates it to build the chips.
	 */
	private List<Integer> amounts;
	private View topupContainer;
	private WrapLineFlowLayout amountFlowLayout;
	private LayoutInflater inflater;

	public TopUpDialog(Activity activity, PayRequestData data,
			CardPayDialog.CardPayListener callback, List<Integer> amounts) {
		super(activity, data, callback);

		// Assigned after super returns; it is first used in onCreate, which runs later when the
		// dialog is shown.
		this.inflater = LayoutInflater.from(activity);

		this.amounts = amounts;
	}

	@Override
	protected int getLayoutResId() {
		return ResourceHelper.getInstance().getResourceId("layout", "pay_topup_dialog_layout");
	}

	@Override
	protected int getTitleResId() {
		return ResourceHelper.getInstance().getResourceId("string", "pay_topup_dialog_title");
	}

	@Override
	protected void setupInputs() {
		super.setupInputs();
		// Runs after the parent has cleared the hint, so the number field ends up with the top-up
		// hint text.
		this.numberInput.setHint(ResourceHelper.getInstance().getResourceId("string", "pay_input_card_number_hint"));
	}

	@Override
	public void onClick(View view) {

		// Only amount chips carry a tag, so a non-null tag identifies a chip tap; the tag holds
		// its Integer amount.
		if (view.getTag() != null) {
			Integer amount = (Integer) view.getTag();

			this.payRequestData.setTopup(amount.intValue());
			int i = this.amountFlowLayout.getChildCount();

			// Disables exactly the tapped chip and re-enables all the others, so one chip is
			// marked at a time. For example, with chips 10, 50 and 100, tapping 50 stores 50 as
			// the top-up and leaves only 50 disabled.
			for (int j = 0; j < i; j++) {

				View child = this.amountFlowLayout.getChildAt(j);
				if (child == view)
					child.setEnabled(false);
				else {

					child.setEnabled(true);
				}
			}
		} else if (view.getId() == this.confirmButton.getId()) {
			int topup = this.payRequestData.getTopup();

			String number = this.numberInput.getEditableText().toString();

			String password = this.passwordInput.getEditableText()
					.toString();

			// A top-up of zero or below counts as no amount chosen, so confirming before any chip
			// is tapped shows the toast instead of continuing, unless the request data already
			// held a positive top-up.
			if ((topup <= 0) || (TextUtils.isEmpty(number))
					|| (TextUtils.isEmpty(password))) {
				ToastUtils.show(getContext(),
						ResourceHelper.getInstance().getResourceId("string", "pay_topup_input_empty"));
			} else if ((this.callback != null)
					&& ((this.callback instanceof CardPayDialog.CardPayListener))
					&& (this.activityRef.get() != null)) {
				CardPayDialog.CardPayListener cardPayListener = (CardPayDialog.CardPayListener) this.callback;
				// As in the parent, the dialog closes before the card is stored and the listener
				// is called.
				dismiss();
				this.payRequestData.setCard(number, password);
				cardPayListener.onCardConfirmed(
						this.activityRef.get(), this.payRequestData);
			}
		} else if ((view.getId() == this.closeView.getId())
				&& (this.callback != null) && (this.activityRef.get() != null)) {

			dismiss();
			this.callback.onDialogAction(this.activityRef.get(),this.payRequestData);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent onCreate must run first, since it sets up the inputs and confirm button that
		// this dialog relies on.
		super.onCreate(savedInstanceState);

		this.topupContainer = findViewById(ResourceHelper.getInstance().getResourceId("id", "topup"));
		this.amountFlowLayout = ((WrapLineFlowLayout) this.topupContainer.findViewById(ResourceHelper.getInstance().getResourceId("id", "topup_line_wraplineflow")));
		Iterator<Integer> amountIterator = this.amounts.iterator();

		while (amountIterator.hasNext()) {

			Integer amount = amountIterator.next();
			// Inflating with the flow layout as parent but without attaching lets the item take
			// its layout parameters before addView places it.
			TextView amountView = (TextView) this.inflater.inflate(
					ResourceHelper.getInstance().getResourceId("layout", "pay_topup_item_layout"),
					this.amountFlowLayout, false);
			amountView.setOnClickListener(this);
			amountView.setTag(amount);
			amountView.setText(String.valueOf(amount));
			// Chips are added in list order, each tagged with its amount and labelled with its
			// decimal value.
			this.amountFlowLayout.addView(amountView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

}
