/*
 * Holds one payment order through its stages: the trade number, subject and fee given at
 * construction; the server's unified-order response; then the chosen pay way and any top-up or
 * card details. sendUnifiedOrder and sendCreateOrder write signed request parameters into a
 * UrlRequestBuilder, parseResponse and parseError read server JSON back, and the check methods
 * test each stage. isPayWayValid needs the prepay id from parseResponse, so the unified order must
 * be parsed before a create order is built.
 */
package com.ss.union.sdk.pay;

import com.ss.union.sdk.pay.Session.SSPaySession;
import android.text.TextUtils;

import com.ss.union.core.util.SignUtils;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRequestData {

    private String prepayId;
    private String responseSubject;
    /**
     * Yuan, from the response's total_fee divided by 100; stays null until parseResponse runs.
     */
    private Float totalFeeYuan;
    private String nonceStr;
    private int subWay;
    private String ttSign;
    private String ttSignType;
    /**
     * 0 until parseResponse gets past the fee fields, then 1; PayDialog uses it to choose the
     * currency label.
     */
    private int parseStatus;
    private int payWay;
    private String extraData;
    private String consultTelephone;
    private int topup;
    private String number;
    private String password;
    /**
     * Pay ways offered by the server, without duplicates; repeated parseResponse calls add to the
     * list rather than replace it.
     */
    private List<Integer> ways = new ArrayList<>();
    private int errorCode = 0;
    private String description = "";
    private String outTradeNo;
    private String subject;
    private int totalFee;

    boolean isTradeNoTooLong() {
        // Always false: the trade number's length is not checked.
        return false;
    }

    public PayRequestData(String outTradeNo, String subject, int totalFee) {
        this.outTradeNo = outTradeNo;
        this.subject = subject;
        this.totalFee = totalFee;
    }

    String getPrepayId() {
        return this.prepayId;
    }

    void setPayWay(int payWay) {
        this.payWay = payWay;
    }

    /** The fields as JSON, with sign: the MD5 of "k1=v1&k2=v2...&key=" and the app key, keys in order. */
    private static JSONObject signedContent(TreeMap<String, Object> treeMap) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONObject content = new JSONObject();
        int i = 0;
        for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
            content.put(entry.getKey(), entry.getValue());
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            i++;
            // The ampersand goes between entries only, because the counter equals size just after
            // the last entry. For sendUnifiedOrder's keys, the signed text runs
            // access_token=...&client_id=...&out_trade_no=...&subject=...&total_fee=...&key=
            // followed by the app key, in the TreeMap's alphabetical order.
            if (i != treeMap.size()) {
                sb.append("&");
            }
        }
        sb.append("&key=").append(SSPayManager.getInstance().getAppKey());
        content.put("sign", SignUtils.digest(sb.toString(), "MD5"));
        content.put("sign_type", "MD5");
        return content;
    }

    void sendUnifiedOrder(UrlRequestBuilder urlRequestBuilder) {
        try {
            TreeMap<String, Object> treeMap = new TreeMap<>();
            // A missing app id or token is sent as an empty string, so both keys are always
            // present in the signed content.
            treeMap.put("client_id", SSPayManager.getInstance().getAppId() != null ? SSPayManager.getInstance().getAppId() : "");
            treeMap.put("access_token", SSPayManager.getInstance().getAccessToken() != null ? SSPayManager.getInstance().getAccessToken() : "");
            treeMap.put("out_trade_no", this.outTradeNo);
            treeMap.put("subject", this.subject);
            treeMap.put("total_fee", this.totalFee);
            // Any exception is swallowed, leaving the builder with only the params added before
            // it.
            urlRequestBuilder.addParam("content", signedContent(treeMap).toString());
            urlRequestBuilder.addParam("biz_id", 10);
        } catch (Exception e) {
        }
    }

    void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    void parseResponse(JSONObject data) {
        if (data != null) {
            try {
                this.prepayId = data.optString("prepay_id", "");
                this.responseSubject = data.optString("subject", "");
                // total_fee is given in hundredths
                this.totalFeeYuan = data.optInt("total_fee", 0) / 100.0f;
                this.nonceStr = data.optString("nonce_str", "");
                this.parseStatus = 1;
                // ways arrives as a string holding a JSON array. An unparseable one throws a
                // JSONException that is swallowed, so sub_way, tt_sign, tt_sign_type and
                // consult_telephone keep their old values while the earlier fields and parseStatus
                // are already set.
                JSONArray wayArray = new JSONArray(data.optString("ways", "[]"));
                int length = wayArray.length();
                for (int i = 0; i < length; i++) {
                    if (!this.ways.contains(wayArray.optInt(i))) {
                        this.ways.add(wayArray.optInt(i));
                    }
                }
                this.subWay = data.optInt("sub_way", 0);
                this.ttSign = data.optString("tt_sign", "");
                this.ttSignType = data.optString("tt_sign_type", "");
                this.consultTelephone = data.optString("consult_telephone", "");
            } catch (Exception e) {
            }
        }
    }

    String getResponseSubject() {
        return this.responseSubject;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    void sendCreateOrder(UrlRequestBuilder urlRequestBuilder) {
        try {
            TreeMap<String, Object> treeMap = new TreeMap<>();
            treeMap.put("client_id", SSPayManager.getInstance().getAppId());
            treeMap.put("prepay_id", this.prepayId);
            // Optional fields enter the TreeMap only when set, so the signature covers exactly the
            // keys that are sent.
            if (this.topup > 0) {
                treeMap.put("topup", String.valueOf(this.topup));
            }
            if (!TextUtils.isEmpty(this.number)) {
                treeMap.put("number", this.number);
            }
            if (!TextUtils.isEmpty(this.password)) {
                treeMap.put("password", this.password);
            }
            urlRequestBuilder.addParam("content", signedContent(treeMap).toString());
            // These parameters sit outside content and are not covered by the sign.
            urlRequestBuilder.addParam("way", this.payWay);
            urlRequestBuilder.addParam("out_trade_no", this.outTradeNo);
            urlRequestBuilder.addParam("user_type", SpipeData.instance().getUidType());
            // For the WeChat way, sub_way 1 and trade_type MWEB are added as well.
            if (this.payWay == SSPaySession.TYPE_WEIXIN) {
                urlRequestBuilder.addParam("sub_way", 1);
                urlRequestBuilder.addParam("trade_type", "MWEB");
            }
        } catch (Exception e) {
        }
    }

    void setDescription(String description) {
        this.description = description;
    }

    void parseError(JSONObject data) {
        if (data != null) {
            try {
                // A missing error_code reads as 0, which hasError treats as no error.
                this.errorCode = data.optInt("error_code", 0);
                this.description = data.optString("description", "");
            } catch (Exception e) {
            }
        }
    }

    Float getTotalFeeYuan() {
        return this.totalFeeYuan;
    }

    void setTopup(int topup) {
        this.topup = topup;
    }

    void setCard(String number, String password) {
        this.number = number;
        this.password = password;
    }

    int getParseStatus() {
        return this.parseStatus;
    }

    List<Integer> getWays() {
        return this.ways;
    }

    int getSubWay() {
        return this.subWay;
    }

    String getConsultTelephone() {
        return this.consultTelephone;
    }

    public String getOutTradeNo() {
        return this.outTradeNo;
    }

    public String getSubject() {
        return this.subject;
    }

    public int getTotalFee() {
        return this.totalFee;
    }

    String getExtraData() {
        return this.extraData;
    }

    int getErrorCode() {
        return this.errorCode;
    }

    String getDescription() {
        return this.description;
    }

    int getTopup() {
        return this.topup;
    }

    boolean isValid() {
        // The trade number and subject must be non-empty and the fee above 0.
        return !TextUtils.isEmpty(this.outTradeNo) && !TextUtils.isEmpty(this.subject) && this.totalFee > 0;
    }

    boolean isSubjectTooLong() {
        // A null subject counts as not too long; isValid rejects it separately.
        return this.subject != null && this.subject.length() > 128;
    }

    boolean isPayWayValid() {
        // Requires the prepay id from parseResponse and a pay way among the five SSPaySession
        // types.
        return !TextUtils.isEmpty(this.prepayId) && (this.payWay == SSPaySession.TYPE_ALIPAY || this.payWay == SSPaySession.TYPE_WEIXIN || this.payWay == SSPaySession.TYPE_UNIONPAY || this.payWay == SSPaySession.TYPE_TOPUP || this.payWay == SSPaySession.TYPE_CARD);
    }

    boolean hasError() {
        return this.errorCode > 0;
    }
}
