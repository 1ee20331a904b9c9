/*
 * Exercises the launcher through its UI under Robolectric: the app tabs opening and closing, the
 * sorted and paged All apps list with swipes and launches, dragging an app onto the home screen,
 * and how package broadcasts update All apps and the Recommended rows in the provider. Each test
 * starts through Host.start(), which clears the shared singletons, so recommended lists do not
 * carry over between tests.
 */
package com.android.rui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.rui.launcher.recapp.RecAppTableInfos.RecAppColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Seventeen labels in no order, so the list checks sorting; with the launcher itself that
     * makes eighteen apps, sixteen on page one and two on page two.
     */
    private static final String[] LABELS = { "Quince", "Apple", "Mango", "Kiwi", "Banana", "Lime",
            "Fig", "Date", "Cherry", "Grape", "Lemon", "Melon", "Olive", "Peach", "Pear", "Plum",
            "Nectarine" };

    private static void installFruits() {
        for (String label : LABELS) {
            // Every fruit uses the class name com.example.Main; only the package tells them apart.
            Host.install("com.example." + label.toLowerCase(), "com.example.Main", label);
        }
    }

    private static List<String> page(Launcher launcher, int screen) {
        // The texts of the All apps screen at that index.
        return Host.texts(((AllAppsWorkspace) launcher.findViewById(R.id.all_app_workspace)).getChildAt(screen));
    }

    @Test
    public void startOpensTheAppTabsAndBackClosesThem() throws Exception {
        Launcher launcher = Host.start();
        View tabs = launcher.findViewById(R.id.app_tabs);
        // The tabs stay hidden until the hotseat's All apps button is clicked.
        assertEquals(View.GONE, tabs.getVisibility());

        launcher.findViewById(R.id.hotseat_all_apps).performClick();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.all_apps_view).getVisibility());
        launcher.findViewById(R.id.tab_rec_app).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.rec_apps_view).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.all_apps_view).getVisibility());

        // A full back press, down then up, closes the tabs but leaves the activity running.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, tabs.getVisibility());
        assertTrue(!launcher.isFinishing());
    }

    @Test
    public void allAppsAreSortedPagedAndLaunchable() throws Exception {
        installFruits();
        Launcher launcher = Host.start();
        launcher.findViewById(R.id.hotseat_all_apps).performClick();
        Host.idle();

        // Our own launcher is a launchable app too.
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry", "Date", "Fig", "Grape", "Kiwi",
                "Launcher", "Lemon", "Lime", "Mango", "Melon", "Nectarine", "Olive", "Peach", "Pear"),
                page(launcher, 0));
        // Launcher sorts between Kiwi and Lemon, and the two beyond sixteen, Plum and Quince, move
        // to page two.
        assertEquals(Arrays.asList("Plum", "Quince"), page(launcher, 1));

        AllAppsWorkspace workspace = (AllAppsWorkspace) launcher.findViewById(R.id.all_app_workspace);
        android.widget.LinearLayout indicator = (android.widget.LinearLayout) launcher.findViewById(R.id.indicator);
        // One indicator dot per page, the current one drawn with indicator_big.
        assertEquals(2, indicator.getChildCount());
        assertEquals(R.drawable.indicator_big, shadowOf(((ImageView) indicator.getChildAt(0)).getDrawable()).getCreatedFromResId());

        // A swipe to the left turns to the second page and shows the screen indicator.
        int[] at = new int[2];
        workspace.getLocationInWindow(at);
        // The swipe runs at mid-height: down 300 pixels right of the workspace's left edge, moved
        // to 200, released at 20, a leftward drag of 280 pixels.
        int y = at[1] + workspace.getHeight() / 2;
        View screenIndicator = launcher.findViewById(R.id.screen_indicator);
        Host.touch(launcher, MotionEvent.ACTION_DOWN, at[0] + 300, y);
        Host.touch(launcher, MotionEvent.ACTION_MOVE, at[0] + 200, y);
        // The screen indicator shows only while the finger moves and is gone again after
        // ACTION_UP.
        assertEquals(View.VISIBLE, screenIndicator.getVisibility());
        Host.touch(launcher, MotionEvent.ACTION_UP, at[0] + 20, y);
        assertEquals(1, workspace.getCurrentScreen());
        assertEquals(R.drawable.indicator_big, shadowOf(((ImageView) indicator.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, screenIndicator.getVisibility());

        // Plum is the first icon of the second page.
        View plum = ((android.view.ViewGroup) workspace.getChildAt(1)).getChildAt(0);
        plum.performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.plum", "com.example.Main"), started.getComponent());

        // An app whose activity is gone gives a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), startActivity throws when nothing resolves, so after the
        // removal the click ends in the activity_not_found toast instead of a recorded start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.plum");
        plum.performClick();
        assertEquals(launcher.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragCopiesAnAppToAFreeHomeCell() throws Exception {
        installFruits();
        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        // Touch mode is on before the launcher starts, so the long clicks and drags below run in
        // it.
        Launcher launcher = Host.start();
        CellLayout home = (CellLayout) launcher.findViewById(R.id.workspace);
        int[] at = new int[2];
        home.getLocationInWindow(at);

        // Apple is dragged three times: into the first home cell, onto that occupied cell, and
        // released below the workspace over the Apps button; only the first adds a shortcut, as
        // the child count of 1 afterwards shows.
        for (int attempt = 0; attempt < 3; attempt++) {
            launcher.findViewById(R.id.hotseat_all_apps).performClick();
            Host.idle();
            // A long press beside the icons drags nothing.
            assertTrue(!launcher.findViewById(R.id.all_app_workspace).performLongClick());
            View apple = ((android.view.ViewGroup) ((AllAppsWorkspace) launcher.findViewById(
                    R.id.all_app_workspace)).getChildAt(0)).getChildAt(0);
            // A long click on an icon starts the drag and hides the app tabs.
            assertTrue(apple.performLongClick());
            assertEquals(View.GONE, launcher.findViewById(R.id.app_tabs).getVisibility());
            // First into the first cell, then onto it again, then over the Apps button.
            int y = attempt < 2 ? at[1] + 10 : at[1] + home.getHeight() + 20;
            // Picked up at (100, 100), moved to (50, 50), dropped at x 10, all offset from the
            // workspace's window position.
            Host.swipe(launcher, at[0] + 100, at[1] + 100, at[0] + 50, at[1] + 50, at[0] + 10, y);
        }
        assertEquals(1, home.getChildCount());
        assertEquals("Apple", Host.texts(home).get(0));
        // The drag copies: Apple is still the first All apps entry.
        assertEquals("Apple", page(launcher, 0).get(0));

        home.getChildAt(0).performClick();
        assertEquals(new ComponentName("com.example.apple", "com.example.Main"),
                shadowOf(launcher).getNextStartedActivity().getComponent());
    }

    /**
     * Reads INSTALLED from the first provider row for the package; with no matching row, getInt
     * throws.
     */
    private static int installedState(String packageName) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(RecAppColumns.CONTENT_URI,
                null, "packageName=?", new String[] { packageName }, null);
        c.moveToFirst();
        int state = c.getInt(c.getColumnIndexOrThrow(RecAppColumns.INSTALLED));
        c.close();
        return state;
    }

    @Test
    public void packageChangesUpdateAllAppsAndRecommended() throws Exception {
        Launcher launcher = Host.start();
        // With nothing installed only the launcher itself is listed, and the seeded Chess
        // recommendation shows its status mark.
        assertEquals(Arrays.asList("Launcher"), page(launcher, 0));
        RecAppsWorkspace recommended = (RecAppsWorkspace) launcher.findViewById(R.id.rec_app_workspace);
        View chess = ((android.view.ViewGroup) recommended.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, chess.findViewById(R.id.rec_status_view).getVisibility());

        // The installed package's activity is not the class the recommendation names.
        ComponentName board = Host.install("com.example.chess", "com.example.chess.Board", "Chess");
        // After the added broadcast, Chess joins All apps, its row is INSTALLED in the provider,
        // and a tap starts the Board activity found by the package manager, not the recommended
        // class.
        Host.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", false);
        assertEquals(Arrays.asList("Chess", "Launcher"), page(launcher, 0));
        chess = ((android.view.ViewGroup) recommended.getChildAt(0)).getChildAt(0);
        assertEquals(View.GONE, chess.findViewById(R.id.rec_status_view).getVisibility());
        assertEquals(RecAppInfo.INSTALLED, installedState("com.example.chess"));
        chess.findViewById(R.id.rec_appview).performClick();
        assertEquals(board, shadowOf(launcher).getNextStartedActivity().getComponent());

        // A new label re-sorts All apps.
        Host.install("com.example.chess", "com.example.chess.Board", "Xiangqi");
        // The second install replaces the label; after ACTION_PACKAGE_CHANGED the list sorts
        // Xiangqi after Launcher.
        Host.broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.chess", false);
        assertEquals(Arrays.asList("Launcher", "Xiangqi"), page(launcher, 0));

        // The package manager loses the package before the broadcast is sent; afterwards Chess
        // leaves All apps and its row is UNINSTALLED again.
        shadowOf(launcher.getPackageManager()).removePackage("com.example.chess");
        Host.broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.chess", false);
        assertEquals(Arrays.asList("Launcher"), page(launcher, 0));
        chess = ((android.view.ViewGroup) recommended.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, chess.findViewById(R.id.rec_status_view).getVisibility());
        assertEquals(RecAppInfo.UNINSTALLED, installedState("com.example.chess"));
    }
}
