/*
 * A lazily created singleton that the page bridge and the host activity call for init, pay and
 * exit. init checks that three keys are non-empty and answers through a main-looper handler, and
 * pay hands off to IAPOnlineWxzfbmerge. exit stores its listener and calls onGameExit at once;
 * showExitView later calls onSdkExit on that stored listener, so exit must come first and init
 * must have set an activity. onDestory clears both fields.
 */
package com.peltetra.framework.controller.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.peltetra.Util.ResourcesUtil;
import com.peltetra.framework.IAPOnlineWxzfbmerge;
import com.peltetra.framework.controller.ExitListener;
import com.peltetra.framework.controller.InitListener;
import com.peltetra.framework.controller.PayListener;

/**
 * The platform's entry point. No channel SDK is part of this app: lifecycle calls are only logged.
 */
public class RSDKPlatform {
    private static final String TAG = "RSDKPlatform";
    /**
     * A delay of one second, in milliseconds, applied only to the onInitFail callback.
     */
    private static final long INIT_RETRY_DELAY = 1000;
    /**
     * Assigned only inside the synchronized getInstance and never reset, so one instance serves
     * the whole process.
     */
    private static RSDKPlatform instance;

    /**
     * Main-looper handler, so init callbacks run on the UI thread even when init is called from
     * another thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the last init call and used by showExitView for both the dialog and the string
     * lookups; null after onDestory.
     */
    private Activity mActivity;
    private ExitListener mExitListener;

    public static synchronized RSDKPlatform getInstance() {
        if (instance == null) {
            instance = new RSDKPlatform();
        }
        return instance;
    }

    // Answers on the main thread once the call has returned; a failure comes after a short delay.
    public void init(Activity activity, String appKey, String appSecret, String privateKey, final InitListener listener) {
        // Stored before the key check, so even a failed init leaves an activity for showExitView.
        mActivity = activity;
        // TextUtils.isEmpty treats null and empty the same way, and any one of the three keys
        // missing makes init fail.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(privateKey)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onInitFail("empty key");
                }
            }, INIT_RETRY_DELAY);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitSuccess("success");
                }
            });
        }
    }

    public void pay(Activity activity, String url, String serverUrl, PayListener listener) {
        IAPOnlineWxzfbmerge.pay(activity, url, serverUrl, listener);
    }

    public void exit(ExitListener listener) {
        // Kept for showExitView, whose positive button calls onSdkExit on it.
        mExitListener = listener;
        // Called synchronously, before exit returns.
        listener.onGameExit();
    }

    public void showExitView() {
        // The strings are looked up by name each time the dialog is built, in the stored
        // activity's package.
        new AlertDialog.Builder(mActivity)
                .setTitle(ResourcesUtil.getStringId(mActivity, "RSDK_TEXT_PROMPT"))
                .setMessage(ResourcesUtil.getStringId(mActivity, "RSDK_TEXT_EXIT"))
                .setPositiveButton(ResourcesUtil.getStringId(mActivity, "RSDK_TEXT_SURE"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mExitListener.onSdkExit();
                            }
                        })
                .setNegativeButton(ResourcesUtil.getStringId(mActivity, "RSDK_TEXT_CANCEL"), null)
                .create().show();
    }

    /**
     * Drops the activity and listener references so the singleton holds neither after the activity
     * is gone.
     */
    public void onDestory() {
        mActivity = null;
        mExitListener = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
    }
}
