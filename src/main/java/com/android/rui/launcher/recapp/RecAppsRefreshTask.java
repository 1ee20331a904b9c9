/*
 * Refreshes the recommended-app list off the UI thread. doInBackground fetches apps newer than the
 * saved version, drops those already stored at the same version, and queues the rest on
 * ImageLoader. It waits for the loader, trims each category and rereads the table. onPostExecute
 * binds the result and shows a toast for the outcome. The saved version is read in the constructor
 * and replaced only after a success, so a failed run asks from the same version next time.
 */
package com.android.rui.launcher.recapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.android.rui.launcher.IconCache;
import com.android.rui.launcher.Launcher;
import com.android.rui.launcher.LauncherApplication;
import com.android.rui.launcher.RecAppInfo;
import com.android.rui.launcher.RecAppsManager;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecAppsRefreshTask extends AsyncTask<String, Integer, Integer> {
    
    private Context mContext;
    
    private Launcher mLauncher;
    
    private IconCache mIconCache;
    
    private ContentResolver mContentResolver;
    
    private List<RecAppInfo> mAppsList;
    
    private ImageLoader mImageLoader;
    
    private SharedPreferences mPrefs;
    
    private String latestVersion;
    
    private String curVersion;
    private static final String PREFS_FILE_NAME="local_apps_version";
    private static final String PREFS_NAME="curVersion";
    
    /**
     * Outcome codes from doInBackground; onPostExecute maps SUCCESS, NEW, TIMEOUT and FAILURE to
     * refreshToast arguments 0, 1, 4 and 5.
     */
    private static final int RESULT_TIMEOUT=-1;
    private static final int RESULT_SUCCESS=0;
    private static final int RESULT_NEW=1;
    private static final int RESULT_FAILURE=2;
    
    private static final boolean DEBUG = true;
    private static final String TAG = RecAppsRefreshTask.class.getSimpleName();


    
    /**
     * Results of getRecType; TYPE_REPEAT entries are dropped, the other two go to
     * ImageLoader.addTask.
     */
    public static final int TYPE_REPEAT = 0;
    public static final int TYPE_NEW = 1;
    public static final int TYPE_NEW_VERSION = 2;

    public RecAppsRefreshTask(Launcher launcher){
        mContext = launcher.getApplicationContext();
        mContentResolver = mContext.getContentResolver();
        mLauncher = launcher;
        mIconCache = new IconCache((LauncherApplication) launcher.getApplication());
        mImageLoader = new ImageLoader(mContext);
        mPrefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        curVersion = mPrefs.getString(PREFS_NAME, "1");

        Log.d(TAG, " curVersion = " + curVersion);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mLauncher.showRecPb();
        mLauncher.refreshToast(2);
    }

    @Override
    protected Integer doInBackground(String... params) {
        List<NewAppModel> refreshList = null;
        try { 
            NetDataProvider ndp = NetDataProvider.getInstance();
            refreshList = ndp.getNewAppList(curVersion);
            latestVersion = ndp.getLatestVersion();
        } catch (SocketException e) {
            Log.e("NetDataProvider", "SocketException" + e.getLocalizedMessage(), e);
            return RESULT_TIMEOUT;
        } catch (Exception e) {
            Log.e(TAG, "ClientProtocolException or IOException, e = " + e.getLocalizedMessage(), e);
            return RESULT_TIMEOUT;
        }

        // A null or empty answer ends the run as RESULT_NEW without touching the table or the
        // saved version.
        if (refreshList == null || refreshList.size() == 0) {
            return RESULT_NEW;
        }
        
        //分批下载新推荐应用
        mImageLoader.setTaskNum(refreshList.size());

        // The iterator's remove lets repeats be dropped while walking the list.
        Iterator<NewAppModel> iterator = refreshList.iterator();
        while (iterator.hasNext()) {
            NewAppModel appModel = iterator.next();
            int type = getRecType(appModel);
            if (type == TYPE_REPEAT) {
                iterator.remove();
            } else {
                mImageLoader.addTask(appModel, type);
            }
        }
        
        // Polls every 3 seconds until the loader reports completion, so the trim and reread below
        // see its work; an interrupt is only logged and the wait continues.
        while (!mImageLoader.isComplete()) {
        	try {
				Thread.sleep(3000);
				Log.i(TAG, "sleep...");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        deleteExcessApps();
        
        RecAppsManager.getInstance().clearRecAppsList();
        mAppsList = new RecAppDB(mContext, mIconCache).getRecApps();
        // A loader failure gives RESULT_FAILURE, so the reread list is not bound and the version
        // is not saved.
        if(mImageLoader.isFailure()){
            return RESULT_FAILURE;
        } else {
            return RESULT_SUCCESS;
        }
    }
    
    /**
     * No row, or a null cursor, gives TYPE_NEW; a row whose appVersion differs from the model's
     * gives TYPE_NEW_VERSION; an equal version gives TYPE_REPEAT. Only the first matching row is
     * compared.
     */
    public int getRecType(NewAppModel appModel) {

        Cursor c = mContentResolver.query(
                RecAppTableInfos.RecAppColumns.CONTENT_URI,
                null,
                "packageName=?", new String[]{String.valueOf(appModel.packageName)}, null);
        int type = TYPE_NEW;
        if (c != null) {
            if (c.getCount() > 0) {
                int versionIndex = c.getColumnIndexOrThrow("appVersion");
                c.moveToFirst();
                int version = c.getInt(versionIndex);
                if (appModel.version != version) {
                    type = TYPE_NEW_VERSION;
                } else {
                    type = TYPE_REPEAT;
                }
            }
            c.close();
        }
        return type;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
       
        // Only a success saves the version, binds the list and broadcasts the action EclaxyHome
        // declares as ACTION_UPDATE_SERVICE.
        if(result == RESULT_SUCCESS){
        	Log.d(TAG, "latestVersion = " + latestVersion);
            writeCurVersion(latestVersion);
            mLauncher.bindRecApplications((ArrayList<RecAppInfo>) mAppsList);
            
            //向Widget发广播
            mLauncher.sendBroadcast(new Intent("com.android.rui.ruiwidget.UPDATE_SERVICE"));
            Log.d(TAG, " send a broadcast to notify the widget update view. ");
            mLauncher.refreshToast(0);
        } else if(result == RESULT_NEW){
            mLauncher.refreshToast(1);
        } else if(result == RESULT_TIMEOUT){//TIMEOUT
            mLauncher.refreshToast(4);
        }else if(result == RESULT_FAILURE){
            mLauncher.refreshToast(5);
        }
        // Runs for every outcome, so the progress bar from onPreExecute is hidden and refresh is
        // enabled again.
        mLauncher.hideRecPb();
        mLauncher.enableRefreshMenuItem(true);
    }
    /** 保存最新版本号*/
    private void writeCurVersion(String latestVersion) {
        if(mPrefs==null){
            mPrefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        }
        // commit writes synchronously; the next task's constructor reads this as curVersion.
        mPrefs.edit().putString(PREFS_NAME,latestVersion).commit();
        
    }
    /**
     * Keeps at most 16 rows per category. The selection closes a parenthesis and appends a GROUP
     * BY, so each row is a category and its count. For example, 20 rows give count 4, and the four
     * oldest rows are deleted.
     */
    private void deleteExcessApps(){
        Cursor c = mContentResolver.query(RecAppTableInfos.RecAppColumns.CONTENT_URI, 
                new String[]{"category","count(category) as appCount"},
                "category is not null"+") group by ("+"category", null, null);
        if(c!= null){
            while(c.moveToNext()){
                int count = c.getInt(1);
                count = count - 16;
                if(count >0){
                    deleteExcessAppsByCategory(c.getString(0),count);
                }
            }
            c.close();
        }
    }
    /**
     * The LIMIT rides in the sort order, so the query returns the count lowest _id values, each
     * deleted with its own call.
     */
    private void deleteExcessAppsByCategory(String categoryName, int count){
        Cursor c = mContentResolver.query(RecAppTableInfos.RecAppColumns.CONTENT_URI, new String[]{"_id"},
                "category=?", new String[]{String.valueOf(categoryName)}, "_id"+" ASC limit 0,"+count);
        if(c!=null){
            while(c.moveToNext()){
                mContentResolver.delete(RecAppTableInfos.RecAppColumns.CONTENT_URI, "_id"+" =" + c.getInt(0), null);
            }
            c.close();
        }
    }
}
