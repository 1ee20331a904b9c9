/*
 * Reads recommended-app rows through the content provider, builds RecAppInfo objects from them,
 * sorts them and caches them in the shared RecAppsManager singleton. After a fresh read it
 * broadcasts DATA_LOADED. The static update helpers push changed attributes back to the provider,
 * with one update per row on that row's id URI. The constructor must run before getRecApps,
 * because it sets mContext and gives the manager its context and default icons. Once the manager
 * holds any apps, getRecApps returns them without querying the database, so the id filter only
 * matters on the first load.
 */
package com.android.rui.launcher.recapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.android.rui.launcher.IconCache;
import com.android.rui.launcher.RecAppInfo;
import com.android.rui.launcher.RecAppsManager;
import com.android.rui.launcher.Utilities;
import com.android.rui.launcher.recapp.RecAppTableInfos.RecAppColumns;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Registered with the filter from getIntentFilter(); onReceive only logs the request action it
 * matches.
 */
public class RecAppDB extends BroadcastReceiver {
	@SuppressWarnings("unused")
	private static final boolean DEBUG = true;
	private static final String TAG = RecAppDB.class.getSimpleName();

	private static final long INVALID_ID = -1;
	private Context mContext;
	private IconCache mIconCache;
	private RecAppsManager mRecAppsManager;

	/**
	 * One collator for the default locale, taken when the class loads and shared by every
	 * comparator from getAppNameComparator.
	 */
	private static final Collator sCollator = Collator.getInstance();

	private IntentFilter mFilter;

	/**
	 * 属性变化在数据库中的跟新。
	 */
	public static void updateInfoInDatabase(Context context,
			RecAppInfo[] infos, String[] columns, Object[] values) {
		final ContentResolver resolver = context.getContentResolver();
		if (resolver != null) {
			// Each info gets its own ContentValues and its own update call, so every info receives
			// the same column values; values must be at least as long as columns.
			for (RecAppInfo recAppInfo : infos) {
				ContentValues contentValues = new ContentValues();

				for (int i = 0; i < columns.length; i++) {
					String column = columns[i];

					final Object object = values[i];
					updateInfoColumnInDatabase(contentValues, column, object);
				}
				resolver.update(
						RecAppTableInfos.RecAppColumns
								.getContentUri(recAppInfo.getId()),
						contentValues, null, null);
			}
		}
	}

	/**
	 * 推荐列表的一个对象属性变化后，同步到数据库中。
	 */
	public static void updateInfoInDatabase(RecAppInfo recAppInfo,
			Context context, ContentValues contentValues) {
		// An empty ContentValues is rejected by SQLiteDatabase.update, so nothing is sent when
		// there is nothing to change.
		if (context == null || contentValues == null
				|| contentValues.size() == 0) {
			return;
		}

		final ContentResolver resolver = context.getContentResolver();
		if (resolver != null) {
			resolver.update(
					RecAppTableInfos.RecAppColumns.getContentUri(recAppInfo
							.getId()), contentValues, null, null);
		}
	}

	/**
	 * Null values, empty column names and types other than Integer, String and Bitmap are dropped
	 * without notice; for a Bitmap the column argument is ignored and Utilities.writeBitmap picks
	 * the column.
	 */
	private static void updateInfoColumnInDatabase(ContentValues contentValues,
			String column, Object object) {
		if (object == null || column == null || column.length() == 0) {
			return;
		}

		if (object instanceof Integer) {
			contentValues.put(column, (Integer) object);
		} else if (object instanceof String) {
			contentValues.put(column, (String) object);
		} else if (object instanceof Bitmap) {
			Utilities.writeBitmap(contentValues, (Bitmap) object);
		}
	}

	public RecAppDB(Context context, IconCache iconCache) {
		mContext = context;
		mIconCache = iconCache;
		mRecAppsManager = RecAppsManager.getInstance();
		// The manager keeps the application context rather than the context passed in.
		mRecAppsManager.setContext(context.getApplicationContext());
		mRecAppsManager.initDefaultIcons(context);

		mFilter = new IntentFilter();
		mFilter.addAction("com.android.rui.ruiwidget.REQUEST_DATA");
	}

