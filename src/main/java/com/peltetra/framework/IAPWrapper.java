/*
 * Checks a payment with a server on a new background thread and reports to an SdkHttpListener,
 * optionally behind a spinner dialog. The dialog is created on the caller's thread before the
 * worker starts, and it is dismissed in the same main-thread task that calls the listener. Only a
 * 200 response whose body is fully read leads to onResponse. Any IOException, or any other status
 * code, leads to onError with no detail about the cause.
 */
package com.peltetra.framework;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.peltetra.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

public class IAPWrapper {

    // POSTs the params other than server_url as a form to server_url, off the main thread; answers on the main thread.
    public static void sendPaymentToServer(Context context, final Hashtable<String, String> params, boolean showLoading,
                                           final SdkHttpListener listener) {
        // Indeterminate spinner with no title or message; it is null when showLoading is false,
        // and the final task checks for that before dismissing.
        final ProgressDialog dialog = showLoading ? ProgressDialog.show(context, null, null, true) : null;
        // Bound to the main looper, so the posted answer runs on the UI thread whichever thread
        // called this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a 200 body has been read completely, and null is what later
                // selects onError.
                String body = null;
                try {
                    StringBuilder form = new StringBuilder();
                    // Hashtable iteration order is unspecified, so the field order in the form is
                    // too: {server_url=…, a=1, b=x y} gives a=1&b=x+y or b=x+y&a=1, since
                    // URLEncoder turns a space into +.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (!"server_url".equals(entry.getKey())) {
                            // The separator goes before every field except the first, so the form
                            // has no leading or trailing &.
                            form.append(form.length() > 0 ? "&" : "")
                                    .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    }
                    // server_url is the request target only; the loop above kept it out of the
                    // body.
                    HttpURLConnection conn = (HttpURLConnection) new URL(params.get("server_url")).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the stream through try-with-resources ends the request body before
                    // the response code is asked for.
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(form.toString().getBytes("UTF-8"));
                    }
                    // Any other status leaves body null, so the caller gets onError even when the
                    // server sent a body.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = conn.getInputStream()) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            // Reads in 1024-byte chunks until end of stream, then decodes all the
                            // bytes at once, so a UTF-8 character split across two chunks still
                            // decodes correctly.
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                bytes.write(buffer, 0, n);
                            }
                            body = bytes.toString("UTF-8");
                        }
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final String response = body;
                // Posted after both success and IOException, so the dialog is dismissed and the
                // listener is called once in either case.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            listener.onResponse(response);
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        }).start();
    }
}
