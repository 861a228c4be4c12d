// Stand-in for the push service (not served): a plain stand-in that logs what it was given.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        // Only logs here, unlike the real SDK, which starts its push service.
        Log.i("PushManager", "initialize " + context.getClass().getName());
    }
}
