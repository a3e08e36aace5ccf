/*
 * Computes an HMAC-SHA1 signature with the standard JCA Mac class.
 */
package com.ss.union.core.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {

    /** The HMAC-SHA1 of data under key. */
    public static byte[] sign(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // Both the key and the data are encoded as UTF-8 before signing.
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        return mac.doFinal(data.getBytes("UTF-8"));
    }
}
