/*
 * Result of platform init, with a short message, delivered on the main thread.
 */
package com.peltetra.framework.controller;

public interface InitListener {

    void onInitSuccess(String message);

    void onInitFail(String message);
}
