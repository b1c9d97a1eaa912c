/*
 * Robolectric tests of MainActivity, the game host. They check how it builds the game URL from
 * manifest meta-data and retries init while a key is empty, and how it routes links and handles
 * load errors and page dialogs. They also cover the foreground state reported to the page, the
 * exit dialog, the three-finger switch and the resize above the keyboard. setMetaData edits the
 * installed package's meta-data so that a later create sees it, and create runs only onCreate
 * before draining the main looper.
 */
package rsdk.webgame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltetra.Util.ResourcesUtil;

import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowJsPromptResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String GAME_URL = "http://localhost:8080/gt_game/index.html";
    /**
     * Differs from GAME_URL only by its gt_testgame folder; the three-finger switch loads it.
     */
    private static final String TEST_URL = "http://localhost:8080/gt_testgame/index.html";
    /**
     * Prefix of the JavaScript call that tells the page the foreground state, '1' or '0'.
     */
    private static final String FOREGROUND = "javascript:if(window.RSDKClient!=undefined){RSDKClient.appForegroundStatusChangeCallback(";

    private static void setMetaData(String name, String value) {
        Application app = RuntimeEnvironment.getApplication();
        // Changes the package info Robolectric holds, so activities created afterwards read the
        // new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(ResourcesUtil.getId(activity, "web_game_content"));
    }

    private static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String text(MainActivity activity, String name) {
        return activity.getString(ResourcesUtil.getStringId(activity, name));
    }

    private static MainActivity create() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Drains posted tasks such as the init callback, which is what leads to the game load.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startLoadsGameUrlWithVersion() {
        MainActivity activity = create();
        // A ?v= followed by digits is appended; the digit value itself is not checked, and the URL
        // is the failure message.
        assertTrue(lastUrl(activity), lastUrl(activity).matches(Pattern.quote(GAME_URL) + "\\?v=\\d+"));

        setMetaData("RSDKClient_GAME_URL", GAME_URL + "?lang=en");
        activity = create();
        // When the configured URL already has a query, the version is joined with & instead.
        assertTrue(lastUrl(activity), lastUrl(activity).matches(Pattern.quote(GAME_URL + "?lang=en") + "&v=\\d+"));
    }

    @Test
    public void emptyKeyRetriesWithoutLoading() {
        setMetaData("RSDKClient_APP_KEY", "");
        MainActivity activity = create();
        // With an empty key, init keeps failing after its delay, and five seconds of this load
        // nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(lastUrl(activity));

        setMetaData("RSDKClient_APP_KEY", "key");
        // Setting a key mid-retry lets a later attempt succeed within two seconds, so each attempt
        // reads the meta-data again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(lastUrl(activity).startsWith(GAME_URL + "?v="));
    }

    @Test
    public void linksUnderGameUrlOrTestTwinStayOthersOpenInBrowser() {
        MainActivity activity = create();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // The game URL with a query stays in the WebView, and so does the twin URL on the next
        // line.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), GAME_URL + "?v=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), TEST_URL));
        // Any other address is taken over and handed to the browser as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "http://localhost:8080/shop/"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8080/shop/", intent.getDataString());

        setMetaData("RSDKClient_GAME_URL", "http://localhost:8080/mf_game/index.html");
        activity = create();
        client = shadowOf(webView(activity)).getWebViewClient();
        // With a different game URL, its own _testgame folder becomes the twin, and the gt twin no
        // longer stays.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "http://localhost:8080/mf_testgame/index.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), TEST_URL));
        // checkActivities makes a start fail when no activity handles the intent; the unknown
        // scheme is still taken over without the test crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "unknown://page"));
    }

    @Test
    public void networkErrorShowsAlertWhoseSureReloads() {
        MainActivity activity = create();
        WebView webView = webView(activity);
        // A host-lookup error for the game URL simulates the network being down.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "down", GAME_URL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(activity, "RSDK_TEXT_PROMPT"), shadowOf(dialog).getTitle().toString());
        assertEquals(text(activity, "RSDK_TEXT_NETWORK_UNREACHABLE"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pageDialogsAreCancelledWithoutShowing() {
        MainActivity activity = create();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        JsPromptResult alert = ShadowJsPromptResult.newInstance();
        JsPromptResult confirm = ShadowJsPromptResult.newInstance();
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        assertTrue(chrome.onJsAlert(webView, GAME_URL, "alert", alert));
        assertTrue(chrome.onJsConfirm(webView, GAME_URL, "confirm", confirm));
        assertTrue(chrome.onJsPrompt(webView, GAME_URL, "prompt", "", prompt));
        // Each handler returns true and cancels its result, so the page's alert, confirm and
        // prompt get no answer and no dialog is shown.
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void foregroundStatusFollowsLifecycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Static flags on MainActivity are both true after setup has run resume.
        assertTrue(MainActivity.isOnResume && MainActivity.isForeignGround);
        // After setup, the page was told '1'.
        assertEquals(FOREGROUND + "'1')}", lastUrl(controller.get()));

        controller.pause().stop();
        shadowOf(getMainLooper()).idle();
        // After pause and stop, both flags are false and the page was told '0'.
        assertFalse(MainActivity.isOnResume || MainActivity.isForeignGround);
        assertEquals(FOREGROUND + "'0')}", lastUrl(controller.get()));
    }

    @Test
    public void backShowsExitDialogThatCancelCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(activity, "RSDK_TEXT_EXIT"), shadowOf(dialog).getMessage().toString());
        // Cancel only closes the dialog; the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    private static boolean threeFingerTap(View view, long time) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
        }
        // The pointer index in the high bits marks pointer 2, the third finger, going down in an
        // event with three pointers.
        int action = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Down time and event time are both set to time, which the tap counter compares.
        return view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void fiveQuickThreeFingerTapsLoadTestUrl() {
        MainActivity activity = create();
        WebView webView = webView(activity);
        // Four taps one second apart bring the count to 4.
        for (long time = 1000; time <= 4000; time += 1000) {
            threeFingerTap(webView, time);
        }
        threeFingerTap(webView, 7000); // more than two seconds later: the count starts again
        // Five taps have been sent, but the fifth restarted the count, so the test URL is not
        // loaded yet.
        assertFalse(TEST_URL.equals(lastUrl(activity)));
        // Four more taps one second after 7000 make five in a row, which loads TEST_URL.
        for (long time = 8000; time <= 11000; time += 1000) {
            threeFingerTap(webView, time);
        }
        assertEquals(TEST_URL, lastUrl(activity));
    }

    @Test
    public void contentShrinksAboveKeyboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = webView(activity);
        int rootHeight = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(rootHeight / 2); // the keyboard takes half the screen
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // Half the root height is hidden, more than a quarter, so the content takes the visible
        // height.
        assertEquals(rootHeight / 2, content.getLayoutParams().height);

        display.setHeight(rootHeight * 7 / 8); // less than a quarter: back to the root's height
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // The content height returns to the root view's full height.
        assertEquals(rootHeight, content.getLayoutParams().height);
    }
}
