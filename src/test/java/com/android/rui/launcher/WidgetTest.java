package com.android.rui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final int[] BACKGROUNDS = { R.id.widget_category_background_1,
            R.id.widget_category_background_2, R.id.widget_category_background_3,
            R.id.widget_category_background_4 };
    private static final int[] IMAGES = { R.id.widget_recom_image_1, R.id.widget_recom_image_2,
            R.id.widget_recom_image_3, R.id.widget_recom_image_4 };

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<UpdateService> mService;

    /** Runs the service for the start it was asked for, until the widget shows the category. */
    private void update(View widget, int category) throws Exception {
        Host.idle();
        Intent start = shadowOf(mApp).getNextStartedService();
        mService = mService == null ? Robolectric.buildService(UpdateService.class, start).create()
                : mService.withIntent(start);
        mService.startCommand(0, 1);
        Host.waitFor(() -> widget.findViewById(BACKGROUNDS[category - 1]).getVisibility() == View.VISIBLE
                && ((ImageView) widget.findViewById(IMAGES[3])).getDrawable() != null);
        for (int i = 0; i < 4; i++) {
            assertEquals(i == category - 1 ? View.VISIBLE : View.INVISIBLE,
                    widget.findViewById(BACKGROUNDS[i]).getVisibility());
            assertNotNull(((ImageView) widget.findViewById(IMAGES[i])).getDrawable());
        }
    }

    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        Host.idle();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void widgetShowsACategoryAndItsSlotsOpenWhatTheyShow() throws Exception {
        Host.install("com.example.notes", "com.example.notes.Notes", "Notes");
        Host.reset();
        int id = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(EclaxyHome.class,
                R.layout.eclaxy_widget_layout);
        View widget = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id);
        update(widget, 1);
        assertEquals(Arrays.asList("Games", "Media", "Necessary", "Tools"), Host.texts(widget));

        // Necessary holds Notes, installed, and Weather, not installed; slots 3 and 4 are empty.
        widget.findViewById(R.id.widget_category_text_3).performClick();
        update(widget, 3);
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Notes"),
                tap(widget, IMAGES[0]).getComponent());
        Intent market = tap(widget, IMAGES[1]);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://search?q=pname:com.example.weather"), market.getData());

        Intent open = tap(widget, IMAGES[2]);
        assertEquals(EclaxyHome.ACTION_OPEN_RECOM_VIEW, open.getAction());
        assertEquals(EclaxyHome.ACTION_OPEN_RECOM_VIEW, tap(widget, R.id.widget_background_image).getAction());
        Launcher launcher = Robolectric.buildActivity(Launcher.class, open).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.app_tabs).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.rec_apps_view).getVisibility());

        // A refresh's broadcast rebuilds the widget.
        mApp.sendBroadcast(new Intent(EclaxyHome.ACTION_UPDATE_SERVICE));
        update(widget, 3);
    }

    @Test
    public void theServiceStopsWhenTheLastWidgetGoes() throws Exception {
        Host.reset();
        new EclaxyHome().onDisabled(mApp);
        assertEquals(new ComponentName(mApp, UpdateService.class), shadowOf(mApp).getNextStoppedService().getComponent());

        // While a widget stays, the service goes on.
        shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(EclaxyHome.class,
                R.layout.eclaxy_widget_layout);
        new EclaxyHome().onDisabled(mApp);
        assertNull(shadowOf(mApp).getNextStoppedService());
    }
}
