/*
 * Covers the Recommended feature: the categories seeded into the provider and shown as pages,
 * launching an entry or sending it to the market, the RecAppColumns provider's two URI forms and
 * their errors, RecAppDB's update helpers, RecAppInfo's title splitting and sorting,
 * RecAppsManager's random picks with its index lock, and WidgetUtil's distinct random indexes.
 * Several tests read or write the provider without starting the launcher and find nine seeded rows
 * already there; the counts in providerCallsOnBothUriForms rest on that number.
 */
package com.android.rui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.android.rui.launcher.recapp.RecAppDB;
import com.android.rui.launcher.recapp.RecAppTableInfos.RecAppColumns;
import com.android.rui.launcher.widget.WidgetUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecommendedTest {
    private static final ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns the column of the first row matching the selection, or null when none matches; the
     * cursor is closed either way.
     */
    private static String column(Uri uri, String column, String where, String... args) {
        Cursor c = resolver().query(uri, null, where, args, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void freshStartSeedsAndShowsTheCategories() throws Exception {
        // Notes is installed before the start, so its seeded entry shows as installed.
        Host.install("com.example.notes", "com.example.notes.Notes", "Notes");
        Launcher launcher = Host.start();
        launcher.findViewById(R.id.tab_rec_app).performClick();
        Host.idle();
        RecAppsWorkspace workspace = (RecAppsWorkspace) launcher.findViewById(R.id.rec_app_workspace);
        // Four categories give four pages and four indicator dots.
        assertEquals(4, workspace.getChildCount());
        assertEquals(4, ((ViewGroup) launcher.findViewById(R.id.rec_category_indicator)).getChildCount());
        String[] names = { "Games", "Media", "Necessary", "Tools" };
        List<List<String>> screens = Arrays.asList(Arrays.asList("Chess", "Snake", "Sudoku"),
                Arrays.asList("Music", "Video"), Arrays.asList("Notes", "Weather"),
                Arrays.asList("Calculator", "Torch"));
        for (int i = 0; i < 4; i++) {
            workspace.setCurrentScreen(i);
            // category_name follows the current screen, so setting the screen changes the header.
            assertEquals(names[i], Host.texts(launcher.findViewById(R.id.category_name)).get(0));
            assertEquals(screens.get(i), Host.texts(workspace.getChildAt(i)));
        }

        // An installed entry has no status mark and launches.
        View notes = ((ViewGroup) workspace.getChildAt(2)).getChildAt(0);
        assertEquals(View.GONE, notes.findViewById(R.id.rec_status_view).getVisibility());
        notes.findViewById(R.id.rec_appview).performClick();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Notes"),
                shadowOf(launcher).getNextStartedActivity().getComponent());

        // One that is not installed asks the market, or tells that there is none.
        View chess = ((ViewGroup) workspace.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, chess.findViewById(R.id.rec_status_view).getVisibility());
        // A tap on an entry that is not installed opens a VIEW intent on the market search URI for
        // its package.
        chess.findViewById(R.id.rec_appview).performClick();
        Intent market = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://search?q=pname:com.example.chess"), market.getData());
        // With activity checking on, nothing handles the market intent, so the no_market toast is
        // shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chess.findViewById(R.id.rec_appview).performClick();
        assertEquals(launcher.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());

        // RecAppDB answers the widget's data requests while the launcher runs.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
                new Intent("com.android.rui.ruiwidget.REQUEST_DATA")));
    }

    @Test
    public void aFullCategoryShowsItsFirstSixteen() throws Exception {
        // The seeded Chess row is copied and inserted 14 times under new package names, giving
        // Games 3 + 14 = 17 entries, of which the first page shows 16.
        Cursor chess = resolver().query(RecAppColumns.CONTENT_URI, null, "packageName=?",
                new String[] { "com.example.chess" }, null);
        chess.moveToFirst();
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(chess, values);
        chess.close();
        // The _ID is dropped so each insert gets a new row id.
        values.remove(RecAppColumns._ID);
        for (int i = 0; i < 14; i++) {
            values.put(RecAppColumns.PACKAGE_NAME, "com.example.game" + i);
            resolver().insert(RecAppColumns.CONTENT_URI, values);
        }
        RecAppsWorkspace workspace = (RecAppsWorkspace) Host.start().findViewById(R.id.rec_app_workspace);
        assertEquals(16, ((ViewGroup) workspace.getChildAt(0)).getChildCount());
    }

    @Test
    public void seedingAnInstalledAppTakesItsLabelAndIcon() {
        // The install alone, with no launcher started, updates the seeded Chess row: the part
        // before the bar stays, the installed label follows it, and INSTALLED becomes 1, while
        // Snake stays at -1.
        Host.install("com.example.chess", "com.example.chess.Chess", "Chess Master");
        assertEquals("象棋|Chess Master", column(RecAppColumns.CONTENT_URI, RecAppColumns.TITLE,
                "packageName=?", "com.example.chess"));
        assertEquals("1", column(RecAppColumns.CONTENT_URI, RecAppColumns.INSTALLED,
                "packageName=?", "com.example.chess"));
        assertEquals("-1", column(RecAppColumns.CONTENT_URI, RecAppColumns.INSTALLED,
                "packageName=?", "com.example.snake"));
    }

    @Test
    public void providerCallsOnBothUriForms() {
        // The category goes in as the string 2; these values are reused for the updates and the
        // bulk insert below.
        ContentValues values = new ContentValues();
        values.put(RecAppColumns.TITLE, "测试|Test");
        values.put(RecAppColumns.PACKAGE_NAME, "com.example.test");
        values.put(RecAppColumns.CATEGORY, "2");
        Uri row = resolver().insert(RecAppColumns.CONTENT_URI, values);
        // The table URI has the dir MIME type, and the row URI returned by insert has the item
        // type.
        assertEquals("vnd.android.cursor.dir/recappinfos", resolver().getType(RecAppColumns.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/recappinfos", resolver().getType(row));
        assertEquals("com.example.test", column(row, RecAppColumns.PACKAGE_NAME, null));

        values.put(RecAppColumns.TITLE, "测试|Tested");
        // An update through the row URI, and one through the table URI with a where clause, each
        // change exactly one row.
        assertEquals(1, resolver().update(row, values, null, null));
        assertEquals("测试|Tested", column(row, RecAppColumns.TITLE, null));
        assertEquals(1, resolver().update(RecAppColumns.CONTENT_URI, values, "packageName=?",
                new String[] { "com.example.test" }));

        ContentValues[] bulk = { new ContentValues(values), new ContentValues(values) };
        // A cursor still open across a bulk insert can be read after it.
        Cursor open = resolver().query(RecAppColumns.CONTENT_URI, null, null, null, null);
        assertEquals(2, resolver().bulkInsert(RecAppColumns.CONTENT_URI, bulk));
        // The count is taken after the bulk insert and gives 12: nine seeded rows, the row
        // inserted above and the two bulk rows.
        assertEquals(12, open.getCount());
        open.close();
        // The delete by package removes those three rows, so deleting the row URI afterwards finds
        // nothing and nine rows remain.
        assertEquals(3, resolver().delete(RecAppColumns.CONTENT_URI, "packageName=?",
                new String[] { "com.example.test" }));
        assertEquals(0, resolver().delete(row, null, null));
        Cursor all = resolver().query(RecAppColumns.CONTENT_URI, null, null, null, null);
        assertEquals(9, all.getCount());
        all.close();

        // A row URI takes no where clause of its own, and a longer path is no table.
        try {
            // A row URI with a selection of its own throws UnsupportedOperationException; a path
            // past the row id, or an insert into a row URI, throws IllegalArgumentException.
            resolver().update(row, values, "title=?", new String[] { "x" });
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver().query(Uri.withAppendedPath(row, "more"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver().insert(row, values);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void updateInfoInDatabaseWritesTheRowsOfTheInfos() {
        // The RecAppDB made with a null second argument is used only to read the seeded rows.
        List<RecAppInfo> apps = new RecAppDB(RuntimeEnvironment.getApplication(), null).getRecApps();
        RecAppInfo first = apps.get(0);
        // Columns and values pair by index, written to the row found by the info's id: INSTALLED
        // becomes 1 and APP_VERSION 7; the third pair, with an empty column name, is passed but
        // not checked.
        RecAppDB.updateInfoInDatabase(RuntimeEnvironment.getApplication(), new RecAppInfo[] { first },
                new String[] { RecAppColumns.INSTALLED, RecAppColumns.APP_VERSION, "" },
                new Object[] { 1, "7", "ignored" });
        Uri row = RecAppColumns.getContentUri(first.getId());
        assertEquals("1", column(row, RecAppColumns.INSTALLED, null));
        assertEquals("7", column(row, RecAppColumns.APP_VERSION, null));

        ContentValues values = new ContentValues();
        values.put(RecAppColumns.CATEGORY, "4");
        // This overload writes the given ContentValues to the info's row.
        RecAppDB.updateInfoInDatabase(first, RuntimeEnvironment.getApplication(), values);
        assertEquals("4", column(row, RecAppColumns.CATEGORY, null));
    }

    @Test
    public void recAppInfoTitlesAndSorts() {
        RecAppInfo app = new RecAppInfo();
        // The title splits at the first bar: the part before it is the Chinese title, all after
        // it, bars included, the English one.
        app.setTitle("甲|A|B");
        assertEquals("甲", app.getSimpleChineseTitle());
        assertEquals("A|B", app.getEnTitle());
        // An empty part after the bar gives an empty English title, and getTitleByLocale(false)
        // returns the Chinese part.
        app.setTitle("乙|");
        assertEquals("", app.getEnTitle());
        assertEquals("乙", app.getTitleByLocale(false));
        // A title without a bar becomes the Chinese part, and getTitle joins the two parts with a
        // bar.
        app.setTitle("X");
        assertEquals("X|", app.getTitle().toString());
        // A setter ignores the other language's title.
        app.setEnTitle("x");
        assertEquals("", app.getEnTitle());

        // An entry made from its names has empty titles until one is set, and stores both names.
        RecAppInfo named = new RecAppInfo("p.n", "N");
        assertEquals("", named.getTitleByLocale(true));
        named.setEnTitle("Named");
        assertEquals("Named", named.getEnTitle());
        // toString shows title=null though getTitleByLocale gave an empty string, and the category
        // is null since this constructor sets none.
        assertEquals("RecApp(title=null package=p.n category=null)", named.toString());
        ContentValues row = new ContentValues();
        named.onAddToDatabase(row);
        // onAddToDatabase stores the two names under PACKAGE_NAME and CLASS_NAME.
        assertEquals("p.n", row.getAsString(RecAppColumns.PACKAGE_NAME));
        assertEquals("N", row.getAsString(RecAppColumns.CLASS_NAME));

        RecAppInfo a = new RecAppInfo(new ComponentName("p.a", "A"), "1", RecAppInfo.UNINSTALLED);
        a.setTitle("乙|Beta");
        RecAppInfo b = new RecAppInfo(new ComponentName("p.b", "B"), "1", RecAppInfo.INSTALLED);
        b.setTitle("甲|Alpha");
        List<RecAppInfo> list = new ArrayList<RecAppInfo>(Arrays.asList(a, b));
        // With ASC, b (installed, titled Alpha) sorts before a; with a null order the result is
        // reversed.
        Collections.sort(list, new RecAppInfo.DisplaySortComparator(false, false, "ASC"));
        assertEquals(Arrays.asList(b, a), list);
        Collections.sort(list, new RecAppInfo.DisplaySortComparator(false, false, null));
        assertEquals(Arrays.asList(a, b), list);
        // The name comparator with null and false also puts b first.
        Collections.sort(list, RecAppDB.getAppNameComparator(null, false));
        assertEquals(Arrays.asList(b, a), list);
    }

    @Test
    public void managerPicksRandomAppsOfACategory() {
        // The manager is a process-wide singleton, so it is cleared at the start and end of the
        // test.
        RecAppsManager manager = RecAppsManager.getInstance();
        manager.clearRecAppsList();
        for (int i = 0; i < 6; i++) {
            // p0 to p4 go into category 1 and p5 into category 2; a second p0 is not added, so the
            // size stays 6.
            manager.addApp(new RecAppInfo(new ComponentName("p" + i, "C"), i < 5 ? "1" : "2", 0));
        }
        manager.addApp(new RecAppInfo(new ComponentName("p0", "C"), "1", 0));
        assertEquals(6, manager.getRecAppsSize());

        manager.mIndexLock = false;
        // Four distinct picks out of the five apps of category 1.
        List<RecAppInfo> picks = manager.getRecAppInfosByCategory("1", 4);
        assertEquals(4, new HashSet<RecAppInfo>(picks).size());
        for (RecAppInfo pick : picks) {
            assertEquals("1", pick.getCategory());
        }
        // While locked, the last picks come again, once.
        manager.mIndexLock = true;
        // While locked, the same category returns the previous picks, and the call clears the
        // lock.
        assertEquals(picks, manager.getRecAppInfosByCategory("1", 4));
        assertTrue(!manager.mIndexLock);
        // While locked, another category gets picks of its own.
        manager.getRecAppInfosByCategory("1", 4);
        manager.mIndexLock = true;
        assertEquals(1, manager.getRecAppInfosByCategory("2", 4).size());
        assertEquals(5, manager.getRecAppInfosByCategory("1", -1).size());
        manager.clearRecAppsList();
    }

    @Test
    public void widgetUtilPicksDistinctIndexesInRange() {
        // getRandomInt(5, 4) gives four distinct indexes in [0, 5); asking for as many as the
        // range holds, (4, 4), gives null.
        Integer[] ints = WidgetUtil.getRandomInt(5, 4);
        assertEquals(4, new HashSet<Integer>(Arrays.asList(ints)).size());
        for (Integer i : ints) {
            assertTrue(i >= 0 && i < 5);
        }
        assertNull(WidgetUtil.getRandomInt(4, 4));
    }
}
