/*
 * Runs the whole launcher once, against a local recommendation server started from the stubs
 * directory, with eighteen apps installed. It walks through the home screen, every All apps page,
 * a drag onto the home screen, the Recommended tab before and after a package install, a menu
 * refresh and the home widget. Each step saves a PNG of the drawn view under target/screens and
 * prints the texts it shows. The run is read from this output and these images, since it makes no
 * assertions and fails only on an exception.
 */
package com.android.rui.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.android.rui.launcher.widget.EclaxyHome;
import com.android.rui.launcher.widget.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the launcher in its host, as the README says: a phone with a few apps installed and the
 * recommendation server's stand-in on this machine. It shows the home screen, All apps, a drag to
 * the home screen, the Recommended tab before and after an install and a refresh from the menu,
 * and the widget, saving each under target/screens and printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    /**
     * Each label becomes package com.example.<label in lower case> with activity
     * <package>.<label>; Notes gives com.example.notes/com.example.notes.Notes.
     */
    private static final String[] APPS = { "Notes", "Calculator", "Camera", "Clock", "Contacts",
            "Phone", "Messages", "Browser", "Gallery", "Maps", "Mail", "Settings", "Calendar",
            "Files", "Recorder", "Compass", "Translate", "Alarm" };

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port, which reaches the launcher through the
        // rui.server system property; the property is set before the launcher is built.
        System.setProperty("rui.server", "http://127.0.0.1:"
                + stubs.RecommendServer.start(0, new File("stubs")).getAddress().getPort());
        for (String label : APPS) {
            String pkg = "com.example." + label.toLowerCase();
            Host.install(pkg, pkg + "." + label, label);
        }

        ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        // Touch mode is on before the activity is built; setup() runs create, start, resume and
        // the first layout.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        View root = launcher.getWindow().getDecorView();
        Host.idle();
        save(root, "home");
        System.out.println("Home screen: " + Host.texts(launcher.findViewById(R.id.drag_layer)));

        launcher.findViewById(R.id.hotseat_all_apps).performClick();
        Host.idle();
        AllAppsWorkspace allApps = (AllAppsWorkspace) launcher.findViewById(R.id.all_app_workspace);
        // One PNG per All apps page, numbered from 1.
        for (int page = 0; page < allApps.getChildCount(); page++) {
            allApps.setCurrentScreen(page);
            Host.idle();
            save(root, "all_apps_" + (page + 1));
            System.out.println("All apps page " + (page + 1) + ": " + Host.texts(allApps.getChildAt(page)));
        }

        // A long press on the first app drags a copy of it onto the home screen.
        allApps.setCurrentScreen(0);
        ((ViewGroup) allApps.getChildAt(0)).getChildAt(0).performLongClick();
        // The long click on the first icon of page one starts a drag; the swipe then moves it,
        // with offsets from the workspace's window position, and drops it at (130, 130) inside the
        // workspace.
        int[] home = new int[2];
        launcher.findViewById(R.id.workspace).getLocationInWindow(home);
        Host.swipe(launcher, home[0] + 100, home[1] + 100, home[0] + 150, home[1] + 150, home[0] + 130, home[1] + 130);
        save(root, "home_with_shortcut");
        System.out.println("Home screen after the drag: " + Host.texts(launcher.findViewById(R.id.workspace)));

        showRecommended(launcher, root, "recommended");
        // Its launchable activity is not the class that the recommendation names.
        System.out.println("Chess is installed, with the activity com.example.chess.Board:");
        // install() sends no broadcast, so ACTION_PACKAGE_ADDED is sent by hand for the running
        // launcher.
        Host.install("com.example.chess", "com.example.chess.Board", "Chess");
        Host.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", false);
        // All apps is opened again so its first page prints with Chess in it.
        launcher.findViewById(R.id.hotseat_all_apps).performClick();
        System.out.println("All apps page 1: " + Host.texts(allApps.getChildAt(0)));
        showRecommended(launcher, root, "recommended_chess");
        ((ViewGroup) ((ViewGroup) launcher.findViewById(R.id.rec_app_workspace)).getChildAt(0)).getChildAt(0)
                .findViewById(R.id.rec_appview).performClick();
        // The first entry of the first category is tapped; the printed component shows whether the
        // installed activity Board or the recommended class was started.
        System.out.println("A tap on Chess starts " + shadowOf(launcher).getNextStartedActivity().getComponent());
        System.out.println("Refresh from the menu:");
        // Menu.REFRESH is the id this class assumes for the refresh item; waitFor drains the
        // looper until the progress bar pb_rec_refresh stops being visible or 60 seconds pass,
        // then the latest toast is printed.
        shadowOf(launcher).clickMenuItem(Menu.REFRESH);
        Host.waitFor(() -> launcher.findViewById(R.id.pb_rec_refresh).getVisibility() != View.VISIBLE);
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        showRecommended(launcher, root, "recommended_refreshed");

        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EclaxyHome.class,
                R.layout.eclaxy_widget_layout);
        // The service intent started when the widget was created is taken from the shadow
        // application, and UpdateService is created and given one start command with it by hand.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // The wait ends once the first recommended image has a drawable, or after 60 seconds.
        Host.waitFor(() -> ((android.widget.ImageView) widget.findViewById(R.id.widget_recom_image_1)).getDrawable() != null);
        // The widget view is not attached to a window, so it is measured and laid out at 320 by
        // 160 before drawing; without this its size is 0 and save() fails.
        widget.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 320, 160);
        save(widget, "widget");
        System.out.println("Widget: " + Host.texts(widget));
        // Tearing the activity down runs its pause, stop and destroy callbacks.
        controller.pause().stop().destroy();
    }

    /**
     * Switches to the Recommended tab and, for each category page, saves a screenshot and prints
     * the category name with each entry's title, marking entries whose status view is visible.
     */
    private static void showRecommended(Launcher launcher, View root, String name) throws IOException {
        launcher.findViewById(R.id.tab_rec_app).performClick();
        Host.idle();
        RecAppsWorkspace recApps = (RecAppsWorkspace) launcher.findViewById(R.id.rec_app_workspace);
        for (int page = 0; page < recApps.getChildCount(); page++) {
            recApps.setCurrentScreen(page);
            Host.idle();
            save(root, name + "_" + (page + 1));
            StringBuilder apps = new StringBuilder();
            ViewGroup screen = (ViewGroup) recApps.getChildAt(page);
            for (int i = 0; i < screen.getChildCount(); i++) {
                View app = screen.getChildAt(i);
                // get(0) takes the first text under the entry's rec_appview, so an entry with no
                // visible text view throws here.
                apps.append(i == 0 ? "" : ", ").append(Host.texts(app.findViewById(R.id.rec_appview)).get(0))
                        .append(app.findViewById(R.id.rec_status_view).getVisibility() == View.VISIBLE ? " (not installed)" : "");
            }
            System.out.println("Recommended " + Host.texts(launcher.findViewById(R.id.category_name)) + ": " + apps);
        }
    }

    private static void save(View view, String name) throws IOException {
        // The view must be laid out already: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs() does nothing once the folder exists, and a file of the same name is
        // overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The Launcher's menu item ids. */
    private static final class Menu {
        /**
         * android.view.Menu.FIRST is the lowest id for an app's own menu items.
         */
        static final int REFRESH = android.view.Menu.FIRST;
    }
}
