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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoTest {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void folderShowsTheDefaultFolderIconUntilItHasOne() {
        IconCache iconCache = new IconCache((LauncherApplication) RuntimeEnvironment.getApplication());
        FolderInfo folder = new FolderInfo();
        Bitmap icon = folder.getIcon(iconCache);
        int size = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(
                android.R.dimen.app_icon_size);
        assertEquals(size, icon.getWidth());
        // The placeholder folder icon is amber.
        assertEquals(0xffffb300, icon.getPixel(size / 2, size / 2));

        Bitmap own = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        folder.setIcon(own);
        assertSame(own, folder.getIcon(iconCache));
    }

    @Test
    public void liveFolderWritesItsUriIntentAndMode() {
        LiveFolderInfo folder = new LiveFolderInfo();
        folder.uri = Uri.parse("content://com.example.live/items");
        folder.displayMode = 2;
        ContentValues values = new ContentValues();
        folder.onAddToDatabase(values);
        assertEquals("content://com.example.live/items", values.getAsString("uri"));
        assertEquals(Integer.valueOf(2), values.getAsInteger("displayMode"));
        assertEquals(Integer.valueOf(3), values.getAsInteger("itemType"));
        assertEquals(Integer.valueOf(1), values.getAsInteger("spanX"));
        assertFalse(values.containsKey("intent"));

        folder.baseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));
        folder.onAddToDatabase(values);
        assertEquals(folder.baseIntent.toUri(0), values.getAsString("intent"));
    }

    @Test
    public void searchWidgetIsFourByOneAndInflates() {
        Widget widget = Widget.makeSearch();
        assertEquals(1001, widget.itemType);
        assertEquals(4, widget.spanX);
        assertEquals(1, widget.spanY);
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(widget.layoutResource, null);
        assertEquals(R.id.widget_search, view.getId());
    }
}
