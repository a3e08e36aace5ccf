package com.ss.union.core.util;

import java.math.BigDecimal;

public class PriceFormatter {

    /** The amount with the given number of decimals, rounded half up; the text itself when it is no number. */
    public static String format(String amount, int decimals) {
        try {
            return new BigDecimal(amount).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            return amount;
        }
    }
}
