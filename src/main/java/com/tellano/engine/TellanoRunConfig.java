/*
 * Carries the Android Context that UserInfoCache.init receives; the tests pass it the application
 * context.
 */
package com.tellano.engine;

import android.content.Context;

public class TellanoRunConfig {
    private final Context context;

    public TellanoRunConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
