/*
 * Keeps the shared in-memory list of recommended apps for the launcher widgets, along with their
 * default icons and the mapping from market type to store package. Callers get the one instance
 * from getInstance, call setContext and initDefaultIcons, then fill the list through addApp or
 * addApps. When an app's install state changes, updateApp refreshes its icon and title, writes the
 * row through RecAppDB, sets mIndexLock and broadcasts an update. getRecAppInfosByCategory draws
 * random apps per category. After such an update it reuses the previous draw once, so the
 * refreshed widget keeps showing the same apps.
 */
package com.android.rui.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.rui.launcher.recapp.RecAppDB;
import com.android.rui.launcher.widget.ImageUtil;
import com.android.rui.launcher.widget.WidgetUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class RecAppsManager {
    public static final int DEFAULT_RECAPPS_NUMBER = 64;
    private static final String TAG = RecAppsManager.class.getSimpleName();
    private final static boolean DEBUG = false;
    /**
     * Static so that the static isMarketInstalled can reach the package manager. setContext must
     * run before updateApp, or before buildSearchUriByPackage with market type 1.
     */
    private static Context mContext;
    public ArrayList<RecAppInfo> mRecAllAppsList = new ArrayList<RecAppInfo>(DEFAULT_RECAPPS_NUMBER);
    private static RecAppsManager mInstance;
    /**
     * Index 0 holds the plain default widget icon and index 1 its reflected copy. Both stay null
     * until initDefaultIcons runs.
     */
    private Bitmap[] defaultIcons = new Bitmap[2];

    /**
     * Maps a market type number to the package name whose installation is checked. The map is
     * static but is filled by the constructor, so getInstance must run before isMarketInstalled.
     */
    private static HashMap<Integer, String> mMarketMaps;
    
    /**
     * Random positions and category of the last getRecAppInfosByCategory pick, kept so that a
     * locked call can return the same selection.
     */
    private Integer[] lastIndex;
    private String lastType;
    
    /**
     * Set by updateApp after each state change. The next getRecAppInfosByCategory call then reuses
     * lastIndex, if it was drawn for the same category, instead of drawing new positions, and
     * clears this flag.
     */
    public boolean mIndexLock = false;

    private RecAppsManager() {
        mMarketMaps = new HashMap<Integer, String>();
        initMap();
    }

    private void initMap() {
        mMarketMaps.put(1, "cn.goapk.market");
        
    }
    
    public void initDefaultIcons(Context context) {
        defaultIcons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_widget_default);
        // The reflected image is derived from the decoded icon, so these two assignments must stay
        // in this order.
        defaultIcons[1] = ImageUtil.createReflectionImageWithOrigin(defaultIcons[0]);
    }

    /**
     * Lazily created under the class lock, so concurrent first callers share one instance.
     */
    public static synchronized RecAppsManager getInstance() {
        if (mInstance == null) {
            mInstance = new RecAppsManager();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Bitmap getDefaultReflectedIcon() {
        return defaultIcons[1];
    }
    
    public Bitmap getDefaultIcon() {
        return defaultIcons[0];
    }

    public void addApp(RecAppInfo app) {
        // Duplicates by RecAppInfo.equalsTo are skipped, so adding the same app twice leaves one
        // entry.
        if (!findRecAppInfo(mRecAllAppsList, app)) {
            mRecAllAppsList.add(app);
        }
    }

    public void addApps(ArrayList<RecAppInfo> apps) {
        // Clearing first also empties the old list for anyone still holding it from getAllRecApps.
        // The field then points at a shallow copy: later changes to the apps list do not affect
        // it, though the RecAppInfo objects are shared.
        mRecAllAppsList.clear();
        mRecAllAppsList = (ArrayList<RecAppInfo>) apps.clone();
    }

    /**
     * Matches entries by package name only and does not stop at the first hit, so every entry of
     * that package is updated, persisted and followed by its own broadcast. A null component is
     * ignored.
     */
    public void updateApp(ComponentName cn, int state) {
        if (cn == null) {
            return;
        }
        for (RecAppInfo recApp : mRecAllAppsList) {
            if (cn.getPackageName().equals(recApp.packageName)) {
                recApp.installed = state;
                // The component, icon and label are refreshed from the package manager only on
                // installation. Other states keep the stored icon and title.
                if (state == RecAppInfo.INSTALLED) {
                    recApp.setComponentName(cn);
                    try {
                        PackageManager pm = mContext.getPackageManager();
                        boolean isChinese = Utilities.isCNLocale(mContext
                                .getResources().getConfiguration().locale);
                        recApp.iconBitmap = Utilities.createIconBitmap(pm
                                .getActivityIcon(cn), mContext);
                        // Clearing the reflected icon drops the copy made from the old icon.
                        recApp.setReflectedIcon(null);
                        CharSequence label = pm.getActivityInfo(cn, 0)
                                .loadLabel(pm);
                        // The label is stored as the Chinese or the English title, depending on
                        // the current locale.
                        if (isChinese) {
                            recApp.setSimpleChineseTitle(label);
                        } else {
                            recApp.setEnTitle(label);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i(TAG, e.getLocalizedMessage(), e);
                    }
                }
                ContentValues values = new ContentValues();
                values.put("installed",
                        recApp.installed);
                values.put("title", recApp
                        .getTitle().toString());
                values.put("className",
                        recApp.className);
                ItemInfo.writeBitmap(values, "icon", recApp.iconBitmap);
                RecAppDB.updateInfoInDatabase(recApp, mContext, values);
                // Set before the broadcast so that the receiver's next category query keeps the
                // same random selection.
                mIndexLock = true;
                mContext.sendBroadcast(new Intent("com.android.rui.ruiwidget.UPDATE_STATE"));
                if (DEBUG) {
                    Log.i(TAG + "  updateApp ", " send broadcast : "
                            + "com.android.rui.ruiwidget.UPDATE_STATE");
                }

            }
        }
    }

    public void clearRecAppsList() {
        mRecAllAppsList.clear();
    }

    public int getRecAppsSize() {
        return mRecAllAppsList.size();
    }

    /**
     * 获取指定类型、指定数量的随机app
     * @param type 目录名
     * @param size 需要的个数
     * @return 随机的app列表
     */
    public ArrayList<RecAppInfo> getRecAppInfosByCategory(String type, int size) {
    	// With an empty type, temp stays empty. With a non-empty type, size -1 returns every app
    	// of that category in list order, skipping the random step and leaving the lock unchanged.
    	ArrayList<RecAppInfo> temp = new ArrayList<RecAppInfo>();

    	if (!WidgetUtil.isEmpty(type)) {
            // get all apps which is type of 'type'
            for (RecAppInfo info : mRecAllAppsList) {
                if (type.equals(info.getCategory())) {
                    temp.add(info);
                }
            }
            if (size == -1) {
            	// we need all apps
            	return temp;
            }
        }

        // get random index
        Integer[] ints = lastIndex;
        // Unlocked, new positions are drawn and remembered. Locked, the last positions are reused
        // only when they exist and were drawn for this same type, and then the lock is released,
        // so reuse lasts for one call.
        if (!mIndexLock) {
			ints = WidgetUtil.getRandomInt(temp.size(), size);
			lastIndex = ints;
			lastType = type;
		} else {
			if (ints == null || !TextUtils.equals(type, lastType)) {
				// it could be null while we have not called this method before,
				// but it must not be null while we call this method again
				// Indexes picked for another category are picked again.
				ints = WidgetUtil.getRandomInt(temp.size(), size);
				lastIndex = ints;
				lastType = type;
			}
			// reset the switch
			mIndexLock = false;
		}
    	
    	if (ints != null) {
    	    // return random apps
            ArrayList<RecAppInfo> retApp = new ArrayList<RecAppInfo>();
            for (int i = 0; i < ints.length; i++) {
                // A null slot falls back to position i, and every index must be below temp.size()
                // or get throws. Example: a temp of 5 apps and ints {3, 0} yield the fourth app
                // and then the first.
                int j = (ints[i]!=null?ints[i]:i);
                retApp.add(temp.get(j));
            }
            
            return retApp;
    	} else {
    	    // Without an index array, the whole filtered list is returned.
    	    return temp;
    	}
    }

    /**
     * 返回给定componentName的RecAppInfo对象
     * @param componentName 需要查询的类名
     * @return 如果找不到返回为空，否则返回需要查询的RecAppInfo对象
     */
    public RecAppInfo getRecAppInfoByComponentName(ComponentName componentName) {
        if (mRecAllAppsList == null || componentName == null) {
            return null;
        }

        for (RecAppInfo info : mRecAllAppsList) {
            if (componentName.equals(info.getComponentName())) {
                return info;
            }
        }
        return null;
    }

    /**
     * 获取指定位置的RecApp实体类
     */
    public RecAppInfo getRecAppsInfo(int position) {
        if (mRecAllAppsList != null) {
            // Positions at or past the end return null instead of throwing.
            return mRecAllAppsList.size() <= position ? null : mRecAllAppsList.get(position);
        }
        return null;
    }

    /**
     * 获取所有的RecAppsInfo对象
     */
    public ArrayList<RecAppInfo> getAllRecApps() {
        return mRecAllAppsList;
    }

    /**
     * 如果在apps里面找到app则返回true，否则返回false
     */
    private static boolean findRecAppInfo(ArrayList<RecAppInfo> apps, RecAppInfo app) {
        boolean result = false;
        final int N = apps.size();
        for (int i = 0; i < N; i++) {
            RecAppInfo item = apps.get(i);
            // The comparison uses equalsTo rather than equals, so what counts as a duplicate
            // follows that method.
            if (item.equalsTo(app)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 如果app属于已安装的外部市场则创建该市场的Uri，否则创建market的搜索Uri
     */
    public static Uri buildSearchUriByPackage(RecAppInfo app) {
        StringBuilder sb = null;
        Uri uri = null;
        if (app != null) {
            sb = new StringBuilder();
            if (1 == app.marketType && isMarketInstalled(1)) {
                sb.append("gomarket://details?id=");
            } else {
                sb.append("market://search?q=pname:");
            }
            sb.append(app.packageName);
            uri = Uri.parse(sb.toString());
        }
        if (DEBUG) {
            Log.w(TAG, "search uri = " + uri.toString());
        }
        return uri;
    }

    private static boolean isMarketInstalled(int marketType) {
        boolean installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // what makes the result false.
            mContext.getPackageManager().getPackageInfo(
                    mMarketMaps.get(marketType), 0);
            installed = true;

        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
