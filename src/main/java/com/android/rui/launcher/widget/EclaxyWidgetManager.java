/*
 * Process-wide singleton holding the widget's state: the selected category, plus a
 * key-to-RecAppInfo map and a bitmap array for the four icon slots. refreshRecApps fills both from
 * RecAppsManager for the current category. EclaxyHome reads them through getRecAppIconByIndex and
 * getRecAppsInfo while building its views. setRecAppManager must be called before refreshRecApps,
 * which uses the manager without a null check.
 */
package com.android.rui.launcher.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.rui.launcher.RecAppInfo;
import com.android.rui.launcher.RecAppsManager;
import com.android.rui.launcher.recapp.RecAppDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EclaxyWidgetManager {
    private static final String TAG = EclaxyWidgetManager.class.getSimpleName();

    /**
     * Sizes the four icon slots and caps how many apps refreshRecApps asks for.
     */
    private static final int TOTAL_CATEGORY = 4;

    /** invalid category type. */
    public static final int INVALID_CATEGORY = -1;

    /** default category. */
    public static final int DEFAULT_CATEGORY = 1;

    /**
     * Keys of mRecAppsMap, one per icon slot; EclaxyHome looks up the app behind each image with
     * them.
     */
    public static final String REC_VIEW_1 = "rec_view_1";

    public static final String REC_VIEW_2 = "rec_view_2";

    public static final String REC_VIEW_3 = "rec_view_3";

    public static final String REC_VIEW_4 = "rec_view_4";

    private int mCurrentCategory = DEFAULT_CATEGORY;

    private int mLastCategory = INVALID_CATEGORY;

    private RecAppsManager mRecAppManager;

    private RecAppDB mRecAppDB;

    private Context mContext;

    private HashMap<String, RecAppInfo> mRecAppsMap = new HashMap<String, RecAppInfo>();

    private Bitmap[] mRecAppsImage = new Bitmap[TOTAL_CATEGORY];

    private static EclaxyWidgetManager sInstance;

    private static final boolean DEBUG = true;

    private EclaxyWidgetManager(Context context) {
        mContext = context;
        mRecAppDB = new RecAppDB(context, null);
    }

    /**
     * The first caller's context is kept for the singleton's lifetime; contexts passed later are
     * ignored.
     */
    public static synchronized EclaxyWidgetManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EclaxyWidgetManager(context);
        }
        return sInstance;
    }

    public void setRecAppManager(RecAppsManager recAppManager) {
        mRecAppManager = recAppManager;
    }

    public RecAppsManager getRecAppManager() {
        return mRecAppManager;
    }

    public void setCurrentCategory(int category) {
        mCurrentCategory = category;
    }

    public int getCurrentCategory() {
        return mCurrentCategory;
    }

    public RecAppDB getRecAppDB() {
        return mRecAppDB;
    }

    /**
     * Reads the table through RecAppDB, creating it if absent, and only logs when rows exist; the
     * list is not kept.
     */
    public void initRecAppInfos() {
        if (mRecAppDB == null) {
            mRecAppDB = new RecAppDB(mContext, null);
        }
        List<RecAppInfo> list = mRecAppDB.getRecApps();
        if (list.size() != 0) {
            if (DEBUG) {
                Log.d(TAG, "initialize rec app infos from the widget.");
            }
        }
    }

    /**
     * The id becomes a category string before the query, and up to four apps are fetched. The map
     * and the bitmaps are rebuilt from the same array, so slot n holds both the app and its icon.
     */
    public void refreshRecApps() {
        String category = getCategoryById(mCurrentCategory);
        ArrayList<RecAppInfo> list = mRecAppManager.getRecAppInfosByCategory(category,
                TOTAL_CATEGORY);
        RecAppInfo[] appInfo = list.toArray(new RecAppInfo[0]);
        refreshRecAppsMap(appInfo);
        refreshRecAppsImage(appInfo);
    }

    private String getCategoryById(int categoryId) {
        // An id outside 1 to 4 yields the literal "INVALID_CATEGORY", which is still passed to the
        // manager.
        String category = "INVALID_CATEGORY";
        switch (categoryId) {
            case 1:
                category = String.valueOf(1);
                break;
            case 2:
                category = String.valueOf(2);
                break;
            case 3:
                category = String.valueOf(3);
                break;
            case 4:
                category = String.valueOf(4);
                break;
            default:
                break;
        }

        return category;
    }

    /**
     * Fills the four keys in order and maps the rest to null. With two apps, REC_VIEW_1 and
     * REC_VIEW_2 get them and the other two hold null, which EclaxyHome turns into the open-list
     * fallback. A null array leaves the old map as it was.
     */
    private void refreshRecAppsMap(RecAppInfo[] appsInfos) {
        if (appsInfos == null) {
            return;
        }
        int appsNum = appsInfos.length;
        clearRecAppsMap();

        int index = 0;
        mRecAppsMap.put(REC_VIEW_1, (index < appsNum) ? appsInfos[index++] : null);
        mRecAppsMap.put(REC_VIEW_2, (index < appsNum) ? appsInfos[index++] : null);
        mRecAppsMap.put(REC_VIEW_3, (index < appsNum) ? appsInfos[index++] : null);
        mRecAppsMap.put(REC_VIEW_4, (index < appsNum) ? appsInfos[index] : null);
    }

    private void clearRecAppsMap() {
        if (mRecAppsMap != null) {
            mRecAppsMap.clear();
        }
    }

    /**
     * The reflected icon is built once from the app icon and stored on the RecAppInfo for reuse.
     * An app with no icon gets the manager's default reflected icon, and slots past the last app
     * are padded with it.
     */
    private void refreshRecAppsImage(RecAppInfo[] appsInfos) {
        int index = 0;
        if (appsInfos != null) {
            for (RecAppInfo appInfo : appsInfos) {
                Bitmap reflectedIcon = appInfo.getReflectedIcon();
                if (reflectedIcon == null) {

                    Bitmap icon = appInfo.getIcon(null);
                    if (icon != null) {
                        reflectedIcon = ImageUtil.createReflectionImageWithOrigin(icon);
                        appInfo.setReflectedIcon(reflectedIcon);
                    } else {
                        reflectedIcon = mRecAppManager.getDefaultReflectedIcon();
                    }

                }
                mRecAppsImage[index++] = reflectedIcon;
            }
        }

        while (index < TOTAL_CATEGORY) {
            mRecAppsImage[index++] = mRecAppManager.getDefaultReflectedIcon();
        }
    }

    /**
     * An index outside the array gives null instead of an exception.
     */
    public Bitmap getRecAppIconByIndex(int index) {
        Bitmap bitmap = null;
        if (mRecAppsImage != null && index >= 0 && index < mRecAppsImage.length) {
            bitmap = mRecAppsImage[index];
        }
        return bitmap;
    }

    public RecAppInfo getRecAppsInfo(String key) {
        RecAppInfo appInfo = null;
        if (mRecAppsMap != null && key != null) {
            appInfo = mRecAppsMap.get(key);
        }
        return appInfo;
    }

}
