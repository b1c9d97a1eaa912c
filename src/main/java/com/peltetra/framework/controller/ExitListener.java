/*
 * Exit callbacks: onGameExit runs when exit is asked for, and onSdkExit runs when the exit dialog
 * is confirmed.
 */
package com.peltetra.framework.controller;

public interface ExitListener {

    void onGameExit();

    void onSdkExit();
}