	public IntentFilter getIntentFilter() {
		return mFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		String action = intent.getAction();
		if ("com.android.rui.ruiwidget.REQUEST_DATA".equals(action)) {
			if (DEBUG) {
				Log.d(TAG, "receive broadcast : " + action);
			}
		}
	}

	private static Bitmap getIconFromCursor(Cursor c, int iconIndex) {
		byte[] data = c.getBlob(iconIndex);
		Bitmap icon = null;
		try {
			icon = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			// a missing or undecodable icon leaves the result null
		}
		return icon;
	}

	static List<?> ContentValuesToRecAppInfos(Context context,
			ContentValues[] values) {
		return null;
	}

	/**
	 * Reads the icon blob of the row whose id equals info.getId(); returns null when there is no
	 * context or no cursor.
	 */
	private static Bitmap getInfoIconFromDB(Context context, RecAppInfo info) {
		Bitmap icon = null;
		if (context == null) {
			return icon;
		}

		final ContentResolver resolver = context.getContentResolver();
		if (resolver != null) {
			Cursor c = resolver.query(
					RecAppTableInfos.RecAppColumns.getContentUri(info.getId()),
					null, null, null, null);
			if (c != null) {
				c.moveToFirst();
				final int iconIndex = c.getColumnIndex(RecAppColumns.ICON);
				icon = getIconFromCursor(c, iconIndex);
				c.close();
			}
		}
		return icon;
	}

	/**
	 * Creates nothing; it returns true only if the provider yields a cursor with at least one row.
	 */
	public boolean initialize(Context context) {
		if (context == null) {
			return false;
		}

		final ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(RecAppColumns.CONTENT_URI, null, null,
				null, null);
		boolean notEmpty = ((null != cursor) && (cursor.getCount() != 0));
		if (null != cursor) {
			cursor.close();
		}
		return notEmpty;
	}

	public List<RecAppInfo> getRecApps() {
		return getRecApps(null);
	}

	/**
	 * getRecApps already fills the manager after a fresh read, so addApps here only runs when the
	 * manager is still empty. The result tells whether the manager now holds any app.
	 */
	private boolean loadRecAppsToManager() {
		if (DEBUG) {
			Log.d(TAG, " load rec apps for widget");
		}
		List<RecAppInfo> allRecApps = getRecApps();
		RecAppsManager recAppsManager = RecAppsManager.getInstance();
		if (recAppsManager.getRecAppsSize() == 0) {
			recAppsManager.addApps((ArrayList<RecAppInfo>) allRecApps);
		}
		return !(recAppsManager.getRecAppsSize() == 0);
	}

