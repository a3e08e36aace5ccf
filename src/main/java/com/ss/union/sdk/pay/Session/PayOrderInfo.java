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
    public int way;
    public String unionTn;
    public String unionMode;

    public PayOrderInfo() {
    }

    public static PayOrderInfo parse(String rawJson) {
        PayOrderInfo orderInfo = new PayOrderInfo();

        try {
            orderInfo.rawJson = rawJson;
            JSONObject data = (new JSONObject(rawJson)).optJSONObject("data");
            int sdkInfo = 1;
            if(data != null) {
                JSONObject signStr = data.optJSONObject("sdk_info");
                JSONObject tradeInfo = data.optJSONObject("trade_info");
                if(signStr != null) {
                    orderInfo.sign = signStr.optString("sign");
                    orderInfo.packageName = signStr.optString("package");
                    orderInfo.timestamp = signStr.optString("timestamp");
                    orderInfo.partnerId = signStr.optString("partnerid");
                    orderInfo.appId = signStr.optString("appid");
                    orderInfo.prepayId = signStr.optString("prepayid");
                    orderInfo.nonceStr = signStr.optString("noncestr");
                    orderInfo.signType = signStr.optString("sign_type");
                    orderInfo.orderInfoText = signStr.optString("order_info");
                    JSONObject unionSign;
                    if (!TextUtils.isEmpty(orderInfo.sign)) {
                        try {
                            unionSign = new JSONObject(orderInfo.sign);
                            orderInfo.unionTn = unionSign.optString("tn");
                            orderInfo.unionMode = unionSign.optString("mode");
                        } catch (Exception ignored) {
                            ;
                        }
                    }

                    orderInfo.resultType = signStr.optInt("result_type");
                    orderInfo.result = signStr.optString("result");
                    orderInfo.mwebUrl = signStr.optString("mweb_url");
                    orderInfo.referer = signStr.optString("refer");
                }

                if(tradeInfo != null) {
                    orderInfo.ttSign = tradeInfo.optString("tt_sign");
                    orderInfo.callBackUrl = tradeInfo.optString("call_back_url");
                    orderInfo.way = tradeInfo.optInt("way", 1);
                    orderInfo.ttSignType = tradeInfo.optString("tt_sign_type");
                }

                if(signStr != null && tradeInfo != null) {
                    // Builds the sorted "key=value&..." content that tt_sign is verified against
                    List paramList = new ArrayList();
                    tradeInfo = new JSONObject(tradeInfo.toString());
                    paramList.add(new BasicNameValuePair("sign", orderInfo.sign));
                    tradeInfo.remove("tt_sign");
                    tradeInfo.remove("tt_sign_type");
                    Iterator splitter = tradeInfo.keys();

                    String item;
                    while(splitter.hasNext()) {
                        item = (String)splitter.next();
                        paramList.add(new BasicNameValuePair(item.toLowerCase(), tradeInfo.optString(item, "")));
                    }

                    Collections.sort(paramList, new Comparator<BasicNameValuePair>() {
                        public int compare(BasicNameValuePair o1, BasicNameValuePair o2) {
                            return o1.getName().compareTo(o2.getName());
                        }
                    });
                    StringBuilder builder = new StringBuilder();
                    Iterator pairIterator = paramList.iterator();

                    while(pairIterator.hasNext()) {
                        BasicNameValuePair kv = (BasicNameValuePair)pairIterator.next();
                        if(sdkInfo == 0) {
                            builder.append("&");
                        }

                        sdkInfo = 0;
                        builder.append(kv.getName()).append("=").append(kv.getValue());
                    }

                    orderInfo.signContent = builder.toString();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return orderInfo;
    }
}
