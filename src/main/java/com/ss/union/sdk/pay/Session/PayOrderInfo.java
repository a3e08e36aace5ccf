/*
 * Parses the server's order response into one flat object holding the fields each payment channel
 * reads. parse reads data.sdk_info and data.trade_info, and takes a nested tn/mode pair out of
 * sign when sign is itself JSON. When both objects are present it builds signContent, the
 * canonical text that BasePaySession verifies against ttSign. parse never throws: a missing object
 * leaves its fields null, and an error keeps whatever was filled in so far.
 */
package com.ss.union.sdk.pay.Session;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PayOrderInfo {
    public String sign;
    public String packageName;
    public String timestamp;
    public String partnerId;
    public String appId;
    public String prepayId;
    public String nonceStr;
    public String signType;
    public String orderInfoText;
    public String ttSign;
    public String ttSignType;
    public int resultType;
    public String result;
    public String callBackUrl;
    public String mwebUrl;
    public String referer;
    public String signContent;
    public String rawJson;
    /**
     * Defaults to 1 when trade_info lacks the key, but stays 0 when trade_info is missing
     * altogether.
     */
    public int way;
    public String unionTn;
    public String unionMode;

    public PayOrderInfo() {
    }

    /**
     * rawJson is stored before any parsing, so it is kept even when the text is not valid JSON;
     * WechatPaySession sends it on as the request.
     */
    public static PayOrderInfo parse(String rawJson) {
        PayOrderInfo orderInfo = new PayOrderInfo();

        try {
            orderInfo.rawJson = rawJson;
            JSONObject data = (new JSONObject(rawJson)).optJSONObject("data");
            // Acts as a flag that stays 1 until the first pair is appended, so "&" appears only
            // between pairs.
            int firstItem = 1;
            if(data != null) {
                JSONObject sdkInfo = data.optJSONObject("sdk_info");
                JSONObject tradeInfo = data.optJSONObject("trade_info");
                if(sdkInfo != null) {
                    orderInfo.sign = sdkInfo.optString("sign");
                    orderInfo.packageName = sdkInfo.optString("package");
                    orderInfo.timestamp = sdkInfo.optString("timestamp");
                    orderInfo.partnerId = sdkInfo.optString("partnerid");
                    orderInfo.appId = sdkInfo.optString("appid");
                    orderInfo.prepayId = sdkInfo.optString("prepayid");
                    orderInfo.nonceStr = sdkInfo.optString("noncestr");
                    orderInfo.signType = sdkInfo.optString("sign_type");
                    orderInfo.orderInfoText = sdkInfo.optString("order_info");
                    JSONObject unionSign;
                    // Only a sign value that parses as a JSON object yields unionTn and unionMode.
                    // For other sign text the exception is swallowed and both stay null, which
                    // UnionPaySession.doPay rejects.
                    if (!TextUtils.isEmpty(orderInfo.sign)) {
                        try {
                            unionSign = new JSONObject(orderInfo.sign);
                            orderInfo.unionTn = unionSign.optString("tn");
                            orderInfo.unionMode = unionSign.optString("mode");
                        } catch (Exception ignored) {
                        }
                    }

                    // optInt and optString give 0 or "" for absent keys, so these fields are null
                    // only when sdk_info itself is missing.
                    orderInfo.resultType = sdkInfo.optInt("result_type");
                    orderInfo.result = sdkInfo.optString("result");
                    orderInfo.mwebUrl = sdkInfo.optString("mweb_url");
                    orderInfo.referer = sdkInfo.optString("refer");
                }

                if(tradeInfo != null) {
                    orderInfo.ttSign = tradeInfo.optString("tt_sign");
                    orderInfo.callBackUrl = tradeInfo.optString("call_back_url");
                    orderInfo.way = tradeInfo.optInt("way", 1);
                    orderInfo.ttSignType = tradeInfo.optString("tt_sign_type");
                }

                if(sdkInfo != null && tradeInfo != null) {
                    // Builds the sorted "key=value&..." content that tt_sign is verified against
                    List<BasicNameValuePair> paramList = new ArrayList<>();
                    // Works on a copy, so removing the signature keys below does not change the
                    // object read above.
                    tradeInfo = new JSONObject(tradeInfo.toString());
                    // sdk_info's sign is signed under the key "sign", together with every
                    // trade_info key except tt_sign and tt_sign_type.
                    paramList.add(new BasicNameValuePair("sign", orderInfo.sign));
                    tradeInfo.remove("tt_sign");
                    tradeInfo.remove("tt_sign_type");
                    Iterator<String> keys = tradeInfo.keys();

                    String item;
                    while(keys.hasNext()) {
                        item = keys.next();
                        // Keys are lowercased before sorting, and values are taken in their string
                        // form.
                        paramList.add(new BasicNameValuePair(item.toLowerCase(), tradeInfo.optString(item, "")));
                    }

                    // Sorts with String.compareTo, which orders by char code. Since the names were
                    // lowercased this is plain alphabetical order for ASCII keys.
                    Collections.sort(paramList, new Comparator<BasicNameValuePair>() {
                        public int compare(BasicNameValuePair o1, BasicNameValuePair o2) {
                            return o1.getName().compareTo(o2.getName());
                        }
                    });
                    StringBuilder builder = new StringBuilder();
                    Iterator<BasicNameValuePair> pairIterator = paramList.iterator();

                    while(pairIterator.hasNext()) {
                        BasicNameValuePair kv = pairIterator.next();
                        if(firstItem == 0) {
                            builder.append("&");
                        }

                        firstItem = 0;
                        // Example: sign "S" with trade_info
                        // {"way":1,"call_back_url":"u","tt_sign":"x"} gives
                        // "call_back_url=u&sign=S&way=1". Values are not escaped.
                        builder.append(kv.getName()).append("=").append(kv.getValue());
                    }

                    orderInfo.signContent = builder.toString();
                }
            }
        } catch (Throwable t) {
            // Any failure happens before signContent is assigned, so the partly filled object
            // comes back with signContent null and checkParams rejects it.
            t.printStackTrace();
        }

        return orderInfo;
    }
}