	/**
	 * Returns the cached recommended apps, or reads the apps with the given
	 * ids (all apps if null) from the database, sorts them and caches them.
	 */
	public List<RecAppInfo> getRecApps(long[] appIds) {
		long st = SystemClock.uptimeMillis();

		List<RecAppInfo> recApps = new ArrayList<RecAppInfo>();
		// Cache hit: the manager's list is returned and appIds is ignored.
		if (mRecAppsManager.getRecAppsSize() != 0) {
			return mRecAppsManager.getAllRecApps();
		}

		Cursor cursor = null;
		final Context context = mContext;
		final ContentResolver resolver = context.getContentResolver();
		Resources res = context.getResources();
		Locale locale = res.getConfiguration().locale;
		boolean isCNLocale = Utilities.isCNLocale(locale);

		cursor = resolver.query(RecAppColumns.CONTENT_URI, null,
				getAppIdFilter(appIds), null, null);
		// A null cursor returns an empty list, with no caching and no broadcast.
		if (cursor == null) {
			return recApps;
		}

		if (DEBUG) {
			Log.d("RecAppDB ",
					" query table took  "
							+ (SystemClock.uptimeMillis() - st) + " ms.");
		}

		try {
			// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
			cursor.moveToFirst();
			// A missing column throws IllegalArgumentException; the finally block still closes the
			// cursor.
			final int idIndex = cursor.getColumnIndexOrThrow(RecAppColumns._ID);
			final int titleIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.TITLE);
			final int packageNameIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.PACKAGE_NAME);
			final int classNameIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.CLASS_NAME);
			final int installedIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.INSTALLED);
			final int categoryIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.CATEGORY);
			final int iconIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.ICON);
			final int iconResourceIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.ICON_RESOURCE);
			final int imageURIIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.IMAGE_URI);
			final int appVersionIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.APP_VERSION);
			final int marketIndex = cursor
					.getColumnIndexOrThrow(RecAppColumns.MARKET);

			while (!cursor.isAfterLast()) {
				final String pkg = cursor.getString(packageNameIndex);
				final String className = cursor.getString(classNameIndex);
				final String title = cursor.getString(titleIndex);
				final String category = cursor.getString(categoryIndex);
				final String appVersion = cursor.getString(appVersionIndex);
				final int marketType = cursor.getInt(marketIndex);

				final int installed = cursor.getInt(installedIndex);

				Bitmap iconFromCursor = getIconFromCursor(cursor, iconIndex);

				// ComponentName throws NullPointerException for a null package or class name, so
				// such a row aborts the whole load.
				ComponentName componentName = new ComponentName(pkg, className);

				RecAppInfo info = new RecAppInfo(componentName, category,
						installed);

				info.setId(cursor.getLong(idIndex));
				info.setTitle(title);
				info.setAppVersion(appVersion);
				info.setMarketType(marketType);
				info.setIcon(iconFromCursor);
				recApps.add(info);

				cursor.moveToNext();
			}

		} finally {
			cursor.close();
		}

		if (DEBUG) {
			Log.d("... RecAppDB ...",
					" read cursors took "
							+ (SystemClock.uptimeMillis() - st) + " ms.");
		}

		long sortTime = SystemClock.uptimeMillis();
		// The order comes from RecAppInfo.DisplaySortComparator, using the locale flag computed
		// above.
		Collections.sort(recApps, new RecAppInfo.DisplaySortComparator(isCNLocale,
				false, "ASC"));

		if(DEBUG) {
			Log.d(TAG, "sort took " + (SystemClock.uptimeMillis() - sortTime)
					+ " ms");
		}

		// Caching and the DATA_LOADED broadcast also happen when no rows were read.
		mRecAppsManager.addApps((ArrayList<RecAppInfo>) recApps);
		context.sendBroadcast(new Intent("com.android.rui.ruiwidget.DATA_LOADED"));

		if(DEBUG) {
			Log.d(TAG, " send broadcast : com.android.rui.ruiwidget.DATA_LOADED");
		}

		return recApps;
	}

	/**
	 * Builds an OR of id equalities. For example, {3, 7} gives "_id=3 or _id=7". A null array
	 * gives a null selection, so every row is queried.
	 */
	private String getAppIdFilter(long[] appIds) {

		if (appIds == null) {
			return null;
		}

		StringBuilder selection = new StringBuilder();
		for (int i = 0; i < appIds.length; i++) {
			if (i > 0) {
				selection.append(" or ");
			}
			selection.append(RecAppColumns._ID);
			selection.append("=");
			selection.append(appIds[i]);
		}
		return selection.toString();
	}

	/**
	 * A non-null locale decides the Chinese flag and the IsCNLocale argument is then ignored.
	 * Titles chosen by getTitleByLocale are compared with the shared collator.
	 */
	public static Comparator<RecAppInfo> getAppNameComparator(Locale locale,
			boolean IsCNLocale) {
		final boolean isCNLocale;

		if(locale == null) {
			isCNLocale = IsCNLocale;
		} else {
			isCNLocale = Utilities.isCNLocale(locale);
		}

		return new Comparator<RecAppInfo>() {
			@Override
			public final int compare(RecAppInfo a, RecAppInfo b) {
				return sCollator.compare(a.getTitleByLocale(isCNLocale),
						b.getTitleByLocale(isCNLocale));
			}
		};
	}

}
