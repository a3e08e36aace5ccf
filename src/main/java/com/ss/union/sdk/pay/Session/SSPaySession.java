/*
 * Contract shared by the payment sessions, plus the int constants they and their callers use:
 * result codes passed to SSPayCallback, pay type ids, and event ids for the steps of the pay flow.
 * A caller runs start once with the fee, and the session later reports back through notifyResult.
 */
package com.ss.union.sdk.pay.Session;

/**
 * The RESULT_ values are what SSPayCallback.onPayResult receives; the TYPE_, EVENT_ and
 * PAY_RESULT_EVENT_ values are identifiers, not results.
 */
public interface SSPaySession {

    /**
     * 支付成功
     */
    int RESULT_SUCCESS = 0;

    /**
     * 取消支付
     */
    int RESULT_CANCEL = -1;

    /**
     * 未安装微信客户端
     */
    int RESULT_NOT_INSTALL_WECHAT = 218;

    /**
     * 不支持的支付方式
     */
    int RESULT_UNSUPPORTED_PAY = 219;

    /**
     * 支付失败
     */
    int RESULT_ERR_COMMON = -2;

    /**
     * 认证失败
     */
    int RESULT_AUTH_FAIL = 1;

    /**
     * 请求参数为空
     */
    int RESULT_PARAM_EMPTY = 103;

    /**
     * 商品描述太长
     */
    int RESULT_SUBJECT_TOO_LONG = 105;

    /**
     * 支付未初始化
     */
    int RESULT_PAY_NO_INIT = 102;

    /**
     * 商户订单号太长
     */
    int RESULT_TRADE_NO_TOO_LONG = 104;

    /**
     * 统一下单请求响应为空
     */
    int RESULT_UNIFIED_ORDER_RESPONSE_EMPTY = 106;

    /**
     * 统一下单请求超时
     */
    int RESULT_UNIFIED_ORDER_TIMEOUT = 107;

    /**
     * 创建订单请求体为空
     */
    int RESULT_CREATE_ORDER_DATA_EMPTY = 108;

    /**
     * 创建订单请求响应为空
     */
    int RESULT_CREATE_ORDER_RESPONSE_EMPTY = 109;

    /**
     * 创建订单请求超时
     */
    int RESULT_CREATE_ORDER_TIMEOUT = 110;

    /**
     * 微信支付
     */
    int TYPE_WEIXIN = 1;

    /**
     * 支付宝支付
     */
    int TYPE_ALIPAY = 2;

    /**
     * 银联支付
     */
    int TYPE_UNIONPAY = 4;

    /**
     * 充值
     */
    int TYPE_TOPUP = 5;

    /**
     * 充值卡
     */
    int TYPE_CARD = 6;

    /**
     * 准备创建支付Session
     */
    int EVENT_BEFORE_CREATE_PAY_SESSION = 0xD8;

    /**
     * 尝试显示支付确认对话框
     */
    int EVENT_TRY_SHOW_PAY_DIALOG = 0xCD;

    /**
     * 选择支付方式
     */
    int EVENT_SELECT_PAY_WAY = 0xCF;

    /**
     * 确定支付方式
     */
    int EVENT_CONFIRM_PAY_WAY = 0xD0;

    /**
     * 开始统一下单请求
     */
    int EVENT_BEGIN_UNIFIED_ORDER = 0xC9;

    /**
     * 开始创建订单
     */
    int EVENT_BEGIN_CREATE_ORDER = 0xD4;

    /**
     * 环境监测成功
     */
    int EVENT_EVN_MONITOR_SUCCESS = 0xD2;

    /**
     * 环境监测取消
     */
    int EVENT_EVN_MONITOR_CANCEL = 0xD3;

    /**
     * 开始创建支付Session
     */
    int EVENT_BEGIN_PAY_SESSION = 0xD9;

    /**
     * 显示环境检查对话框
     */
    int EVENT_SHOW_EVN_MONITOR_DIALOG = 0xD1;

    /**
     * 对话框点击取消
     */
    int EVENT_DIALOG_CANCEL_CLICK = 0xDC;

    /**
     * 对话框点击确认
     */
    int EVENT_DIALOG_CONFIRM_CLICK = 0xDD;

    /**
     * 预支付
     */
    int PAY_RESULT_EVENT_PRE_PAY = 0x12D;

    /**
     * 进入统一下单请求
     */
    int PAY_RESULT_EVENT_IN_UNIFIED_ORDER = 0x12E;

    /**
     * 进入创建订单请求
     */
    int PAY_RESULT_EVENT_IN_CREATE_ORDER = 0x12F;

    /**
     * 调用支付宝sdk支付
     */
    int PAY_RESULT_EVENT_ALIPAY = 0x1F5;

    /**
     * 调用微信H5支付
     */
    int PAY_RESULT_EVENT_WEIXIN_H5 = 0x1F6;

    /**
     * 调用银联sdk支付
     */
    int PAY_RESULT_EVENT_UNION = 0x1F7;

    /**
     * 统一下单接口报错
     */
    int PAY_RESULT_EVENT_UINIFIED_ORDER_ERROR = 0x191;

    /**
     * 创建订单接口报错
     */
    int PAY_RESULT_EVENT_CREATE_ORDER_ERROR = 0x192;

    /**
     * 统一下单接口超时
     */
    int PAY_RESULT_EVENT_UINIFIED_ORDER_TIMEOUT = 0x193;

    /**
     * 创建订单接口超时
     */
    int PAY_RESULT_EVENT_CREATE_ORDER_TIMEOUT = 0x194;

    /**
     * Takes the channel's raw result text, and each session maps it in its own way, for example
     * Alipay status "9000" or the WeChat text "0" to RESULT_SUCCESS. In BasePaySession this call
     * also ends the session.
     */
    void notifyResult(String notifyData);

    /**
     * In BasePaySession a PayException thrown here means the session was already ended, so the
     * caller should not wait for notifyResult.
     */
    void start(int totalFee) throws PayException;
}
