/*
 * Describes one launchable activity. The component and launch intent are built from a package
 * manager ResolveInfo, while the title and icon stay null until first asked for. At that point
 * IconCache.getTitleAndIcon fills both at once. The copy constructor gives the copy its own Intent
 * instance.
 */
package com.android.rui.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

/**
 * Represents a launchable application. Its title and icon are loaded through the IconCache on
 * first use.
 */
class ApplicationInfo extends IconItemInfo {
    /**
     * The intent used to start the application.
     */
    Intent intent;

    ComponentName componentName;

    ApplicationInfo(ResolveInfo info) {
        // The component names the activity by package and class, and it is also the key
        // LauncherModel uses to match packages.
        componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(componentName);
        // Starts the app in its own task, and lets the system reset an existing task of the app
        // when it is brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    ApplicationInfo(ApplicationInfo info) {
        super(info);
        componentName = info.componentName;
        intent = new Intent(info.intent);
    }

    CharSequence getTitle(IconCache iconCache) {
        // One cache call sets both title and icon, so whichever getter runs first loads both.
        if (title == null) {
            iconCache.getTitleAndIcon(this);
        }
        return title;
    }

    @Override
    public Bitmap getIcon(IconCache iconCache) {
        if (iconBitmap == null) {
            iconCache.getTitleAndIcon(this);
        }
        return iconBitmap;
    }

    /**
     * Debug helper that logs the list size, then each item's title and icon.
     */
    static void dumpApplicationInfoList(String tag, String label, ArrayList<ApplicationInfo> list) {
        Log.d(tag, label + " size=" + list.size());
        for (ApplicationInfo info : list) {
            Log.d(tag, "   title=\"" + info.title + "\" iconBitmap=" + info.iconBitmap);
        }
    }
}
