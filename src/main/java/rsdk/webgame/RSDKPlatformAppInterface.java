/*
 * Exposes pay to the page's JavaScript. The payment result comes back on the WebView's thread as a
 * call to window.RSDKClient.payResultCallback, with the code and message as quoted strings, and is
 * skipped when the page defines no RSDKClient.
 */
package rsdk.webgame;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.peltetra.framework.controller.PayListener;
import com.peltetra.framework.controller.impl.RSDKPlatform;

// The page's JavaScript object "RSDKPlatform".
public class RSDKPlatformAppInterface {
    private final Activity activity;
    private final WebView webView;

    public RSDKPlatformAppInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Only methods with this annotation can be called from page JavaScript, and such calls arrive
     * on a WebView background thread.
     */
    @JavascriptInterface
    public void pay(String url, String serverUrl) {
        RSDKPlatform.getInstance().pay(activity, url, serverUrl, new PayListener() {
            @Override
            public void onPayResult(final int code, final String msg) {
                // onPayResult may come from any thread, and WebView methods must run on the
                // WebView's thread, so the load is posted.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 with PAYRESULT_SUCCESS becomes
                        // payResultCallback('0','PAYRESULT_SUCCESS'), as the payment test expects;
                        // the message is inserted as given.
                        webView.loadUrl("javascript:" +
                                "if(window.RSDKClient!=undefined){RSDKClient.payResultCallback('" + code + "','" + msg + "')}");
                    }
                });
            }
        });
    }
}
