/*
 * Drives a Robolectric-run launcher the way the platform would: it registers packages with the
 * shadow package manager, sends package broadcasts, feeds touch events and drains the main looper.
 * Every action that posts work ends with idle(), so callers can assert as soon as it returns.
 * start() calls reset() before building the activity, so a singleton filled by an earlier test
 * does not leak into the next.
 */
package com.android.rui.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.rui.launcher.widget.EclaxyWidgetManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a phone does it: installing and removing packages, touching the screen,
 * waiting for the main thread.
 */
final class Host {
    private Host() {
    }

    /** Installs a package with one launchable activity, ClassName, and tells the launcher. */
    static ComponentName install(String packageName, String className, String label) {
        // No broadcast is sent here; a running launcher hears of the package only through
        // broadcast().
        ComponentName cn = new ComponentName(packageName, className);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = className;
        activity.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        android.content.pm.ApplicationInfo app = new android.content.pm.ApplicationInfo();
        app.packageName = packageName;
        activity.applicationInfo = app;
        info.applicationInfo = app;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        // addOrUpdateActivity lets a second install of the same package change its label, and the
        // MAIN plus LAUNCHER filter makes queries for launchable activities return it.
        packageManager.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /**
     * Starts the launcher on a clean phone: reset() empties the singletons that outlive one
     * application.
     */
    static Launcher start() throws Exception {
        reset();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        idle();
        return launcher;
    }

    static void reset() throws Exception {
        RecAppsManager.getInstance().clearRecAppsList();
        RecAppsManager.getInstance().mIndexLock = false;
        // Reflection nulls the private static sInstance field of EclaxyWidgetManager.
        java.lang.reflect.Field widgetManager = EclaxyWidgetManager.class.getDeclaredField("sInstance");
        widgetManager.setAccessible(true);
        widgetManager.set(null, null);
    }

    static void broadcast(String action, String packageName, boolean replacing) {
        // Package broadcasts carry a package: URI; EXTRA_REPLACING tells receivers whether this is
        // part of an update.
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most 60 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; each round sleeps 50 ms, then drains the looper. If the
        // condition never holds, it returns silently after the deadline.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Touches the window, in its coordinates: down, the moves, up. */
    static void swipe(android.app.Activity activity, int... xy) {
        // Coordinates are read in pairs: the first is DOWN, the last UP, the rest MOVE, so
        // swipe(a, 1, 2, 3, 4, 5, 6) sends DOWN(1,2), MOVE(3,4), UP(5,6). With a single pair the
        // first branch wins and only DOWN is sent.
        for (int i = 0; i < xy.length; i += 2) {
            touch(activity, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
    }

    static void touch(android.app.Activity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(ev);
        ev.recycle();
        idle();
    }

    /** The texts of the text views shown under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A view that is INVISIBLE or GONE adds nothing, nor do its children; children are visited
        // depth-first in order.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        } else if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
