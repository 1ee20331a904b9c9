package com.android.rui.launcher;

import android.graphics.Bitmap;

/**
 * Represents a folder containing shortcuts or apps.
 */
class FolderInfo extends IconItemInfo {
    /**
     * Whether this folder has been opened.
     */
    boolean opened;

    @Override
    public Bitmap getIcon(IconCache iconCache) {
        // With no stored bitmap, a new icon is built from the default folder drawable on every
        // call, and nothing is cached.
        if (iconBitmap == null) {
            return Utilities.createIconBitmap(
                    iconCache.getContext().getResources().getDrawable(R.drawable.ic_launcher_folder),
                    iconCache.getContext());
        } else {
            return super.getIcon(iconCache);
        }
    }
}
