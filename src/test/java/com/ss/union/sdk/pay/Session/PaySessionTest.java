package com.ss.union.sdk.pay.Session;

import static com.ss.union.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ss.union.TestSdk;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sessions behind the order's signature check, fed their payment results directly. */
@RunWith(RobolectricTestRunner.class)
public class PaySessionTest {

    private static final String ORDER = "{\"message\":\"success\",\"data\":{\"sdk_info\":{\"order_info\":\"subject=gems\","
            + "\"sign\":\"s\",\"sign_type\":\"RSA\",\"mweb_url\":\"https://pay.example/h5/1\"},\"trade_info\":{\"way\":2}}}";

    @Test
    public void alipayAnswersACancelledPaymentAsCancelled() throws Exception {
        Activity game = TestSdk.game();
        final List<String> answers = new ArrayList<>();
        AliPaySession session = new AliPaySession(game, PayOrderInfo.parse(ORDER), (code, msg) -> answers.add(code + " " + msg));
        session.doPay();
        waitFor(() -> !answers.isEmpty());
        assertEquals("-1 6001", answers.get(0));
    }

    @Test
    public void wechatH5ResultsMapToPaidUnpaidAndFailed() throws Exception {
        Activity game = TestSdk.game();
        final List<Integer> codes = new ArrayList<>();
        for (String result : new String[]{"0", "-2", ""}) {
            new WechatH5PaySession(game, PayOrderInfo.parse(ORDER), (code, msg) -> codes.add(code), null).notifyResult(result);
        }
        assertEquals(List.of(0, -1, -2), codes);
    }

    @Test
    public void wechatH5PageIsOpenedWithTheOrdersReferer() throws Exception {
        Activity game = TestSdk.game();
        String order = ORDER.replace("\"mweb_url\"", "\"refer\":\"https://shop.example\",\"mweb_url\"");
        new WechatH5PaySession(game, PayOrderInfo.parse(order), (code, msg) -> { }, null).doPay();
        assertEquals("https://shop.example", shadowOf(game).getNextStartedActivity().getStringExtra("referer"));
    }
}
