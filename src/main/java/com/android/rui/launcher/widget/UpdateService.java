/*
 * Keeps the placed instances of the THIS_WIDGET provider refreshed from a started service.
 * startRefreshService stores the widget manager and starts the service, and onStartCommand queues
 * the current widget ids and starts a worker thread only when none is marked running. The worker
 * drains the queue, building a view for each id and pushing it through AppWidgetManager. The
 * static id queue, sLock, the running flag and the exception flag are shared by the service, the
 * worker and the static helpers. A receiver registered in onCreate turns category clicks and data
 * broadcasts into posted calls to startRefreshService, so each of them starts another pass.
 */
package com.android.rui.launcher.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.rui.launcher.RecAppsManager;

import java.util.LinkedList;
import java.util.Queue;

public class UpdateService extends Service implements Runnable {

    private static final String TAG = UpdateService.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Provider component whose instance ids are queued for update and counted by hasWidget.
     */
    public static ComponentName THIS_WIDGET = new ComponentName("com.android.rui.launcher",
            "com.android.rui.launcher.widget.EclaxyHome");

    /**
     * This is assigned only in startRefreshService, and handleStart dereferences it. The service
     * must therefore first be started through that method.
     */
    private static EclaxyWidgetManager sWidgetManager;
    /**
     * Ids waiting for an update, in arrival order; every change to it is made under sLock.
     */
    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
    private static Object sLock = new Object();
    /**
     * True while a worker is draining the queue; set in handleStart, and cleared by hasMoreUpdates
     * when the queue is empty or by run when an update throws.
     */
    private static boolean sThreadRunning = false;
    /**
     * Set when an update call throws and cleared by the next successful one; DATA_LOADED and
     * RESULT_DATA broadcasts start a refresh only while it is true.
     */
    private static volatile boolean hasException = false;

