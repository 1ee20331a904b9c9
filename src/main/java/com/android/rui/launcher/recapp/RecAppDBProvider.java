/*
 * Serves one SQLite database through the ContentProvider interface. Each entry point turns the URI
 * and the selection into a table and a where clause with LauncherProvider.SqlArguments, then runs
 * the operation on the writable database. The first time the database is opened, DatabaseHelper
 * creates the recappinfos table and fills it from an XML resource of recommend elements. Each
 * element's attributes become a row, completed with an installed flag, an icon and a title: these
 * come from the PackageManager when the app is present, otherwise from a bundled icon resource.
 * RecAppDB reads these rows through the URIs in RecAppTableInfos.
 */
package com.android.rui.launcher.recapp;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.android.internal.util.XmlUtils;
import com.android.rui.launcher.LauncherProvider;
import com.android.rui.launcher.R;
import com.android.rui.launcher.RecAppInfo;
import com.android.rui.launcher.Utilities;
import com.android.rui.launcher.recapp.RecAppTableInfos.RecAppColumns;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RecAppDBProvider extends ContentProvider {
	private static final String TAG = RecAppDBProvider.class.getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * Created in onCreate; the database file is only opened at the first getWritableDatabase call,
	 * and that call triggers DatabaseHelper.onCreate when the database does not exist yet.
	 */
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		if (DEBUG) {
			Log.v(TAG, "... onCreate() ...");
		}
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final LauncherProvider.SqlArguments args = new LauncherProvider.SqlArguments(uri, selection,
				selectionArgs);
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(args.table);

		// Queries also use the writable database, so the first query can be the call that creates
		// and seeds the table.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final Cursor result = qb.query(db, projection, args.where, args.args,
				null, null, sortOrder);

		// The cursor is registered for change notifications on the requested URI.
		result.setNotificationUri(getContext().getContentResolver(), uri);
		return result;
	}

	@Override
	public String getType(Uri uri) {
		final LauncherProvider.SqlArguments args = new LauncherProvider.SqlArguments(uri, null, null);
		// An empty where gives the directory type, for example
		// "vnd.android.cursor.dir/recappinfos"; any where clause gives the item type for the same
		// table.
		return TextUtils.isEmpty(args.where) ? "vnd.android.cursor.dir/"
				+ args.table : "vnd.android.cursor.item/" + args.table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final LauncherProvider.SqlArguments args = new LauncherProvider.SqlArguments(uri);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		final long rowId = db.insert(args.table, null, values);

		// SQLiteDatabase.insert returns -1 on failure, so any non-positive id is reported as null.
		// Otherwise the new id is appended to the incoming URI.
		return rowId <= 0 ? null : ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final LauncherProvider.SqlArguments args = new LauncherProvider.SqlArguments(uri, selection, selectionArgs);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		return db.delete(args.table, args.where, args.args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final LauncherProvider.SqlArguments args = new LauncherProvider.SqlArguments(uri, selection,
				selectionArgs);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		return db.update(args.table, values, args.where, args.args);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final LauncherProvider.SqlArguments args = new LauncherProvider.SqlArguments(uri);
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// All or nothing: if any insert fails, the method returns 0 before
		// setTransactionSuccessful, so endTransaction rolls back every row of the batch. On
		// success it returns values.length.
		try {
			db.beginTransaction();
			if (!doBulkInsert(db, args.table, values)) {
				return 0;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return values.length;
	}

	/**
	 * Stops at the first failed insert and returns false. Committing or rolling back is left to
	 * the caller's transaction.
	 */
	private boolean doBulkInsert(SQLiteDatabase db, String table,
			ContentValues[] values) {
		int numValues = values.length;

		for (int i = 0; i < numValues; i++) {
			ContentValues contentValues = values[i];
			if (db.insert(table, null, contentValues) < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Walks values from last to first. For example, column "_id" with {"3","7"} gives "_id=7 OR
	 * _id=3". Values are appended unquoted, so each must already be a valid SQL literal; an empty
	 * array gives "".
	 */
	static String buildOrWhereString(String column, String[] values) {
		StringBuilder selectWhere = new StringBuilder();
		for (int i = values.length - 1; i >= 0; i--) {
			selectWhere.append(column).append("=").append(values[i]);
			if (i > 0) {
				selectWhere.append(" OR ");
			}
		}
		return selectWhere.toString();
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		private final Context mContext;

		DatabaseHelper(Context context) {
			// The version comes from RecAppTableInfos. A change of version calls onUpgrade, which
			// is empty.
			super(context,
					RecAppTableInfos.DATABASE_NAME, null,
					RecAppTableInfos.DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (DEBUG) {
				Log.d(TAG,
						"create the table recappinfos and load the infos from xml file");
			}
			long startTime = System.currentTimeMillis();

			// The column names match the RecAppColumns constants that RecAppDB and the loaders
			// use.
			db.execSQL("CREATE TABLE recappinfos (" + "_id INTEGER PRIMARY KEY,"
					+ "title TEXT," + "packageName TEXT,"
					+ "className TEXT," + "appVersion TEXT,"
					+ "installed INTEGER," + "category TEXT,"
					+ "icon BLOB,"
					+ "market INTEGER,"
					+ "iconResource TEXT," + "imageURI TEXT,"
					+ "locale TEXT,"
					+ "path TEXT"
					+ ");");

			// curVersion is written as "1" only when the key is already present in the
			// preferences.
			SharedPreferences curVersionSP = mContext.getSharedPreferences(
					"local_apps_version", Context.MODE_PRIVATE);
			SharedPreferences.Editor spE = curVersionSP.edit();
			if (curVersionSP.contains("curVersion")) {
				spE.putString("curVersion", "1");
				spE.commit();
			}

			long notifyTime = System.currentTimeMillis();
			if (DEBUG) {
				Log.w(TAG, " create table took " + (notifyTime - startTime)
						+ " ms.");
			}

			// Seeding uses the database being created. SQLiteOpenHelper runs onCreate inside a
			// transaction, so an exception thrown here leaves no table behind.
			loadRecApps(db);
		}

		/**
		 * For example, table "recappinfos" and column "packageName" give "CREATE INDEX
		 * idx_recappinfos_packageName ON recappinfos(packageName);".
		 */
		private void createIndexFor(SQLiteDatabase db, String table, String col) {
			String sql = "CREATE INDEX idx_" + table + "_" + col + " ON "
					+ table + "(" + col + ");";
			db.execSQL(sql);
		}

		/**
		 * Empty: when the version changes, the existing schema and rows stay as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		/**
		 * Returns true only if a query through the content resolver returns rows; any exception
		 * from the query counts as no rows.
		 */
		private boolean convertDatabase(SQLiteDatabase db) {
			if (DEBUG) {
				Log.d(TAG, "converting database from an older format, but not onUpgrade");
			}

			Uri uri = RecAppColumns.CONTENT_URI;
			final ContentResolver resolver = mContext.getContentResolver();
			Cursor cursor = null;
			try {
				cursor = resolver.query(uri, null, null, null, null);
			} catch (Exception e) {
				cursor = null;
			}

			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				return true;
			} else {
				if (cursor != null) {
					cursor.close();
				}
				return false;
			}
		}

		/**
		 * Reads c with moveToNext from its current position, so it must start before the first row
		 * for the array, sized by getCount, to be filled. Icon and market are not copied. It
		 * returns the number of rows inserted, or 0 at the first failed insert; in that case the
		 * transaction is never marked successful, so it is rolled back.
		 */
		private int copyFromCursor(SQLiteDatabase db, Cursor c) {
			final int idIndex = c.getColumnIndexOrThrow(RecAppColumns._ID);
			final int titleIndex = c.getColumnIndexOrThrow(RecAppColumns.TITLE);
			final int pckIndex = c
					.getColumnIndexOrThrow(RecAppColumns.PACKAGE_NAME);
			final int classIndex = c
					.getColumnIndexOrThrow(RecAppColumns.CLASS_NAME);
			final int versionIndex = c
					.getColumnIndexOrThrow(RecAppColumns.APP_VERSION);
			final int installedIndex = c
					.getColumnIndexOrThrow(RecAppColumns.INSTALLED);
			final int categoryIndex = c
					.getColumnIndexOrThrow(RecAppColumns.CATEGORY);
			final int iconResourceIndex = c
					.getColumnIndexOrThrow(RecAppColumns.ICON_RESOURCE);
			final int imageURIIndex = c
					.getColumnIndexOrThrow(RecAppColumns.IMAGE_URI);
			final int localeIndex = c.getColumnIndexOrThrow(RecAppColumns.LOCALE);
			final int pathIndex = c.getColumnIndex(RecAppColumns.PATH);

			ContentValues[] rows = new ContentValues[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				ContentValues values = new ContentValues(c.getColumnCount());

				values.put(RecAppColumns._ID, c.getLong(idIndex));
				values.put(RecAppColumns.TITLE, c.getString(titleIndex));
				values.put(RecAppColumns.PACKAGE_NAME, c.getString(pckIndex));
				values.put(RecAppColumns.CLASS_NAME, c.getString(classIndex));
				values.put(RecAppColumns.INSTALLED, c.getInt(installedIndex));
				values.put(RecAppColumns.CATEGORY, c.getString(categoryIndex));
				values.put(RecAppColumns.ICON_RESOURCE,
						c.getString(iconResourceIndex));
				values.put(RecAppColumns.IMAGE_URI, c.getString(imageURIIndex));
				values.put(RecAppColumns.LOCALE, c.getString(localeIndex));
				values.put(RecAppColumns.PATH, c.getString(pathIndex));
				rows[i++] = values;
			}

			db.beginTransaction();
			int total = 0;
			try {
				int numValues = rows.length;
				for (i = 0; i < numValues; i++) {
					long rowId = db.insert(
							RecAppTableInfos.RECAPPINFOS_TABLE_NAME,
							null, rows[i]);
					if (rowId < 0) {
						return 0;
					}
					total++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return total;
		}

		private static final String TAG_RECAPPS = "recommends";
		private static final String TAG_RECOMMEND = "recommend";

		/**
		 * Parses the XML resource into ContentValues, one per element that addRecommendAppInfo
		 * accepts. It then inserts them all at once and returns how many were accepted.
		 */
		private int loadRecApps(SQLiteDatabase db) {
			if (DEBUG) {
				Log.v(TAG, "--- load rec apps from xml file ---");
			}
			final PackageManager packageManager = mContext.getPackageManager();

			int n = 0;
			Resources res = mContext.getResources();
			Locale locale = res.getConfiguration().locale;
			boolean isCNLocale = Utilities.isCNLocale(locale);

			List<ContentValues> recAppInfoList = new ArrayList<ContentValues>();
			XmlResourceParser parser = null;
			try {
				parser = mContext.getResources().getXml(
						R.xml.giayee_recommend);
				AttributeSet attrs = Xml.asAttributeSet(parser);
				XmlUtils.beginDocument(parser, TAG_RECAPPS);

				final long startTime = SystemClock.uptimeMillis();

				final int depth = parser.getDepth();

				int type;
				// The loop ends at the end tag that brings the depth back to the root element's
				// level, or at the end of the document. Start tags at any deeper level are all
				// handled.
				while (((type = parser.next()) != XmlPullParser.END_TAG ||
						parser.getDepth() > depth)
						&& type != XmlPullParser.END_DOCUMENT) {

					if (type != XmlPullParser.START_TAG) {
						continue;
					}

					boolean added = false;
					final String name = parser.getName();

					// The attributes come from the parser's current element. The array is recycled
					// at the end of each pass.
					TypedArray a = mContext.obtainStyledAttributes(attrs,
							R.styleable.Recommend);

					ContentValues recommendInfo = new ContentValues();

					String title = a.getString(R.styleable.Recommend_recAppTitle);
					recommendInfo.put(RecAppColumns.TITLE, title);

					String packageName = a.getString(R.styleable.Recommend_recPackageName);

					recommendInfo.put(RecAppColumns.PACKAGE_NAME, packageName);

					String className = a.getString(R.styleable.Recommend_recClassName);
					recommendInfo.put(RecAppColumns.CLASS_NAME, className);

					String category = a.getString(R.styleable.Recommend_recCategory);
					recommendInfo.put(RecAppColumns.CATEGORY, category);

					String version = a.getString(R.styleable.Recommend_recVersion);

					recommendInfo.put(RecAppColumns.APP_VERSION, version);
					int iconResId = a.getResourceId(R.styleable.Recommend_recIcon, 0);
					recommendInfo.put(RecAppColumns.ICON_RESOURCE, iconResId);

					// market is read as a resource id, with 1 when the attribute is absent;
					// recIcon falls back to 0.
					int market = a.getResourceId(R.styleable.Recommend_market, 1);

					recommendInfo.put(RecAppColumns.MARKET, market);

					// Only recommend elements can be added; any other element is read and then
					// discarded.
					if (TAG_RECOMMEND.equals(name)) {
						added = addRecommendAppInfo(db, recommendInfo, a,
								packageManager, isCNLocale);
					}

					if (added) {
						recAppInfoList.add(recommendInfo);
						n++;
					}

					a.recycle();
				}

				if (DEBUG) {
					long endTime = SystemClock.uptimeMillis();
					Log.w(TAG,
							" read xml file took " + (endTime - startTime)
									+ " ims.");
				}
			} catch (XmlPullParserException e) {
				Log.w("", "Got exception parsing recommends.", e);
			} catch (IOException e) {
				Log.w("", "Got exception parsing recommends.", e);
			} finally {
				if (parser != null) {
					parser.close();
				}
			}

			long insertStartTime = SystemClock.uptimeMillis();

			// This runs inside onCreate's transaction. A failure is only logged, and rows inserted
			// before the failure stay in the table.
			boolean bulkInsertSucceeded = doBulkInsert(
					db,
					RecAppTableInfos.RECAPPINFOS_TABLE_NAME,
					recAppInfoList.toArray(new ContentValues[0]));

			long insertEndTime = SystemClock.uptimeMillis();
			if (DEBUG) {
				Log.w(TAG, " bulk insert '" + recAppInfoList.size()
						+ "' infos into database" + " took "
						+ (insertEndTime - insertStartTime) + " ms.");
			}

			if (!bulkInsertSucceeded)
				Log.e("RecAppDBProvider.loadRecApps",
						"Failed to bulk insert ContentValues into database.");
			else {
				Log.d("RecAppDBProvider.loadRecApps", " bulk insert " + n
						+ " infos into the database!");
			}
			// n counts the accepted elements, not the rows actually inserted.
			return n;
		}

		/**
		 * Returns false only when the package or class name is missing; in every other case it
		 * fills INSTALLED, the icon and TITLE, then returns true.
		 */
		private boolean addRecommendAppInfo(SQLiteDatabase db,
				ContentValues recommendInfo, TypedArray a,
				final PackageManager packageManager, boolean isCNLocale) {
			final Context context = mContext;

			final String packageName;
			final String className;
			String title;

			packageName = a.getString(R.styleable.Recommend_recPackageName);
			className = a.getString(R.styleable.Recommend_recClassName);
			title = a.getString(R.styleable.Recommend_recAppTitle);

			if (packageName == null || className == null) {
				return false;
			}

			ComponentName cn = new ComponentName(packageName, className);
			try {
				// Throws NameNotFoundException when the activity is not installed, which selects
				// the uninstalled branch.
				ActivityInfo info = packageManager.getActivityInfo(cn, 0);
				String cnTitle = info.loadLabel(packageManager).toString();
				if (cnTitle == null) {
					cnTitle = info.name;
				}

				// Replace the part of the "chinese|english" title matching the
				// current locale with the installed app's label.
				if (!title.toLowerCase().contains(cnTitle.toLowerCase())) {
					// The title must be non-null and contain "|". For example, title "A|B" with
					// label "C" gives "C|B" in a Chinese locale and "A|C" otherwise. The title is
					// left alone when it already contains the label, compared case-insensitively.
					int idx = title.indexOf("|");
					String zhStr = title.substring(0, idx).trim();
					String enStr = title.substring(idx).replace("|", "").trim();
					if (isCNLocale) {
						zhStr = cnTitle;
					} else {
						enStr = cnTitle;
					}

					title = zhStr + "|" + enStr;
				}
				recommendInfo.put(RecAppColumns.INSTALLED, RecAppInfo.INSTALLED);
				Drawable appIconDrawable = info.loadIcon(packageManager);

				// The installed app's own icon goes through Utilities.createIconBitmap and is
				// stored with writeBitmap.
				Bitmap icon = Utilities.createIconBitmap(appIconDrawable, context);
				Utilities.writeBitmap(recommendInfo, icon);
			} catch (PackageManager.NameNotFoundException e) {
				// write not installed infos
				recommendInfo.put(RecAppColumns.INSTALLED, RecAppInfo.UNINSTALLED);

				// Uses the icon resource id stored by loadRecApps. An element without recIcon has
				// id 0 here, and openRawResource then throws Resources.NotFoundException.
				int iconResId = recommendInfo
						.getAsInteger(RecAppColumns.ICON_RESOURCE);
				Resources resources = context.getResources();
				InputStream iconStream = resources.openRawResource(iconResId);
				 BitmapDrawable defaultRecommIcon = 
						 new BitmapDrawable(resources,
							BitmapFactory.decodeStream(iconStream)
						);
				try {
					iconStream.close();
				} catch (IOException ignored) {
				}
				Bitmap createdIcon = Utilities.createIconBitmap(defaultRecommIcon, context);
				Utilities.writeBitmap(recommendInfo, createdIcon);
			}

			// The trimmed title replaces the raw TITLE that loadRecApps stored.
			recommendInfo.put(RecAppColumns.TITLE, title.trim());

			return true;
		}

	}

}
