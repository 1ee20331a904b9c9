/*
 * Adds a title and an icon bitmap to ItemInfo. The base getIcon just returns the stored bitmap;
 * ApplicationInfo overrides it to load through the IconCache on demand.
 */
package com.android.rui.launcher;

import android.graphics.Bitmap;

/**
 * An item with a title and an icon.
 */
public class IconItemInfo extends ItemInfo {
    /**
     * The title of the item.
     */
    CharSequence title;

    /**
     * The icon bitmap, or null until one is set.
     */
    Bitmap iconBitmap;

    IconItemInfo() {
    }

    /**
     * The copy refers to the same title and bitmap objects as the original.
     */
    IconItemInfo(IconItemInfo info) {
        super(info);
        title = info.title;
        iconBitmap = info.iconBitmap;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setIcon(Bitmap icon) {
        iconBitmap = icon;
    }

    public Bitmap getIcon(IconCache iconCache) {
        return iconBitmap;
    }
}
