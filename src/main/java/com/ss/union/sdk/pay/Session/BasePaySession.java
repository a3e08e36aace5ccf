/*
 * Provides the shared lifecycle for payment sessions. start records the fee, checks the order's
 * server signature and then hands off to the subclass's doPay. notifyResult routes result text to
 * the subclass's dispatchResult and then tells SSPayManager that the session ended, whether or not
 * a callback was reached. The callback is held weakly, so a result arriving after the caller is
 * collected is only logged in debug builds.
 */
package com.ss.union.sdk.pay.Session;

import android.text.TextUtils;
import android.util.Base64;

import com.ss.union.util.Logger;
import com.ss.union.util.ResourceHelper;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

abstract class BasePaySession implements SSPaySession {

    private WeakReference<SSPayCallback> callbackRef;
    protected PayOrderInfo orderInfo;
    protected int totalFee;

    /**
     * Decodes the Base64 X.509 public key and checks the Base64 signature over content with
     * SHA1withRSA. Any failure, such as bad Base64, bad key data or a null argument, prints the
     * stack trace and returns false. content.getBytes() uses the platform default charset.
     */
    private boolean verifySignature(String pubKey, String sign, String content) {
        try {
            byte[] encodePubKey = pubKey.getBytes("utf-8");
            byte[] pubKeyBuf = Base64.decode(encodePubKey, 0);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubKeyBuf);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pk = keyFactory.generatePublic(keySpec);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pk);
            sig.update(content.getBytes());
            byte[] decodeSign = Base64.decode(sign, 0);
            return sig.verify(decodeSign);
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    BasePaySession(PayOrderInfo orderInfo, SSPayCallback callBack) {
        this.orderInfo = orderInfo;
        this.callbackRef = new WeakReference<>(callBack);
    }

    protected abstract void doPay() throws PayException;

    /**
     * The fee is stored first so dispatchResult can track it. A failed check, or a PayException
     * from doPay, ends the session with SSPayManager before being rethrown, so the caller only has
     * to handle the error.
     */
    public final void start(int totalFee) throws PayException {
        this.totalFee = totalFee;

        try {
            if(!this.checkParams()) {
                throw new PayException(ResourceHelper.getInstance().getResourceId("string", "error_param"));
            } else {
                this.doPay();
            }
        } catch (PayException e) {
            SSPayManager.getInstance().onSessionEnd(this);
            throw e;
        }
    }

    /**
     * onSessionEnd runs after dispatchResult on both branches, so every result ends the session
     * exactly once from here.
     */
    public final void notifyResult(String notifyData) {
        if(this.callbackRef != null && this.callbackRef.get() != null) {
            this.dispatchResult(notifyData, this.callbackRef.get());
        } else if(Logger.isDebug()) {
            Logger.w("PaySession", "callback is null or destroyed");
        }

        SSPayManager.getInstance().onSessionEnd(this);
    }

    protected abstract void dispatchResult(String resultData, SSPayCallback callBack);

    /**
     * A null orderInfo, or an empty sign or signContent, fails without verification. Otherwise
     * orderInfo.ttSign is checked against signContent using the embedded public key.
     */
    protected boolean checkParams() {
        return this.orderInfo != null && !TextUtils.isEmpty(this.orderInfo.sign) && !TextUtils.isEmpty(this.orderInfo.signContent)?this.verifySignature("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOZZ7iAkS3oN970+yDONe5TPhPrLHoNOZOjJjackEtgbptdy4PYGBGdeAUAz75TO7YUGESCM+JbyOz1YzkMfKl2HwYdoePEe8qzfk5CPq6VAhYJjDFA/M+BAZ6gppWTjKnwMcHVK4l2qiepKmsw6bwf/kkLTV9l13r6Iq5U+vrmwIDAQAB", this.orderInfo.ttSign, this.orderInfo.signContent):false;
    }
}
