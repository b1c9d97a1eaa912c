/*
 * Runs the web game in a full-screen WebView and ties it to the RSDKPlatform singleton. onCreate
 * sets the layout, starts initRSDK (manifest keys, platform init, retry on failure, game load on
 * success), configures the WebView, exposes RSDKPlatformAppInterface to JavaScript as
 * "RSDKPlatform" and keeps navigation inside the WebView only for the game's base URL or its test
 * variant. The lifecycle callbacks forward to the platform, update two static flags and tell the
 * page's RSDKClient about foreground changes. The back key goes through the platform's exit flow,
 * which either shows an exit view or kills the process.
 */
package rsdk.webgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltetra.Util.ResourcesUtil;
import com.peltetra.framework.controller.ExitListener;
import com.peltetra.framework.controller.InitListener;
import com.peltetra.framework.controller.impl.RSDKPlatform;

import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
    private WebView webView;

    /**
     * Filled from manifest meta-data in initRSDK; String.valueOf turns a missing entry into the
     * text "null" rather than null.
     */
    private String APP_KEY;
    private String APP_SECRET;
    private String PRIVATE_KEY;
    private String GAME_URL;
    private String TEST_URL;
    /**
     * Static flags readable from other classes: isOnResume is true between onResume and onPause,
     * isForeignGround between onStart and onStop.
     */
    public static boolean isOnResume = false;
    public static boolean isForeignGround = false;

    private void initRSDK() {
        ApplicationInfo ai = null;
        try {
            ai = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            APP_KEY = String.valueOf(ai.metaData.get("RSDKClient_APP_KEY"));
            APP_SECRET = String.valueOf(ai.metaData.get("RSDKClient_APP_SECRET"));
            PRIVATE_KEY = String.valueOf(ai.metaData.get("RSDKClient_PRIVATE_KEY"));
            GAME_URL = String.valueOf(ai.metaData.get("RSDKClient_GAME_URL"));
            TEST_URL = String.valueOf(ai.metaData.get("RSDKClient_TEST_URL"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // On failure initRSDK runs again, re-reading the metadata, with no limit or delay.
        // onInitSuccess uses webView, which onCreate assigns only after this call returns.
        RSDKPlatform.getInstance().init(this, APP_KEY, APP_SECRET, PRIVATE_KEY, new InitListener() {

            @Override
            public void onInitSuccess(String message) {
                if (GAME_URL.contains("?")) {
                    webView.loadUrl(GAME_URL + "&v=" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                } else {
                    webView.loadUrl(GAME_URL + "?v=" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                }
            }

            @Override
            public void onInitFail(String message) {
                initRSDK();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RSDKPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // onGameExit lets the platform show its exit view; onSdkExit ends the app outright.
        RSDKPlatform.getInstance().exit(new ExitListener() {
            @Override
            public void onGameExit() {
                RSDKPlatform.getInstance().showExitView();
            }

            @Override
            public void onSdkExit() {
                // The task is moved to the back first so it leaves the screen before the process
                // is killed and the VM exits.
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourcesUtil.getLayoutId(MainActivity.this, "activity_main_web_game"));
        initRSDK();

        webView = findViewById(ResourcesUtil.getId(this, "web_game_content"));
        webView.setBackgroundColor(Color.BLACK);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextZoom(100);
        // Alerts, confirms and prompts are cancelled and marked handled, so no dialog appears; in
        // the page, confirm yields false and prompt yields null.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }
        });
        // Pages in this WebView can call the bridge as window.RSDKPlatform.
        webView.addJavascriptInterface(new RSDKPlatformAppInterface(this, webView), "RSDKPlatform");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Every load error opens a dialog that cannot be cancelled and whose only button
                // reloads the page, so repeated errors stack dialogs.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(ResourcesUtil.getStringId(MainActivity.this, "RSDK_TEXT_PROMPT"))
                        .setMessage(ResourcesUtil.getStringId(MainActivity.this, "RSDK_TEXT_NETWORK_UNREACHABLE"))
                        .setCancelable(false)
                        .setPositiveButton(ResourcesUtil.getStringId(MainActivity.this, "RSDK_TEXT_SURE")
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        webView.reload();
                                    }
                                });
                builder.create().show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URL of the matching test environment
                String testUrl = "abc";
                int queryIndex = GAME_URL.indexOf("?");
                String baseUrl = queryIndex >= 0 ? GAME_URL.substring(0, queryIndex) : GAME_URL; //输入的url
                if (baseUrl.contains("gt_")) {
                    String[] str = baseUrl.split("gt_");
                    testUrl = str[0] + "gt_test" + str[1];
                } else if (baseUrl.contains("mf_")) {
                    String[] str = baseUrl.split("mf_");
                    testUrl = str[0] + "mf_test" + str[1];
                }
                // Game and test URLs load in the WebView; any other URL goes to an external app
                // and returns true so the WebView skips it, and if no app can open it the link is
                // just dropped.
                if (url.startsWith(baseUrl) || url.startsWith(testUrl)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }
        });
        AndroidBug5497Workaround.assistActivity(this);
        // Register the callback
        HandlingEventsImple.setHandlingEventsOnClickListener(MainActivity.this, webView, new HandlingEventsImple.HandlingEventsCallback() {
            @Override
            public void handlingEventsListener() {
                // TEST_URL is loaded as is, without the "v" parameter added for GAME_URL.
                webView.loadUrl(TEST_URL);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RSDKPlatform.getInstance().onDestory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        RSDKPlatform.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RSDKPlatform.getInstance().onPause();
        isOnResume = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        RSDKPlatform.getInstance().onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RSDKPlatform.getInstance().onResume();
        isOnResume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        RSDKPlatform.getInstance().onStart();
        isForeignGround = true;
        // Posted so the script runs on the WebView's thread after pending work; the guard skips
        // pages without RSDKClient, and '1' signals foreground.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" +
                        "if(window.RSDKClient!=undefined){RSDKClient.appForegroundStatusChangeCallback('1')}");
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        RSDKPlatform.getInstance().onStop();
        isForeignGround = false;
        webView.post(new Runnable() {
            @Override
            public void run() {
                // '0' tells the page the app has gone to the background, mirroring onStart.
                webView.loadUrl("javascript:" +
                        "if(window.RSDKClient!=undefined){RSDKClient.appForegroundStatusChangeCallback('0')}");
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        RSDKPlatform.getInstance().onWindowFocusChanged(hasFocus);
    }

}
