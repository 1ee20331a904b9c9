/*
 * Asks the Dalvik runtime for a 10 MB minimum heap before normal application startup.
 */
package com.android.rui.launcher;

import android.app.Application;

import dalvik.system.VMRuntime;

public class LauncherApplication extends Application {
    public void onCreate() {
        VMRuntime.getRuntime().setMinimumHeapSize(10 * 1024 * 1024);
        super.onCreate();
    }
}
