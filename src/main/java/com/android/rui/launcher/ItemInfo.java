/*
 * Holds the fields shared by every launcher item (database id, type and cell span) and writes them
 * into ContentValues for storage. A helper stores a bitmap as PNG bytes.
 */
package com.android.rui.launcher;

import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Represents an item in the launcher.
 */
class ItemInfo {
    /**
     * Marks an item that has no database id yet.
     */
    static final int NO_ID = -1;

    /**
     * The id in the settings database for this item.
     */
    long id = NO_ID;

    /**
     * The type of this item.
     */
    int itemType;

    /**
     * Indicates the X and Y span in cells.
     */
    int spanX = 1;
    /**
     * Items default to one cell by one cell.
     */
    int spanY = 1;

    ItemInfo() {
    }

    ItemInfo(ItemInfo info) {
        id = info.id;
        itemType = info.itemType;
        spanX = info.spanX;
        spanY = info.spanY;
    }

    /**
     * Write the fields of this item to the DB.
     */
    void onAddToDatabase(ContentValues values) {
        // Only type and span are written; the id is not part of these values.
        values.put("itemType", itemType);
        values.put("spanX", spanX);
        values.put("spanY", spanY);
    }

    /**
     * Writes the bitmap as PNG bytes into the given column; a null bitmap writes nothing.
     */
    static void writeBitmap(ContentValues values, String column, Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(column, out.toByteArray());
        }
    }
}
