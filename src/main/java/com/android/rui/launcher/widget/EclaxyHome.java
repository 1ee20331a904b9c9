/*
 * Drives a home-screen widget with four recommended-app icons and four category tabs. Lifecycle
 * callbacks pass work to UpdateService: a refresh on update, removal on disable. buildUpdateView
 * assembles the RemoteViews from the EclaxyWidgetManager singleton: icons, the highlighted tab,
 * broadcast PendingIntents for tabs and background, and activity PendingIntents for each icon
 * slot. The private helpers read sWidgetManager, which buildUpdateView sets first. onReceive
 * itself handles only ACTION_OPEN_RECOM_VIEW; the category click actions are only placed into
 * PendingIntents here.
 */
package com.android.rui.launcher.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.rui.launcher.Launcher;
import com.android.rui.launcher.R;
import com.android.rui.launcher.RecAppInfo;
import com.android.rui.launcher.RecAppsManager;

public class EclaxyHome extends AppWidgetProvider {
    private static final String LOG_TAG = EclaxyHome.class.getSimpleName();
    
    /**
     * Intent actions for the widget; ACTION_UPDATE_SERVICE is the one RecAppsRefreshTask
     * broadcasts after a successful refresh.
     */
    public static final String ACTION_UPDATE_ALL = "com.android.rui.ruiwidget.UPDATE_ALL";
    public static final String ACTION_REQUEST_DATA = "com.android.rui.ruiwidget.REQUEST_DATA";
    public static final String ACTION_RESULT_DATA = "com.android.rui.ruiwidget.RESULT_DATA";
    public static final String ACTION_NECESSARY_CATEGORY_CLICK = "com.android.rui.ruiwidget.NECESSARY_CATEGORY_CLICK";
    public static final String ACTION_GAME_CATEGORY_CLICK = "com.android.rui.ruiwidget.GAME_CATEGORY_CLICK";
    public static final String ACTION_TOOL_CATEGORY_CLICK = "com.android.rui.ruiwidget.TOOL_CATEGORY_CLICK";
    public static final String ACTION_MEDIA_CATEGORY_CLICK = "com.android.rui.ruiwidget.MEDIA_CATEGORY_CLICK";
    public static final String ACTION_OPEN_RECOM_VIEW = "com.android.rui.ruiwidget.OPEN_RECOM_VIEW";
    public static final String ACTION_RECOMM_VIEW_CLICK = "com.android.rui.ruiwidget.RECOMM_VIEW_CLICK";
    public static final String ACTION_DATA_LOADED = "com.android.rui.ruiwidget.DATA_LOADED";
    public static final String ACTION_UPDATE_SERVICE = "com.android.rui.ruiwidget.UPDATE_SERVICE";
    public static final String ACTION_UPDATE_STATE = "com.android.rui.ruiwidget.UPDATE_STATE";
    
    /**
     * Set on each buildUpdateView call and read by every helper below.
     */
    private static EclaxyWidgetManager sWidgetManager;
    
    private static boolean DEBUG = true;
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        if(DEBUG)
            Log.w(LOG_TAG, "--- onDeleted() ---");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if(DEBUG)
            Log.w(LOG_TAG, "--- onDisabled() ---");
        // Runs when the last widget instance is removed; cleanup is left to UpdateService.
        UpdateService.removeWidget(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if(DEBUG)
            Log.w(LOG_TAG, "--- onEnabled() ---");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the other
        // callbacks, so this override only adds the recommendation-list case.
        super.onReceive(context, intent);
        if(DEBUG)
            Log.w(LOG_TAG, "--- onReceive() ---");
        // An empty slot or the background brings the launcher up on the recommendation list.
        if (ACTION_OPEN_RECOM_VIEW.equals(intent.getAction())) {
            Intent launcher = new Intent(context, Launcher.class).setAction(ACTION_OPEN_RECOM_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
            // context, not from an activity.
            launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launcher);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (DEBUG)
            Log.e(LOG_TAG, "--- onUpdate() ---");
        // Views are not built here; the refresh is handed to UpdateService.
        UpdateService.startRefreshService(context);
    }

    /**
     * Returns a fresh RemoteViews built from the manager's current state; applying it to the
     * widget is up to the caller.
     */
    public static RemoteViews buildUpdateView(Context context) {
        if(DEBUG)
            Log.i(LOG_TAG, "--- buildUpdateView() ---");
        sWidgetManager = EclaxyWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.eclaxy_widget_layout);
        updateRecommAppView(context, views);
        updateCategory(views);
        buildClickIntent(context, views);
        buildRecViewClickIntent(context, views);
        return views;
    }
    /**
     * update rec view
     */
    private static void updateRecommAppView(Context context, RemoteViews views) {
        if (context == null || views == null) {
            return;
        }

        if (DEBUG) {
            Log.i(LOG_TAG, "----updateAppView ----");
        }

        // Slots 0 to 3 take the manager's cached bitmaps; before refreshRecApps has filled them
        // they are null, so each image is set to null.
        views.setImageViewBitmap(R.id.widget_recom_image_1, sWidgetManager.getRecAppIconByIndex(0));
        views.setImageViewBitmap(R.id.widget_recom_image_2, sWidgetManager.getRecAppIconByIndex(1));
        views.setImageViewBitmap(R.id.widget_recom_image_3, sWidgetManager.getRecAppIconByIndex(2));
        views.setImageViewBitmap(R.id.widget_recom_image_4, sWidgetManager.getRecAppIconByIndex(3));

    }
    
