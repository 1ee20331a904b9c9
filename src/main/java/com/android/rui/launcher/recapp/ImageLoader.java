/*
 * Downloads recommended-app icons from the recommendation server on a five-thread pool and inserts
 * one row per app into the recommended-app content provider. A batch runs as setTaskNum, then
 * addTask for each app, then polling isComplete until the pool has drained, then isFailure to
 * judge the batch. Each task fetches the PNG bytes, turns them into a launcher icon, records
 * whether a matching version is installed and writes the app's fields. Network errors are counted
 * in a shared atomic counter, and the app is skipped.
 */
package com.android.rui.launcher.recapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.android.rui.launcher.RecAppInfo;
import com.android.rui.launcher.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	private static final String ICONS_URL = "/rui/icons/";
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Fixed pool of five threads. The first isComplete call shuts it down, after which no new
	 * tasks are accepted.
	 */
	private ExecutorService exec;
	private ContentResolver mContentResolver;
	private Context mContext;

	/**
	 * Number of tasks expected in this batch. It is used only by isFailure, so set it before
	 * asking for failure.
	 */
	private int taskNum;
	/**
	 * Atomic because the pool threads increment it concurrently on network errors.
	 */
	private final AtomicInteger failureNum = new AtomicInteger();

	
	public ImageLoader(Context context) {
		mContext = context;
		mContentResolver = context.getContentResolver();
		exec = Executors.newFixedThreadPool(5);
	}

	public void setTaskNum(int taskNum) {
		this.taskNum = taskNum;
	}

	public boolean isFailure() {
		// Fails when more than three downloads errored, or when failures exceed half the task
		// count. Example: 5 tasks with 3 failures gives 5 < 6, so failure; 10 tasks with 3
		// failures passes, and a fourth failure trips the first test.
		return failureNum.get() > 3 ? true : taskNum < 2 * failureNum.get();
	}

	public boolean isComplete() {
		// Calling this stops intake of new tasks, so it belongs after the last addTask. Tasks
		// already queued still run, and true comes only once all of them have finished.
		if (!exec.isShutdown()) {
			exec.shutdown();
		}
		return exec.isTerminated();
	}

	public void addTask(NewAppModel app, int type) {
		downloadIconAndUpdateDB(app, type);
	}

	/**
	 * Only the download and the database writes run on the pool; the method itself returns at
	 * once. A failed or length-less download inserts nothing.
	 */
	private void downloadIconAndUpdateDB(final NewAppModel app, final int type) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				String url = app.getIconUrl();
				byte[] data = getImageData(url);
				if (data != null) {
					if (DEBUG) {
						Log.e(TAG, " new app packageName: "
								+ app.getPackageName() + " title: " + app.title);
					}
					// delete app if this is a version update
					if (type == RecAppsRefreshTask.TYPE_NEW_VERSION) {
						// Removing every row with this package first keeps the insert below from
						// leaving an older row beside the new one.
						mContentResolver.delete(RecAppTableInfos.RecAppColumns.CONTENT_URI,
								"packageName=?", new String[] { app.packageName });
					}
					ContentValues values = new ContentValues();
					// Sets the installed column before the other fields are added.
					checkBeforeInsert(mContext, app, values);
					values.put("packageName", app.packageName);
					values.put("className", app.className);
					// The downloaded bytes are decoded and reshaped into a launcher icon before
					// being written.
					Utilities.writeBitmap(values, convertData(data, mContext));
					values.put("title", app.title);
					values.put("category", app.category);
					values.put("appVersion", app.version);
					values.put("market", app.marketType);
					mContentResolver.insert(RecAppTableInfos.RecAppColumns.CONTENT_URI, values);
				}
			}
		};
		exec.execute(run);
	}

	private Bitmap convertData(byte[] byteData, Context context) {
		Bitmap bit = BitmapFactory.decodeByteArray(byteData, 0,
				byteData.length);
		Resources res = context.getResources();
		return Utilities.createIconBitmap(new BitmapDrawable(res, bit), context);
	}

	private byte[] getImageData(String imgUrl) {
		URL url = null;
		try {
			// The icon address is the server base, the icons path, the given name and a .png
			// suffix. A malformed result yields null without counting a failure.
			url = new URL(NetDataProvider.getServer() + ICONS_URL + imgUrl + ".png");
		} catch (MalformedURLException e) {
			return null;
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			int length = conn.getContentLength();
			byte[] temData;
			// Without a declared content length (-1), nothing is read and null is returned, also
			// without counting a failure.
			if (length >= 0) {
				temData = new byte[length];
				byte[] readBuffer = new byte[512];
				int readLen = 0;
				int destPos = 0;
				// Reads at most 512 bytes at a time and never past the declared length; for 1300
				// bytes that is 512, 512, then 276. If the stream ends early, the array is still
				// returned with its tail left zero.
				while (destPos < length
						&& (readLen = is.read(readBuffer, 0,
								Math.min(readBuffer.length, length - destPos))) > 0) {
					System.arraycopy(readBuffer, 0, temData, destPos, readLen);
					destPos += readLen;
				}
				is.close();
				return temData;
			}
		} catch (SocketTimeoutException e) {
			failureNum.incrementAndGet();
			Log.i("**************loader image**************", e.getLocalizedMessage());
			e.printStackTrace();
		} catch (SocketException e) {
			failureNum.incrementAndGet();
			Log.i("**************loader image**************", e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			failureNum.incrementAndGet();
			e.printStackTrace();
			Log.e(TAG, "in getImage data method IOException URL: " + imgUrl);
		} finally {
			// Disconnecting in finally releases the connection on every path, including the early
			// return with data.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * The row is marked installed only when the package exists and its versionCode equals the
	 * recommended version. A missing package, a different version or any error marks it
	 * uninstalled.
	 */
	private void checkBeforeInsert(Context mContext, NewAppModel app,
			ContentValues values) {
		// check installed apps
		PackageManager pm = mContext.getPackageManager();

		try {
			PackageInfo pInfo = pm.getPackageInfo(app.getPackageName(), 0);
			values.put("installed", RecAppInfo.INSTALLED);

			if (pInfo.versionCode == app.version) {
				values.put("installed", RecAppInfo.INSTALLED);
			} else {
				values.put("installed", RecAppInfo.UNINSTALLED);
			}
		} catch (Exception e) {
			values.put("installed", RecAppInfo.UNINSTALLED);
		}
	}
}
