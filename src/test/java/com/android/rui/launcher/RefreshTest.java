/*
 * Drives the launcher's refresh of recommended apps end to end against a local RecommendServer,
 * then checks the toast, the saved catalogue version and the rows of the recommended-apps
 * provider. Each test first calls serve, which starts the server on a free port and publishes its
 * address in the "rui.server" system property, and only then starts the launcher through Host.
 * stopServer closes whatever server is left after the test. The refresh helper presses the menu
 * item and waits for the progress bar to hide, and savedVersion and count read back what the
 * refresh left behind.
 */
package com.android.rui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;

import com.android.rui.launcher.recapp.RecAppTableInfos.RecAppColumns;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.RecommendServer;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Set by serve and stopped in stopServer; a test that stops it by hand sets it back to null so
     * it is not stopped twice.
     */
    private HttpServer mServer;

    private void serve(File dir) throws Exception {
        // Port 0 lets the system pick a free port, so the port actually bound is read back from
        // the server's address to build the property.
        mServer = RecommendServer.start(0, dir);
        System.setProperty("rui.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** Refreshes from the menu and returns the last toast. */
    private static String refresh(Launcher launcher) throws Exception {
        // Builds the options menu the way the framework would, so the same MenuItem object can be
        // selected and then checked for its enabled state.
        RoboMenu menu = new RoboMenu(launcher);
        launcher.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(android.view.Menu.FIRST);
        assertEquals(launcher.getString(R.string.menu_refesh_recapps), item.getTitle().toString());
        launcher.onOptionsItemSelected(item);
        // The item is disabled as soon as the refresh begins and must be enabled again once the
        // progress bar stops showing; only then is the latest toast the refresh's own result.
        assertTrue(!item.isEnabled());
        View progress = launcher.findViewById(R.id.pb_rec_refresh);
        Host.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(item.isEnabled());
        return ShadowToast.getTextOfLatestToast();
    }

    private static String savedVersion() {
        // Null means no version was ever stored, which the failing-refresh tests use to show that
        // nothing was committed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("local_apps_version",
                Context.MODE_PRIVATE).getString("curVersion", null);
    }

    private static int count(String where, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                RecAppColumns.CONTENT_URI, null, where, args, null);
        // The cursor is closed before returning, so only the row count leaves this method.
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void refreshBringsTheNewAppsAndKeepsSixteenACategory() throws Exception {
        serve(new File("stubs"));
        // A newly created database asks again from the first version.
        RuntimeEnvironment.getApplication().getSharedPreferences("local_apps_version",
                Context.MODE_PRIVATE).edit().putString("curVersion", "3").commit();
        Launcher launcher = Host.start();
        assertEquals(launcher.getString(R.string.toast_refresh_finished), refresh(launcher));
        assertEquals("3", savedVersion());

        // 3 seeded and 14 new games: the oldest, Chess, goes.
        assertEquals(16, count("category=?", "1"));
        assertEquals(0, count("packageName=?", "com.example.chess"));
        // A new version of Weather replaces its row.
        assertEquals(1, count("packageName=? AND appVersion=?", "com.example.weather", "2"));
        // Child 0 of the workspace holds the games category and child 1 the media one; Host.texts
        // gives their labels in order.
        RecAppsWorkspace workspace = (RecAppsWorkspace) launcher.findViewById(R.id.rec_app_workspace);
        List<String> games = Host.texts(workspace.getChildAt(0));
        assertEquals(16, games.size());
        assertTrue(games.contains("Puzzle 14"));
        assertEquals(java.util.Arrays.asList("Music", "Radio", "Video"), Host.texts(workspace.getChildAt(1)));
        // sent ORs in one result per intent, so it ends true if any broadcast carried the
        // UPDATE_SERVICE action, whatever else was sent.
        boolean sent = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "com.android.rui.ruiwidget.UPDATE_SERVICE".equals(intent.getAction());
        }
        assertTrue(sent);

        // A second refresh right away finds the client already at the latest version. It reports
        // "latest" and leaves 16 games, so no row is added twice.
        assertEquals(launcher.getString(R.string.toast_refresh_latest), refresh(launcher));
        assertEquals(16, count("category=?", "1"));
    }

    @Test
    public void aServerThatIsDownTimesOut() throws Exception {
        serve(new File("stubs"));
        // Stopping the server leaves its port in "rui.server" with nothing listening there.
        // mServer is nulled so stopServer skips it.
        mServer.stop(0);
        mServer = null;
        Launcher launcher = Host.start();
        assertEquals(launcher.getString(R.string.toast_refresh_timeout), refresh(launcher));
        assertNull(savedVersion());
    }

    @Test
    public void anIconThatFailsFailsTheRefresh() throws Exception {
        // The temporary directory holds only a one-line catalogue and no icons folder, so the
        // server answers 404 for the icon "missing" that the line names in its iconUrl column.
        File dir = Files.createTempDirectory("catalogue").toFile();
        Files.write(new File(dir, "catalogue.tsv").toPath(),
                "2\tcom.example.lost\tcom.example.lost.Lost\t丢失|Lost\t1\t1\tmissing\t0\n"
                        .getBytes(StandardCharsets.UTF_8));
        serve(dir);
        Launcher launcher = Host.start();
        assertEquals(launcher.getString(R.string.toast_refresh_failure), refresh(launcher));
        // The failed icon load discards the whole refresh: no version is saved and the app's row
        // is never written.
        assertNull(savedVersion());
        assertEquals(0, count("packageName=?", "com.example.lost"));
    }
}
