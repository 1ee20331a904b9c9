/*
 * Keeps the list of launchable applications and, as a receiver of package broadcasts, keeps it in
 * step while telling the Launcher what changed. initialize must run first: it stores the Launcher
 * that onReceive calls back and fills the list. It returns a separate list from mAllApps. Each
 * change queries the package manager only for the affected package and edits mAllApps before
 * calling bindAppsAdded, bindAppsUpdated or bindAppsRemoved.
 */
package com.android.rui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the launchable applications and follows package changes, handing them to the Launcher.
 */
public class LauncherModel extends BroadcastReceiver {
    /**
     * Locale-sensitive ordering for titles, using the default locale when the class loads.
     */
    private static final Collator sCollator = Collator.getInstance();

    private final IconCache mIconCache;
    private Launcher mLauncher;
    /**
     * Owned by the model; callers only ever receive other lists.
     */
    private final ArrayList<ApplicationInfo> mAllApps = new ArrayList<ApplicationInfo>();

    LauncherModel(IconCache iconCache) {
        mIconCache = iconCache;
    }

    /**
     * Loads all the launchable applications and keeps them for the package changes to come.
     */
    ArrayList<ApplicationInfo> initialize(Launcher launcher) {
        mLauncher = launcher;
        mAllApps.clear();
        mAllApps.addAll(loadAllApps(null));
        // Returned as a new list, so later edits to mAllApps don't reach the caller's list.
        return new ArrayList<ApplicationInfo>(mAllApps);
    }

    /**
     * Returns an ApplicationInfo for each launchable activity, of one package or, with null, of
     * all of them.
     */
    ArrayList<ApplicationInfo> loadAllApps(String packageName) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A null package removes the restriction, so every package's launcher activities match.
        mainIntent.setPackage(packageName);
        PackageManager packageManager = mIconCache.getContext().getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
        ArrayList<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
        for (ResolveInfo info : apps) {
            list.add(new ApplicationInfo(info));
        }
        return list;
    }

    /**
     * Sorts by title with the collator. getTitle loads a missing title, and its icon with it, so
     * sorting unloaded items queries the package manager for each.
     */
    static Comparator<ApplicationInfo> getAppNameComparator(final IconCache iconCache) {
        return new Comparator<ApplicationInfo>() {
            public final int compare(ApplicationInfo a, ApplicationInfo b) {
                return sCollator.compare(a.getTitle(iconCache).toString(),
                        b.getTitle(iconCache).toString());
            }
        };
    }

    /**
     * Takes the applications of the package out of the loaded list and returns them.
     */
    private ArrayList<ApplicationInfo> removePackage(String packageName) {
        ArrayList<ApplicationInfo> removed = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : mAllApps) {
            // A package can have several launcher activities; all of them are taken out.
            if (packageName.equals(info.componentName.getPackageName())) {
                removed.add(info);
            }
        }
        // removeAll matches by identity here, since none of the item classes override equals.
        mAllApps.removeAll(removed);
        return removed;
    }

    /**
     * Hands an installed, removed or changed package on to the Launcher. An update of a package
     * comes as a removal and an addition, each with EXTRA_REPLACING; the addition counts as a
     * change.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // In a package: URI the scheme-specific part is the package name.
        final String packageName = intent.getData().getSchemeSpecificPart();
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // The removal half of an update is skipped. The old entries stay until the replacing
            // addition swaps them in the else branch below.
            if (!replacing) {
                mLauncher.bindAppsRemoved(removePackage(packageName));
            }
            return;
        }
        ArrayList<ApplicationInfo> apps = loadAllApps(packageName);
        // A fresh install counts as an addition. An update (an addition with EXTRA_REPLACING) and
        // an ACTION_PACKAGE_CHANGED both count as a change.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
            mAllApps.addAll(apps);
            mLauncher.bindAppsAdded(apps);
        } else {
            // The old entries are dropped first, so the list holds exactly the package's current
            // activities.
            removePackage(packageName);
            mAllApps.addAll(apps);
            mLauncher.bindAppsUpdated(apps);
        }
    }
}
