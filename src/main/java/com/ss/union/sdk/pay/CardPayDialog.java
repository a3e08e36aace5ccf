/*
 * Builds a card-payment dialog in which the user types a card number and password and confirms.
 * onCreate finds the two input blocks, labels them and then calls setupInputs, which subclasses
 * can extend. A confirm click checks that both fields are filled. It then closes the dialog,
 * stores the card on the shared request data and hands that data to the CardPayListener. Other
 * clicks go to the parent dialog.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.ToastUtils;

public class CardPayDialog extends PayDialog {
    protected TextView numberLabel;
    protected TextView passwordLabel;
    protected EditText numberInput;
    protected EditText passwordInput;
    protected TextView confirmButton;
    private View numberContainer;
    private View passwordContainer;

    @Override
    protected int getLayoutResId() {
        return ResourceHelper.getInstance().getResourceId("layout", "pay_card_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourceHelper.getInstance().getResourceId("string", "pay_card_dialog_title");
    }

    public CardPayDialog(Activity activity, PayRequestData data,
                         CardPayListener callback) {
        super(activity, data, callback);
    }

    /**
     * Runs from onCreate after both inputs are found, so it must not be called earlier. It is also
     * the only place confirmButton is assigned, so that field is null until onCreate has run.
     * Subclasses that override it call this version first and then add to it.
     */
    protected void setupInputs() {
        this.numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.numberInput.setHint("");
        // Combining the number class with the password variation gives a digit keypad whose
        // characters are masked as they are typed.
        this.passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        this.passwordInput.setHint("");
        this.confirmButton = (TextView) findViewById(ResourceHelper.getInstance().getResourceId("id", "confirm_tv"));
    }

    @Override
    public void onClick(View view) {
        if (this.confirmButton.getId() == view.getId()) {
            String number = numberInput.getEditableText().toString();
            String password = passwordInput.getEditableText().toString();
            // If either field is empty, only the toast is shown and the dialog stays open.
            if ((TextUtils.isEmpty(number)) || (TextUtils.isEmpty(password))) {
                ToastUtils.show(getContext(), ResourceHelper.getInstance().getResourceId("string", "pay_card_input_empty"));
            } else if ((this.callback != null) && ((this.callback instanceof CardPayListener)) && (this.activityRef.get() != null)) {
                CardPayListener cardPayListener = (CardPayListener) this.callback;
                // Closes the dialog before the card is stored and the callback fires, so the
                // listener gets control with this dialog already gone.
                dismiss();
                this.payRequestData.setCard(number, password);

                cardPayListener.onCardConfirmed(this.activityRef.get(), this.payRequestData);
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The number and password blocks share the ids input_label and input, so each child is
        // looked up inside its own container rather than on the whole dialog.
        this.numberContainer = findViewById(ResourceHelper.getInstance().getResourceId("id", "number"));
        this.numberLabel = (TextView) this.numberContainer.
                findViewById(ResourceHelper.getInstance().getResourceId("id", "input_label"));

        this.numberInput = ((EditText) this.numberContainer.
                findViewById(ResourceHelper.getInstance().getResourceId("id", "input")));

        this.passwordContainer = findViewById(ResourceHelper.getInstance().getResourceId("id", "password"));
        this.passwordLabel = (TextView) this.passwordContainer.
                findViewById(ResourceHelper.getInstance().getResourceId("id", "input_label"));

        this.passwordInput = ((EditText) this.passwordContainer.
                findViewById(ResourceHelper.getInstance().getResourceId("id", "input")));


        this.numberLabel.setText(ResourceHelper.getInstance().getResourceId("string", "pay_input_card_number_label"));
        this.passwordLabel.setText(ResourceHelper.getInstance().getResourceId("string", "pay_input_card_password_label"));
        setupInputs();
        // Wired after setupInputs because that method is what assigns confirmButton.
        this.confirmButton.setOnClickListener(this);
    }

    /**
     * Callback for a confirmed card entry; it receives the request data with the card number and
     * password already set.
     */
    protected static abstract interface CardPayListener extends PayDialog.PayDialogCallback {
        public abstract void onCardConfirmed(Activity activity, PayRequestData data);
    }
}