    /**
     * Makes only the selected tab's background visible: category 3 shows background_3 and hides 1,
     * 2 and 4. INVALID_CATEGORY leaves all backgrounds as the layout has them, and any other value
     * outside 1 to 4 hides all four.
     */
    private static void updateCategory(RemoteViews views) {
        if (views != null) {
            int curCategory = sWidgetManager.getCurrentCategory();
            if (curCategory != EclaxyWidgetManager.INVALID_CATEGORY) {
                if (curCategory == 1) {
                    views.setViewVisibility(R.id.widget_category_background_1, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.widget_category_background_1, View.INVISIBLE);
                }
                if (curCategory == 2) {
                    views.setViewVisibility(R.id.widget_category_background_2, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.widget_category_background_2, View.INVISIBLE);
                }
                if (curCategory == 3) {
                    views.setViewVisibility(R.id.widget_category_background_3, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.widget_category_background_3, View.INVISIBLE);
                }
                if (curCategory == 4) {
                    views.setViewVisibility(R.id.widget_category_background_4, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.widget_category_background_4, View.INVISIBLE);
                }
            }
        }
    }

    /**
     * text_1 to text_4 are wired to game, media, necessary and tool in that order; the bottom
     * strip and the background both open the recommendation list.
     */
    private static void buildClickIntent(Context context, RemoteViews views) {
        Log.i(LOG_TAG, "--- build click intent ---");
        PendingIntent pendingIntent = getBroadcastIntentByAction(context, ACTION_GAME_CATEGORY_CLICK);
        if (pendingIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_category_text_1, pendingIntent);
        }

        pendingIntent = getBroadcastIntentByAction(context, ACTION_MEDIA_CATEGORY_CLICK);
        if (pendingIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_category_text_2, pendingIntent);
        }

        pendingIntent = getBroadcastIntentByAction(context, ACTION_NECESSARY_CATEGORY_CLICK);
        if (pendingIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_category_text_3, pendingIntent);
        }

        pendingIntent = getBroadcastIntentByAction(context, ACTION_TOOL_CATEGORY_CLICK);
        if (pendingIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_category_text_4, pendingIntent);
        }
        
        pendingIntent = getBroadcastIntentByAction(context, ACTION_OPEN_RECOM_VIEW);
        if(pendingIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_bottom_image, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_background_image, pendingIntent);
        }
        
    }
    private static void buildRecViewClickIntent(Context context,RemoteViews views){
        PendingIntent pendingIntent = getActivityIntentByKey(context, EclaxyWidgetManager.REC_VIEW_1);
        if(pendingIntent != null){
            views.setOnClickPendingIntent(R.id.widget_recom_image_1, pendingIntent);
        }
        
        pendingIntent = getActivityIntentByKey(context,EclaxyWidgetManager.REC_VIEW_2);
        if(pendingIntent != null){
            views.setOnClickPendingIntent(R.id.widget_recom_image_2, pendingIntent);
        }
        
        pendingIntent = getActivityIntentByKey(context,EclaxyWidgetManager.REC_VIEW_3);
        if(pendingIntent != null){
            views.setOnClickPendingIntent(R.id.widget_recom_image_3, pendingIntent);
        }
        
        pendingIntent = getActivityIntentByKey(context,EclaxyWidgetManager.REC_VIEW_4);
        if(pendingIntent != null){
            views.setOnClickPendingIntent(R.id.widget_recom_image_4, pendingIntent);
        }
    }
    /**
     * The intent has only an action and request code 0, so PendingIntents differ by action alone.
     * FLAG_UPDATE_CURRENT rewrites the CATEGORY extra of an existing one to the category current
     * at build time.
     */
    private static PendingIntent getBroadcastIntentByAction(Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("CATEGORY", sWidgetManager.getCurrentCategory());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Resolves a slot's click. An installed activity is launched directly. A component that is not
     * installed opens RecAppsManager's search URI with ACTION_VIEW. An empty slot or missing
     * component falls back to the broadcast that opens the recommendation list.
     */
    private static PendingIntent getActivityIntentByKey(Context context, String key) {
        if(DEBUG){
            Log.i(LOG_TAG, "--- create pending intent with key: ---"+key);
        }
        PendingIntent pendingIntent = null;
        Intent intent = new Intent();
        RecAppInfo recAppInfo = sWidgetManager.getRecAppsInfo(key);
        if(recAppInfo != null){
            ComponentName componentName =  recAppInfo.getComponentName();
            if(componentName != null){
                PackageManager packageManager = context.getPackageManager();
                try{
                // Serves only as an existence check; NameNotFoundException selects the search
                // branch.
                packageManager.getActivityInfo(componentName,0);
                
                intent.setComponent(componentName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }catch(PackageManager.NameNotFoundException e){
                    Uri uri = RecAppsManager.buildSearchUriByPackage(recAppInfo);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                }
                // All slots share request code 0; their intents still differ by component or data
                // unless two slots hold the same app.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }else{//为空时默认跳转到推荐列表
                pendingIntent = getBroadcastIntentByAction(context,ACTION_OPEN_RECOM_VIEW);
            }
        }else{//为空时默认跳转到推荐列表
            pendingIntent = getBroadcastIntentByAction(context,ACTION_OPEN_RECOM_VIEW);
        }
        return pendingIntent;
    }
}
