/*
 * Robolectric tests of the payment flow. A local PaymentServer stub plays the server, a host
 * activity starts WebViewActivity through IAPOnlineWxzfbmerge, and each test feeds URLs to the pay
 * view's WebViewClient. Outcomes are recorded in results as "code msg" strings. awaitClose polls
 * the main looper until the pay view finishes, so the background server check can post its answer.
 * The cases are the page bridge, the Alipay return URL, WeChat's app hand-off checked on resume, a
 * stopped server and the close image.
 */
package com.peltetra.framework;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.peltetra.Util.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import rsdk.webgame.MainActivity;
import rsdk.webgame.RSDKPlatformAppInterface;
import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Alipay page whose encoded biz_content holds order A100; tests mark A100 paid on the stub
     * when they expect success.
     */
    private static final String ALIPAY = "https://openapi.alipay.com/gateway.do?biz_content="
            + Uri.encode("{\"out_trade_no\":\"A100\",\"total_amount\":\"6.00\"}");
    /**
     * Return URL whose path ends in the order number; loading it in the pay view starts the server
     * check.
     */
    private static final String ALIPAY_RETURN = "http://localhost/api/pay/get_payment_status/A100";
    /**
     * WeChat page for W200, which is never marked paid, so its check ends in a cancel.
     */
    private static final String WECHAT = "https://payh5.bbnpay.com/h5pay/singlepay_wx.php?transid=W200";

    private PaymentServer server;
    private String serverUrl;
    /**
     * Each outcome is appended as code and message, for example "0 PAYRESULT_SUCCESS".
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Controller of the most recently opened pay view, used by awaitClose and by the lifecycle
     * steps in the tests.
     */
    private ActivityController<WebViewActivity> controller;

    @Before
    public void startServer() throws Exception {
        // The URL is built from whatever port the stub reports, so tests do not depend on a fixed
        // port.
        server = new PaymentServer(0);
        serverUrl = "http://localhost:" + server.getPort() + "/pay";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Pays as the platform does, from a host activity, and opens the pay view it starts.
    private WebViewActivity pay(String url) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IAPOnlineWxzfbmerge.pay(host, url, serverUrl, (code, msg) -> results.add(code + " " + msg));
        // The pay view opens from the intent that pay started, so it carries url and server_url as
        // a real launch would.
        return open(shadowOf(host).getNextStartedActivity());
    }

    private WebViewActivity open(Intent intent) {
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        return controller.get();
    }

    private static boolean load(WebViewActivity activity, String url) {
        WebView view = activity.findViewById(ResourcesUtil.getId(activity, "webView1"));
        // Returns whether the pay view's client takes the URL over; false means the WebView loads
        // it itself.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    // Waits for the server's answer to close the view, then destroys it as Android does.
    private void awaitClose() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, during which the posted answer from the
        // worker thread can run on the main looper.
        for (int i = 0; i < 500 && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(controller.get().isFinishing());
        // Runs the rest of the lifecycle as Android would after finish, then drains whatever that
        // posts.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pagePaysThroughPayViewAndGetsResult() throws Exception {
        // The pay call goes through the JavaScript object MainActivity registers, the same path
        // the game page uses.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView game = main.findViewById(ResourcesUtil.getId(main, "web_game_content"));
        ((RSDKPlatformAppInterface) shadowOf(game).getJavascriptInterface("RSDKPlatform")).pay(ALIPAY, serverUrl);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent carries both addresses under the keys that IAPOnlineWxzfbmerge.pay
        // writes.
        assertEquals(ALIPAY, intent.getStringExtra("url"));
        assertEquals(serverUrl, intent.getStringExtra("server_url"));

        // Marked paid before the return URL loads, so the server check answers with success.
        server.markPaid("A100");
        WebViewActivity payView = open(intent);
        assertFalse(load(payView, ALIPAY));
        // Neither URL is taken over; the return URL still starts the check whose answer closes the
        // view.
        assertFalse(load(payView, ALIPAY_RETURN));
        awaitClose();
        // The outcome reaches the game page as the JavaScript call built by
        // RSDKPlatformAppInterface.
        assertEquals("javascript:if(window.RSDKClient!=undefined){RSDKClient.payResultCallback('0','PAYRESULT_SUCCESS')}",
                shadowOf(game).getLastLoadedUrl());
    }

    @Test
    public void alipayAsksServerOnlyOnFullReturnUrl() throws Exception {
        server.markPaid("A100");
        WebViewActivity payView = pay(ALIPAY);
        load(payView, ALIPAY);
        // Same order number but without /pay/ in the path, so it is not the return URL: no
        // progress dialog appears.
        assertFalse(load(payView, "http://localhost/api/get_payment_status/A100"));
        assertNull(ShadowDialog.getLatestDialog());

        load(payView, ALIPAY_RETURN);
        // A ProgressDialog shows that the check runs with loading shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        awaitClose();
        // Exactly one result is recorded for the one check.
        assertEquals("[0 PAYRESULT_SUCCESS]", results.toString());
    }

    @Test
    public void wechatOpensAppAndAsksServerOnResume() throws Exception {
        WebViewActivity payView = pay(WECHAT);
        assertFalse(load(payView, WECHAT));
        // The weixin: link is taken over and handed to the system as an ACTION_VIEW intent.
        assertTrue(load(payView, "weixin://wap/pay?prepayid=W200"));
        Intent intent = shadowOf(payView).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?prepayid=W200", intent.getDataString());
        // Returning from the app (pause, then resume) starts the check; W200 was never marked
        // paid, so the outcome is a cancel.
        controller.pause().resume();
        awaitClose();

        // Second round on a fresh pay view: W201 is marked paid, so the check after resume
        // succeeds.
        server.markPaid("W201");
        payView = pay("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?transid=W201");
        load(payView, "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?transid=W201");
        load(payView, "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=P1");
        controller.pause().resume();
        awaitClose();
        // Both rounds recorded in order: the cancel first, then the success.
        assertEquals("[2 PAYRESULT_CANCEL, 0 PAYRESULT_SUCCESS]", results.toString());
    }

    @Test
    public void serverDownCancels() throws Exception {
        // With the stub stopped, the check fails and the flow reports a cancel, not a separate
        // error code.
        server.stop();
        WebViewActivity payView = pay(ALIPAY);
        load(payView, ALIPAY);
        load(payView, ALIPAY_RETURN);
        awaitClose();
        assertEquals("[2 PAYRESULT_CANCEL]", results.toString());
    }

    @Test
    public void closeImageCancels() throws Exception {
        WebViewActivity payView = pay(ALIPAY);
        // imageView1 is the pay view's close image; clicking it ends the flow with a cancel.
        payView.findViewById(ResourcesUtil.getId(payView, "imageView1")).performClick();
        awaitClose();
        assertEquals("[2 PAYRESULT_CANCEL]", results.toString());
    }
}
