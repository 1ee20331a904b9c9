/*
 * Exercises the home-screen widget whose provider is EclaxyHome and whose views UpdateService
 * builds, under Robolectric's shadow AppWidgetManager. A widget change leads to a started-service
 * intent. update takes that intent, runs it through one ServiceController kept across calls, waits
 * until the manager holds a new view and checks which category is highlighted. tap clicks a view
 * in that widget and returns the activity it started, so each slot's target can be compared. The
 * second test checks that onDisabled stops the service only when no widget remains.
 */
package com.android.rui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.android.rui.launcher.widget.EclaxyHome;
import com.android.rui.launcher.widget.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Index i of BACKGROUNDS and IMAGES is category or slot i + 1, the 1-based numbering that
     * update and the tests use.
     */
    private static final int[] BACKGROUNDS = { R.id.widget_category_background_1,
            R.id.widget_category_background_2, R.id.widget_category_background_3,
            R.id.widget_category_background_4 };
    private static final int[] IMAGES = { R.id.widget_recom_image_1, R.id.widget_recom_image_2,
            R.id.widget_recom_image_3, R.id.widget_recom_image_4 };

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    /**
     * Created on the first update and reused after it, so later starts reach the same service
     * instance and create runs once per test.
     */
    private ServiceController<UpdateService> mService;

    /**
     * Runs the service for the start it was asked for, until it rebuilds the widget; returns the
     * new view, which shows the category.
     */
    private View update(int id, int category) throws Exception {
        // The old view is kept so that the wait can tell, by identity, when the service has pushed
        // a new one. This only works with setAlwaysRecreateViewsDuringUpdate(true); without it,
        // updates are applied to the existing view.
        View old = mWidgets.getViewFor(id);
        Host.idle();
        // The start requested on the widget side is taken from the recorded started services and
        // delivered by hand, with flags 0 and start id 1.
        Intent start = shadowOf(mApp).getNextStartedService();
        mService = mService == null ? Robolectric.buildService(UpdateService.class, start).create()
                : mService.withIntent(start);
        mService.startCommand(0, 1);
        Host.waitFor(() -> mWidgets.getViewFor(id) != old);
        View widget = mWidgets.getViewFor(id);
        assertNotSame(old, widget);
        // Exactly one background shows. For category 3, only i = 2 is VISIBLE and the other three
        // must be INVISIBLE. Every slot must have a drawable, even an empty one.
        for (int i = 0; i < 4; i++) {
            assertEquals(i == category - 1 ? View.VISIBLE : View.INVISIBLE,
                    widget.findViewById(BACKGROUNDS[i]).getVisibility());
            assertNotNull(((ImageView) widget.findViewById(IMAGES[i])).getDrawable());
        }
        return widget;
    }

    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        Host.idle();
        // Null when the click started no activity.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetShowsACategoryAndItsSlotsOpenWhatTheyShow() throws Exception {
        Host.install("com.example.notes", "com.example.notes.Notes", "Notes");
        Host.reset();
        // Without this the view object would stay the same across updates, and the wait in update
        // would never end.
        mWidgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = mWidgets.createWidget(EclaxyHome.class, R.layout.eclaxy_widget_layout);
        View widget = update(id, 1);
        // The widget lists the four categories in this order, matching the 1-based numbers behind
        // BACKGROUNDS.
        assertEquals(Arrays.asList("Games", "Media", "Necessary", "Tools"), Host.texts(widget));

        // Necessary holds Notes, installed, and Weather, not installed; slots 3 and 4 are empty.
        widget.findViewById(R.id.widget_category_text_3).performClick();
        widget = update(id, 3);
        // Slot 1 holds an installed app, so tapping it starts that app's activity.
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Notes"),
                tap(widget, IMAGES[0]).getComponent());
        // Slot 2's app is not installed, so tapping it opens a market search for its package name.
        Intent market = tap(widget, IMAGES[1]);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://search?q=pname:com.example.weather"), market.getData());

        // An empty slot and the background both send ACTION_OPEN_RECOM_VIEW. A Launcher started
        // with that intent shows its tabs and the recommended-apps view.
        Intent open = tap(widget, IMAGES[2]);
        assertEquals(EclaxyHome.ACTION_OPEN_RECOM_VIEW, open.getAction());
        assertEquals(EclaxyHome.ACTION_OPEN_RECOM_VIEW, tap(widget, R.id.widget_background_image).getAction());
        Launcher launcher = Robolectric.buildActivity(Launcher.class, open).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.app_tabs).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.rec_apps_view).getVisibility());

        // A refresh's broadcast rebuilds the widget.
        mApp.sendBroadcast(new Intent(EclaxyHome.ACTION_UPDATE_SERVICE));
        // Category 3 is still highlighted after this rebuild, so the chosen category survives a
        // refresh broadcast.
        update(id, 3);

        // Installing Weather gives its slot the reflection of the installed app's icon.
        ComponentName weather = Host.install("com.example.weather", "com.example.weather.Weather", "Weather");
        // A solid colour is given as the icon, so a pixel at (1, 1) matching it shows the slot now
        // draws the installed app's icon.
        shadowOf(mApp.getPackageManager()).addActivityIcon(weather, new ColorDrawable(0xff00c853));
        Host.broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.weather", false);
        widget = update(id, 3);
        Bitmap icon = ((BitmapDrawable) ((ImageView) widget.findViewById(IMAGES[1])).getDrawable()).getBitmap();
        assertEquals(0xff00c853, icon.getPixel(1, 1));
        // With Weather installed, the same slot now starts its activity instead of the market.
        assertEquals(weather, tap(widget, IMAGES[1]).getComponent());
    }

    @Test
    public void theServiceStopsWhenTheLastWidgetGoes() throws Exception {
        Host.reset();
        // No widget exists yet, so disabling the provider stops UpdateService.
        new EclaxyHome().onDisabled(mApp);
        // getNextStoppedService removes what it returns, so the later null means the second
        // onDisabled caused no new stop.
        assertEquals(new ComponentName(mApp, UpdateService.class), shadowOf(mApp).getNextStoppedService().getComponent());

        // While a widget stays, the service goes on.
        mWidgets.createWidget(EclaxyHome.class, R.layout.eclaxy_widget_layout);
        new EclaxyHome().onDisabled(mApp);
        assertNull(shadowOf(mApp).getNextStoppedService());
    }
}
