/*
 * Initializes the PushManager SDK each time the application process starts, before its activities
 * run.
 */
package com.ralrelix.shunyu.myapp;

import android.app.Application;

import com.igexin.sdk.PushManager;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushManager.getInstance().initialize(this);
    }
}
