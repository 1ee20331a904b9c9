package com.android.rui.launcher;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

/**
 * Represents a live folder.
 */
class LiveFolderInfo extends FolderInfo {
    /**
     * The uri used to find the content of the live folder.
     */
    Uri uri;

    /**
     * The base intent (optional).
     */
    Intent baseIntent;

    /**
     * The live folder display mode.
     */
    int displayMode;

    LiveFolderInfo() {
        // Live folder item type
        itemType = 3;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);

        // uri must be set before saving; calling toString on a null uri throws.
        values.put("uri", uri.toString());

        // The base intent is optional, so the intent column is written only when one is present.
        if (baseIntent != null) {
            values.put("intent", baseIntent.toUri(0));
        }

        values.put("displayMode", displayMode);
    }
}
