/*
 * Turns a content URI and an optional selection into the table, where clause and arguments that a
 * provider needs for SQL.
 */
package com.android.rui.launcher;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Holds the SQL arguments that the launcher's providers take from their URIs.
 */
public class LauncherProvider {

    /**
     * The table is the URI's first path segment. A second segment is a row id: it becomes the
     * where clause, and a where clause of the caller's beside it is refused.
     */
    public static class SqlArguments {
        public final String table;
        public final String where;
        public final String[] args;

        public SqlArguments(Uri url, String where, String[] args) {
            if (url.getPathSegments().size() == 1) {
                this.table = url.getPathSegments().get(0);
                this.where = where;
                this.args = args;
            } else if (url.getPathSegments().size() != 2) {
                throw new IllegalArgumentException("Invalid URI: " + url);
            } else if (!TextUtils.isEmpty(where)) {
                throw new UnsupportedOperationException("WHERE clause not supported: " + url);
            } else {
                this.table = url.getPathSegments().get(0);
                this.where = "_id=?";
                // parseId reads the last segment as a long: /favorites/12 gives where "_id=?" with
                // argument "12". A non-numeric segment throws NumberFormatException.
                this.args = new String[] { String.valueOf(ContentUris.parseId(url)) };
            }
        }

        /**
         * Accepts only a table URI and leaves where and args null.
         */
        public SqlArguments(Uri url) {
            if (url.getPathSegments().size() == 1) {
                table = url.getPathSegments().get(0);
                where = null;
                args = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + url);
            }
        }
    }
}
