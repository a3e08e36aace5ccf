package com.ss.union.util;

import java.io.IOException;

/** A response body longer than the caller allowed. */
public class LengthLimitException extends IOException {

    public LengthLimitException(int maxLength, int length) {
        super("length " + length + " over limit " + maxLength);
    }
}
