/*
 * Receives one payment outcome as a code and a message, for example 0 with PAYRESULT_SUCCESS or 2
 * with PAYRESULT_CANCEL.
 */
package com.peltetra.framework.controller;

public interface PayListener {

    void onPayResult(int code, String msg);
}
