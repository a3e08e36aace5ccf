/*
 * Converts dp to pixels and swaps a view's background.
 */
package com.ss.union.core.util;

import android.content.Context;
import android.view.View;

public class UIUtils {

    /**
     * For example, 10 dp at density 2.0 gives 20 px, with no rounding.
     */
    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Sets the drawable resource resId as the view's background; keeps the padding. */
    public static void setViewBackground(View view, int resId) {
        if (view == null) {
            return;
        }
        // A background drawable can reset the padding, so the padding is saved here and restored
        // afterwards.
        int l = view.getPaddingLeft(), t = view.getPaddingTop(), r = view.getPaddingRight(), b = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(l, t, r, b);
    }
}
