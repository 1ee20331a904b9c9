package com.android.rui.launcher.recapp;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema constants shared by RecAppDB and RecAppDBProvider. Column values must match the CREATE
 * TABLE statement in DatabaseHelper.onCreate.
 */
public class RecAppTableInfos {

	public static final String DATABASE_NAME = "recapps.db";
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which is empty, so schema changes have
	 * to be handled there.
	 */
	public static final int DATABASE_VERSION = 1;
	/** RecApp infos table name */
	public static final String RECAPPINFOS_TABLE_NAME = "recappinfos";
	
	/**
	 * The content resolver routes these URIs by authority, so this must match the provider's
	 * registration.
	 */
	public static final String AUTHORITY = "com.android.rui.launcher.recappsdb";

	public static final class RecAppColumns implements BaseColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + RECAPPINFOS_TABLE_NAME);

		public static Uri getContentUri(long id) {
			return Uri
					.parse("content://" + AUTHORITY + "/"+ RECAPPINFOS_TABLE_NAME + "/" + id);
		}

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of rows.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.androidbook.book";

		/**
		 * The MIME type of a single row.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.androidbook.book";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		/**
		 * 推荐信息的标题
		 * <p>
		 * Type: TEXT
		 * </P>
		 */
		public static final String TITLE = "title";

		public static final String PACKAGE_NAME = "packageName";
		public static final String CLASS_NAME = "className";

		public static final String APP_VERSION = "appVersion";
		/**
		 * If the App is installed or not.
		 */
		public static final String INSTALLED = "installed";
		public static final String CATEGORY = "category";
		/**
		 * The icon bitmap of the 应用
		 * <p>
		 * Type: BLOB
		 * </p>
		 */
		public static final String ICON = "icon";
		public static final String ICON_RESOURCE = "iconResource";
		/**
		 * The URI of an image.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String IMAGE_URI = "imageURI";

		/**
		 * The locale of the data.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String LOCALE = "locale";

		public static final String PATH = "path";

		public static final String MARKET = "market";
	}
}
