/*
 * Static helpers: draw a drawable into a bitmap of the icon size, write a bitmap into the icon
 * column, and check the locale and the platform level.
 */
package com.android.rui.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.Locale;

/**
 * Various utilities shared amongst the launcher's classes.
 */
public class Utilities {
    /**
     * Returns a bitmap of the system's icon size with the drawable drawn into it.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        // The system's application icon size, in pixels for this screen.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the square without keeping its aspect, and these
        // bounds remain set on it afterwards.
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap into the "icon" column.
     */
    public static void writeBitmap(ContentValues values, Bitmap bitmap) {
        // A null bitmap writes nothing, as in ItemInfo.writeBitmap.
        ItemInfo.writeBitmap(values, "icon", bitmap);
    }

    /**
     * True for the simplified Chinese locale (zh_CN).
     */
    public static boolean isCNLocale(Locale locale) {
        // Both language and country must match, so zh_TW and a plain zh locale give false.
        return Locale.CHINA.equals(locale);
    }

    /**
     * True on platforms older than Froyo (API 8).
     */
    public static boolean isUnderFroyo() {
        return Build.VERSION.SDK_INT < 8;
    }
}
