/*
 * Checks three item types without starting the launcher: a FolderInfo falls back to a default icon
 * sized like the system's app icon until one is set, a LiveFolderInfo writes its uri, display
 * mode, item type and, only when present, base intent into ContentValues, and the search widget's
 * layout inflates to a view with the widget_search id.
 */
package com.android.rui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoTest {
    @Test
    public void itemInfosGiveTheirIconValuesAndLayout() {
        // A folder shows the default folder icon, at the system's icon size, until it has one.
        IconCache iconCache = new IconCache((LauncherApplication) RuntimeEnvironment.getApplication());
        FolderInfo folder = new FolderInfo();
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(
                android.R.dimen.app_icon_size), folder.getIcon(iconCache).getWidth());
        // A 1x1 bitmap differs from the default size, and assertSame proves the very instance set
        // is returned.
        Bitmap own = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        folder.setIcon(own);
        assertSame(own, folder.getIcon(iconCache));

        LiveFolderInfo live = new LiveFolderInfo();
        live.uri = Uri.parse("content://com.example.live/items");
        live.displayMode = 2;
        ContentValues values = new ContentValues();
        // The same ContentValues is filled twice, so the intent key is shown to appear only once
        // baseIntent is set.
        live.onAddToDatabase(values);
        assertEquals("content://com.example.live/items", values.getAsString("uri"));
        assertEquals(Integer.valueOf(2), values.getAsInteger("displayMode"));
        assertEquals(Integer.valueOf(3), values.getAsInteger("itemType"));
        assertFalse(values.containsKey("intent"));
        live.baseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));
        live.onAddToDatabase(values);
        // The intent is stored as its toUri(0) string.
        assertEquals(live.baseIntent.toUri(0), values.getAsString("intent"));

        View search = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(
                Widget.makeSearch().layoutResource, null);
        assertEquals(R.id.widget_search, search.getId());
    }
}
