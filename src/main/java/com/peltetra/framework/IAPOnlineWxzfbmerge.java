/*
 * Opens WebViewActivity with the payment page and server addresses, and keeps the caller's
 * listener in one static field until result is called. A second pay before any result replaces the
 * listener, so only the latest caller hears back.
 */
package com.peltetra.framework;

import android.app.Activity;
import android.content.Intent;

import com.peltetra.framework.controller.PayListener;

public class IAPOnlineWxzfbmerge {
    private static PayListener sPayListener;

    public static void pay(Activity activity, String url, String serverUrl, PayListener listener) {
        sPayListener = listener;
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("server_url", serverUrl);
        activity.startActivity(intent);
    }

    // Hands the result to the kept listener, once.
    public static void result(int code, String msg) {
        PayListener listener = sPayListener;
        // The field is cleared before the listener runs, so a later result finds null and is
        // dropped.
        sPayListener = null;
        if (listener != null) {
            listener.onPayResult(code, msg);
        }
    }
}
