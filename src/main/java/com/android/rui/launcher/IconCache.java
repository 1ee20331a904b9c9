/*
 * Fills an ApplicationInfo's title and icon from the package manager, drawing the icon into a
 * bitmap of the system icon size through Utilities.createIconBitmap. Nothing is stored here: every
 * call queries the package manager again. ApplicationInfo's getters keep the result on the item,
 * so each item loads only once.
 */
package com.android.rui.launcher;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Loads the labels and icons of applications from the package manager.
 */
public class IconCache {
    private final LauncherApplication mContext;
    private final PackageManager mPackageManager;

    public IconCache(LauncherApplication context) {
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Fills in the title and icon of the application from its activity; an activity that is gone
     * leaves its class name as title and the system's default icon.
     */
    void getTitleAndIcon(ApplicationInfo application) {
        try {
            // Flags 0 ask only for the basic activity information.
            ActivityInfo info = mPackageManager.getActivityInfo(application.componentName, 0);
            application.title = info.loadLabel(mPackageManager);
            application.iconBitmap = Utilities.createIconBitmap(info.loadIcon(mPackageManager), mContext);
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback title is the fully qualified class name of the activity.
            application.title = application.componentName.getClassName();
            application.iconBitmap = Utilities.createIconBitmap(
                    mPackageManager.getDefaultActivityIcon(), mContext);
        }
    }
}
