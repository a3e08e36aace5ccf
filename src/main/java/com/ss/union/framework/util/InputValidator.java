/*
 * Builds a chain of checks on form fields, each paired with a string resource, and runs them in
 * order when validate is called. Each require or reject call adds a rule and its message at the
 * same index and returns the validator, so calls can be chained. The first rule that fails shows
 * its message as a toast and ends the run.
 */
package com.ss.union.framework.util;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ss.union.core.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/** Checks a form's fields in the order the rules were added; the first that fails is shown as a toast. */
public class InputValidator {

    private interface Rule {
        boolean passes();
    }

    private final Context context;
    private final List<Rule> rules = new ArrayList<>();
    private final List<Integer> messages = new ArrayList<>();

    private InputValidator(Context context) {
        this.context = context;
    }

    public static InputValidator create(Context context) {
        return new InputValidator(context);
    }

    /**
     * The two lists grow together, so index i in messages belongs to rule i.
     */
    private InputValidator add(Rule rule, int messageId) {
        rules.add(rule);
        messages.add(messageId);
        return this;
    }

    public InputValidator requireNotEmpty(final TextView view, int messageId) {
        return add(new Rule() {
            public boolean passes() {
                // Surrounding whitespace is trimmed first, so a field of only spaces fails.
                return view.getText().toString().trim().length() > 0;
            }
        }, messageId);
    }

    /** The field must hold exactly length characters. */
    public InputValidator requireLength(final TextView view, final int length, int messageId) {
        return add(new Rule() {
            public boolean passes() {
                return view.getText().toString().trim().length() == length;
            }
        }, messageId);
    }

    public InputValidator rejectChinese(final TextView view, int messageId) {
        return add(new Rule() {
            public boolean passes() {
                // Fails when any character falls in the CJK ideograph range U+4E00 to U+9FA5.
                return !view.getText().toString().matches(".*[\\u4e00-\\u9fa5].*");
            }
        }, messageId);
    }

    public InputValidator requireChecked(final CompoundButton button, int messageId) {
        return add(new Rule() {
            public boolean passes() {
                return button.isChecked();
            }
        }, messageId);
    }

    /**
     * Rules read the fields only when this runs, so the current text is checked. With no rules, it
     * returns true.
     */
    public boolean validate() {
        for (int i = 0; i < rules.size(); i++) {
            if (!rules.get(i).passes()) {
                ToastUtils.show(context, messages.get(i));
                return false;
            }
        }
        return true;
    }
}
