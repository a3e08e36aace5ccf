package com.ss.union.sdk.pay;

import static com.ss.union.TestSdk.returnResult;
import static com.ss.union.TestSdk.screen;
import static com.ss.union.TestSdk.shows;
import static com.ss.union.TestSdk.tap;
import static com.ss.union.TestSdk.type;
import static com.ss.union.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.UrlRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** What the SDK answered the game, as "code message". */
    static class Answers implements SSPayCallback {
        final List<String> codes = new ArrayList<>();

        @Override
        public void onPayResult(int code, String message) {
            codes.add(code + " " + message);
        }
    }

    /** A game with a visitor logged in, not yet verified by real name, which the server may require. */
    static Activity loggedInGame(boolean realNameRequired) throws Exception {
        Activity game = TestSdk.game();
        TestSdk.server().realNameRequired = realNameRequired;
        if (!SsGameApi.isLogin()) {
            TestSdk.visitorLogin(game, null);
        }
        TestSdk.server().accountOf(SpipeData.instance().getOpenId()).verified = false;
        SpipeData.instance().cardIDVerify();
        waitFor(() -> SpipeData.instance().needUserMustVerifyCardID() == realNameRequired
                && SpipeData.instance().needUserVerifyCardID() == realNameRequired);
        return game;
    }

    static PayWayDialog payWayDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayWayDialog && ShadowDialog.getLatestDialog().isShowing());
        return (PayWayDialog) ShadowDialog.getLatestDialog();
    }

    static View find(Dialog dialog, String id) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    static void click(Dialog dialog, String id) {
        find(dialog, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void badRequestsAreRefusedWithTheirCodes() throws Exception {
        Activity game = loggedInGame(false);
        Answers answers = new Answers();
        SsGameApi.tryPay(game, new PayRequestData("", "gems", 600), answers);
        SsGameApi.tryPay(game, new PayRequestData("order-1", "gems", 0), answers);
        SsGameApi.tryPay(game, new PayRequestData("order-1", new String(new char[129]).replace('\0', 'g'), 600), answers);
        assertEquals("103 请求参数为空", answers.codes.get(0));
        assertEquals("103 请求参数为空", answers.codes.get(1));
        assertEquals("105 商品描述太长", answers.codes.get(2));
    }

    @Test
    public void payWayDialogShowsTheOrderAndKeepsTheWayChosen() throws Exception {
        Activity game = loggedInGame(false);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(game.getPackageManager()).installPackage(wechat);

        SsGameApi.tryPay(game, new PayRequestData("order-2", "100 gems", 600), new Answers());
        PayWayDialog dialog = payWayDialog();
        assertEquals("100 gems", ((TextView) find(dialog, "commodity_name")).getText().toString());
        assertEquals("6.00", ((TextView) find(dialog, "commodity_price")).getText().toString());
        ViewGroup tiles = (ViewGroup) find(dialog, "tt_pay_dialog_container");
        assertEquals(2, tiles.getChildCount());
        tiles.getChildAt(1).performClick();
        click(dialog, "tt_pay_confirm");

        SsGameApi.tryPay(game, new PayRequestData("order-3", "100 gems", 600), new Answers());
        PayWayDialog again = payWayDialog();
        assertTrue(again != dialog);
        View kept = ((ViewGroup) find(again, "tt_pay_dialog_container")).getChildAt(1);
        assertEquals(View.VISIBLE, kept.findViewById(dialog.getContext().getResources()
                .getIdentifier("tt_pay_dialog_item_select", "id", game.getPackageName())).getVisibility());
    }

    @Test
    public void cardDialogsStayOpenUntilFilledAndPassTheCardOn() throws Exception {
        Activity game = loggedInGame(false);
        PayRequestData order = new PayRequestData("order-8", "gems", 600);
        SsGameApi.tryPay(game, order, new Answers());
        payWayDialog();
        int input = game.getResources().getIdentifier("input", "id", game.getPackageName());

        SSPayManager.getInstance().onPayWayConfirmed(game, 5, order);
        Dialog topUp = ShadowDialog.getLatestDialog();
        View amount = ((ViewGroup) find(topUp, "topup_line_wraplineflow")).getChildAt(1);
        amount.performClick();
        assertTrue(topUp.isShowing());
        assertFalse(amount.isEnabled());
        click(topUp, "confirm_tv");
        assertEquals("请选择金额并输入卡号和密码", ShadowToast.getTextOfLatestToast());
        assertTrue(topUp.isShowing());

        SSPayManager.getInstance().onPayWayConfirmed(game, 6, order);
        Dialog card = ShadowDialog.getLatestDialog();
        click(card, "confirm_tv");
        assertEquals("请输入卡号和密码", ShadowToast.getTextOfLatestToast());
        assertTrue(card.isShowing());
        ((TextView) find(card, "number").findViewById(input)).setText("6225880011");
        ((TextView) find(card, "password").findViewById(input)).setText("123456");
        click(card, "confirm_tv");
        assertFalse(card.isShowing());
        UrlRequestBuilder createOrder = new UrlRequestBuilder("https://pay-api.example/pay/sdk/create_order/");
        order.sendCreateOrder(createOrder);
        assertTrue(createOrder.toString(), createOrder.toString().contains("6225880011"));
    }

    @Test
    public void closingAsksToGiveUpAndContinueShowsTheWaysAgain() throws Exception {
        Activity game = loggedInGame(false);
        Answers answers = new Answers();
        SsGameApi.tryPay(game, new PayRequestData("order-4", "gems", 600), answers);
        PayWayDialog ways = payWayDialog();
        click(ways, "close");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof PayAlertDialog);
        click(alert, "button_continue");
        PayWayDialog shownAgain = payWayDialog();
        assertTrue(answers.codes.isEmpty());

        click(shownAgain, "close");
        click(ShadowDialog.getLatestDialog(), "button_cancle");
        assertEquals("-1 支付已取消", answers.codes.get(0));
    }

    @Test
    public void confirmedOrderWithoutTheServersSignatureStartsNoPayment() throws Exception {
        Activity game = loggedInGame(false);
        Answers answers = new Answers();
        SsGameApi.tryPay(game, new PayRequestData("order-5", "gems", 600), answers);
        click(payWayDialog(), "tt_pay_confirm");
        waitFor(() -> "参数错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestSdk.server().orders.size() > 0);
        assertTrue(answers.codes.isEmpty());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void realNameCheckComesFirstWhenTheServerRequiresIt() throws Exception {
        Activity game = loggedInGame(true);
        Answers answers = new Answers();
        SsGameApi.tryPay(game, new PayRequestData("order-6", "gems", 600), answers);
        MobileActivity screen = screen(game, MobileActivity.class);

        type(screen, "name_input", "张三");
        type(screen, "card_id_input", "11010519491231002X".replace('X', '1'));
        tap(screen, "card_id_verify");
        assertTrue(shows(screen, "card_id_verify_input_error"));
        assertFalse(screen.isFinishing());

        tap(screen, "close_card_verify_iv");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof CommonDialog);
        click(ask, "button_continue");
        assertFalse(screen.isFinishing());

        type(screen, "name_input", " ");
        type(screen, "card_id_input", "11010519491231002X");
        tap(screen, "card_id_verify");
        waitFor(() -> "认证失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(screen, "name_input", "张三");
        int toasts = ShadowToast.shownToastCount();
        NetworkClient.setUrlRewriter(url -> "http://127.0.0.1:1/");
        tap(screen, "card_id_verify");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        NetworkClient.setUrlRewriter(TestSdk.server()::local);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(screen, "card_id_verify");
        waitFor(screen::isFinishing);
        returnResult(game, screen);
        payWayDialog();
        assertTrue(answers.codes.isEmpty());
    }

    @Test
    public void closingTheRequiredRealNameCheckRefusesThePayment() throws Exception {
        Activity game = loggedInGame(true);
        Answers answers = new Answers();
        SsGameApi.tryPay(game, new PayRequestData("order-7", "gems", 600), answers);
        MobileActivity screen = screen(game, MobileActivity.class);
        tap(screen, "close_card_verify_iv");
        click(ShadowDialog.getLatestDialog(), "button_cancle");
        returnResult(game, screen);
        assertEquals(2, Integer.parseInt(answers.codes.get(0).split(" ")[0]));
    }
}