    /**
     * Shared manager handed to the widget manager on every startRefreshService; the receiver also
     * reads its mIndexLock.
     */
    private static RecAppsManager mRecAppManager = RecAppsManager.getInstance();
    /**
     * Bound to the looper of the thread that creates the service, so posted runnables run on that
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Last start intent, kept so the alarm's pending intent can be rebuilt to cancel it.
     */
    private Intent mIntent;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only hears broadcasts while the
     * service exists.
     */
    private final WidgetIntentReceiver mIntentReceiver = new WidgetIntentReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "### onCreate() ###");
        registerReceiver(mIntentReceiver, mIntentReceiver.getIntentFilter());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "### onDestroy() ###");
        // A sticky restart delivers no intent, and then there is no alarm of it to cancel.
        if (mIntent != null) {
            // Request code 0 and an equal intent give the same pending intent that scheduleUpdate
            // builds, which is what lets cancel match the alarm.
            PendingIntent pendingIntent =
                    PendingIntent.getService(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarm.cancel(pendingIntent);
        }
        unregisterReceiver(mIntentReceiver);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "### onStartCommand() ###");
        // Stored before handleStart so onDestroy and cancelService can rebuild the same pending
        // intent.
        mIntent = intent;
        handleStart(mIntent, startId);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null intent does nothing. Otherwise every current id is appended without removing ids
     * already queued, so one id can be queued twice and be updated twice. The recommended apps are
     * initialised when none are loaded, refreshed, and then a worker starts unless one is running;
     * a running worker picks up the new ids because it checks the queue on each pass.
     */
    private void handleStart(Intent intent, int startId) {
        if (intent != null) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // With no placed widget nothing is queued, and a new worker finds the queue empty,
            // clears the flag and exits.
            updateAppWidgetIds(manager.getAppWidgetIds(THIS_WIDGET));
            if (sWidgetManager.getRecAppManager().getRecAppsSize() == 0) {
                Log.w(TAG, "init the rec app manager in the widget.");
                sWidgetManager.initRecAppInfos();
            }
            sWidgetManager.refreshRecApps();
            Log.v(TAG, " appwidget size: " + sAppWidgetIds.size());
            Log.v(TAG, " sThreadRunning : " + String.valueOf(sThreadRunning));
            // The check and the set share sLock with hasMoreUpdates, so ids queued just after a
            // worker finds the queue empty still get a fresh worker.
            synchronized (sLock) {
                if (!sThreadRunning) {
                    sThreadRunning = true;
                    new Thread(this).start();
                }
            }
        }
    }

    @Override
    public void run() {
        // Loops until the queue is empty. An id whose view builds as null has already been polled,
        // so it is dropped.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        while (hasMoreUpdates()){
            int appWidgetId = getNextWidgetId();
            RemoteViews updateViews = EclaxyHome.buildUpdateView(this);
            if(updateViews==null){
                continue;
            }
            try {
                manager.updateAppWidget(appWidgetId, updateViews);
                // The flag is normally true here, so this clears hasException after a successful
                // update.
                hasException = !sThreadRunning;
            } catch (Exception e) {
                e.printStackTrace();
                // With the flag true, hasException becomes true and the flag false. The loop stops
                // and leaves the remaining ids queued, and the next handleStart starts a new
                // worker.
                hasException = sThreadRunning;
                sThreadRunning = !hasException;
                break;
            }
        }
    }

    public void scheduleUpdate(Context context, Intent intent, long updateMillis) {
        long current = System.currentTimeMillis();
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm fires updateMillis ms from now and can wake the device. Request code 0 with
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
        alarm.set(AlarmManager.RTC_WAKEUP, current + updateMillis, pendingIntent);
    }

    public void cancelService(Context context) {
        // Matches only an alarm set for an intent equal to the last start intent.
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.cancel(pendingIntent);
    }

    public static void updateAppWidgetIds(int[] appWidgetIds) {
        synchronized (sLock) {
            // Ids are appended in array order and duplicates are kept.
            for (int appWidgetId : appWidgetIds) {
                sAppWidgetIds.add(appWidgetId);
            }
        }
    }

    public static int getNextWidgetId() {
        synchronized (sLock) {
            // Removes and returns the head, or returns 0 when the queue is empty.
            return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
        }
    }

    private static boolean hasMoreUpdates() {
        synchronized (sLock) {
            boolean hasMore = !sAppWidgetIds.isEmpty();
            // Clearing the flag in the same locked step as the emptiness check lets handleStart
            // start a fresh worker.
            if (!hasMore) {
                sThreadRunning = false;
            }
            return hasMore;
        }
    }

    /**
     * True when at least one instance of THIS_WIDGET is placed; any exception from the lookup
     * counts as none placed.
     */
    private static boolean hasWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        try {
            int[] ids = manager.getAppWidgetIds(THIS_WIDGET);
            return ids.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops the service only when no instance remains, and onDestroy then cancels the alarm and
     * unregisters the receiver.
     */
    public static void removeWidget(Context context) {
        if (!hasWidget(context)) {
            Intent intent = new Intent(context, UpdateService.class);
            context.stopService(intent);
        }
    }

    public static void startRefreshService(Context context) {
        // Each call fetches the widget manager again, reattaches the shared RecAppsManager and
        // sends a start intent that reaches onStartCommand.
        sWidgetManager = EclaxyWidgetManager.getInstance(context);
        sWidgetManager.setRecAppManager(mRecAppManager);
        Intent intent = new Intent(context, UpdateService.class);
        context.startService(intent);
    }

    private class WidgetIntentReceiver extends BroadcastReceiver {

        private IntentFilter filter = new IntentFilter();

        public WidgetIntentReceiver() {
            filter.addAction("com.android.rui.ruiwidget.GAME_CATEGORY_CLICK");
            filter.addAction("com.android.rui.ruiwidget.MEDIA_CATEGORY_CLICK");
            filter.addAction("com.android.rui.ruiwidget.NECESSARY_CATEGORY_CLICK");
            filter.addAction("com.android.rui.ruiwidget.TOOL_CATEGORY_CLICK");
            filter.addAction("com.android.rui.ruiwidget.UPDATE_STATE");

            filter.addAction("com.android.rui.ruiwidget.DATA_LOADED");
            filter.addAction("com.android.rui.ruiwidget.RESULT_DATA");
            filter.addAction("com.android.rui.ruiwidget.UPDATE_SERVICE");
        }

        public IntentFilter getIntentFilter() {
            return filter;
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if(DEBUG){Log.v("---"+TAG, " action : " + action);}
            int category = EclaxyWidgetManager.INVALID_CATEGORY;
            // Category clicks map to categories 1 to 4; any other action leaves it invalid.
            if ("com.android.rui.ruiwidget.GAME_CATEGORY_CLICK".equals(action)) {
                category = 1;
            } else if ("com.android.rui.ruiwidget.MEDIA_CATEGORY_CLICK".equals(action)) {
                category = 2;
            } else if ("com.android.rui.ruiwidget.NECESSARY_CATEGORY_CLICK".equals(action)) {
                category = 3;
            } else if ("com.android.rui.ruiwidget.TOOL_CATEGORY_CLICK".equals(action)) {
                category = 4;
            }

            // A click on the category already current is ignored; a new one is stored before the
            // refresh is posted.
            if (category != EclaxyWidgetManager.INVALID_CATEGORY) {
                if (category != sWidgetManager.getCurrentCategory()) {
                    sWidgetManager.setCurrentCategory(category);
                    // Posting moves the refresh out of onReceive onto the handler's thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            startRefreshService(context);
                        }
                    });
                }
            } else if ("com.android.rui.ruiwidget.UPDATE_STATE".equals(action)) {
                // A refresh happens only while mIndexLock is set.
                if (mRecAppManager.mIndexLock) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            startRefreshService(context);
                        }
                    });
                }
            } else if ("com.android.rui.ruiwidget.DATA_LOADED".equals(action)){
                if (DEBUG)
                    Log.d(TAG, "has exception ? " + String.valueOf(hasException));
                if (hasException) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            startRefreshService(context);
                        }
                    });
                }
            } else if("com.android.rui.ruiwidget.RESULT_DATA".equals(action)){
                if (hasException) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            startRefreshService(context);
                        }
                    });
                }
            } else if ("com.android.rui.ruiwidget.UPDATE_SERVICE".equals(action)){
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        startRefreshService(context);
                    }
                });
            }
        }

    }
}
