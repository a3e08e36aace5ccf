package com.ss.union.sdk.pay;

import android.text.TextUtils;

import com.ss.union.core.util.SignUtils;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.login.sdk.app.SpipeData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayRequestData {

    private String prepayId;
    private String responseSubject;
    private Float totalFeeYuan;
    private String nonceStr;
    private int subWay;
    private String ttSign;
    private String ttSignType;
    private int parseStatus;
    private int payWay;
    private String extraData;
    private String consultTelephone;
    private int topup;
    private String number;
    private String password;
    private List<Integer> ways = new ArrayList<>();
    private int errorCode = 0;
    private String description = "";
    private String outTradeNo;
    private String subject;
    private int totalFee;

    boolean isSignRequired() {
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

    void sendUnifiedOrder(UrlRequestBuilder urlRequestBuilder) {
        try {
            TreeMap<String, Object> treeMap = new TreeMap<>();
            treeMap.put("client_id", SSPayManager.getInstance().getAppId() != null ? SSPayManager.getInstance().getAppId() : "");
            treeMap.put("access_token", SSPayManager.getInstance().getAccessToken() != null ? SSPayManager.getInstance().getAccessToken() : "");
            treeMap.put("out_trade_no", this.outTradeNo);
            treeMap.put("subject", this.subject);
            treeMap.put("total_fee", Integer.valueOf(this.totalFee));
            StringBuilder sb = new StringBuilder();
            JSONObject jSONObject = new JSONObject();
            int i2 = 0;
            for (Map.Entry entry : treeMap.entrySet()) {
                jSONObject.put((String) entry.getKey(), entry.getValue());
                sb.append((String) entry.getKey()).append("=").append(entry.getValue());
                i2++;
                if (i2 != treeMap.size()) {
                    sb.append("&");
                }
            }
            sb.append("&key=").append(SSPayManager.getInstance().getAppKey());
            String sb2 = sb.toString();
            jSONObject.put("sign", SignUtils.digest(sb2, "MD5"));
            jSONObject.put("sign_type", "MD5");
            urlRequestBuilder.addParam("content", jSONObject.toString());
            urlRequestBuilder.addParam("biz_id", 10);
        } catch (Exception e) {
        }
    }

    void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    void parseResponse(JSONObject jSONObject) {
        if (jSONObject != null) {
            try {
                this.prepayId = jSONObject.optString("prepay_id", "");
                this.responseSubject = jSONObject.optString("subject", "");
                // total_fee is given in hundredths
                this.totalFeeYuan = jSONObject.optInt("total_fee", 0) / 100.0f;
                this.nonceStr = jSONObject.optString("nonce_str", "");
                this.parseStatus = 1;
                JSONArray jSONArray = new JSONArray(jSONObject.optString("ways", "[]"));
                int length = jSONArray.length();
                for (int i2 = 0; i2 < length; i2++) {
                    if (!this.ways.contains(Integer.valueOf(jSONArray.optInt(i2)))) {
                        this.ways.add(Integer.valueOf(jSONArray.optInt(i2)));
                    }
                }
                this.subWay = jSONObject.optInt("sub_way", 0);
                this.ttSign = jSONObject.optString("tt_sign", "");
                this.ttSignType = jSONObject.optString("tt_sign_type", "");
                this.consultTelephone = jSONObject.optString("consult_telephone", "");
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
            if (this.topup > 0) {
                treeMap.put("topup", String.valueOf(this.topup));
            }
            if (!TextUtils.isEmpty(this.number)) {
                treeMap.put("number", this.number);
            }
            if (!TextUtils.isEmpty(this.password)) {
                treeMap.put("password", this.password);
            }
            StringBuilder sb = new StringBuilder();
            JSONObject jSONObject = new JSONObject();
            int i2 = 0;
            for (Map.Entry entry : treeMap.entrySet()) {
                jSONObject.put((String) entry.getKey(), entry.getValue());
                sb.append((String) entry.getKey()).append("=").append((String) entry.getValue());
                i2++;
                if (i2 != treeMap.size()) {
                    sb.append("&");
                }
            }
            sb.append("&key=").append(SSPayManager.getInstance().getAppKey());
            String sb2 = sb.toString();
            jSONObject.put("sign", SignUtils.digest(sb2, "MD5"));
            jSONObject.put("sign_type", "MD5");
            urlRequestBuilder.addParam("content", jSONObject.toString());
            urlRequestBuilder.addParam("way", this.payWay);
            urlRequestBuilder.addParam("out_trade_no", this.outTradeNo);
            urlRequestBuilder.addParam("user_type", SpipeData.instance().getUidType());
            if (this.payWay == 1) {
                urlRequestBuilder.addParam("sub_way", 1);
                urlRequestBuilder.addParam("trade_type", "MWEB");
            }
        } catch (Exception e) {
        }
    }

    void setDescription(String description) {
        this.description = description;
    }

    void parseError(JSONObject jSONObject) {
        if (jSONObject != null) {
            try {
                this.errorCode = jSONObject.optInt("error_code", 0);
                this.description = jSONObject.optString("description", "");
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
        return !TextUtils.isEmpty(this.outTradeNo) && !TextUtils.isEmpty(this.subject) && this.totalFee > 0;
    }

    boolean isSubjectTooLong() {
        return this.subject != null && this.subject.length() > 128;
    }

    boolean isPayWayValid() {
        return !TextUtils.isEmpty(this.prepayId) && (this.payWay == 2 || this.payWay == 1 || this.payWay == 4 || this.payWay == 5 || this.payWay == 6);
    }

    boolean hasError() {
        return this.errorCode > 0;
    }
}
