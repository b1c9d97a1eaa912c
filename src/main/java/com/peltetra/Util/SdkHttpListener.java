/*
 * Callback for one HTTP request, which ends in either an error or the response body.
 */
package com.peltetra.Util;

public interface SdkHttpListener {

    void onError();

    void onResponse(String response);
}
