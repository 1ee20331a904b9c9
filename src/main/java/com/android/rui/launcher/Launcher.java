/*
 * Home screen activity. It builds the IconCache, LauncherModel and DragController, fills the All
 * apps grid from the model and the Recommended grid from RecAppDB, and keeps the model and
 * RecAppDB registered as receivers until onDestroy. Taps on shortcuts launch their ApplicationInfo
 * intent, while taps on the tabs or the hotseat button switch the app tabs. Every touch goes first
 * to the DragController. Package changes come back from LauncherModel through the bindApps
 * methods, which update both grids. The refresh menu item starts a RecAppsRefreshTask that reports
 * through the progress bar, menu and toast methods.
 */
package com.android.rui.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.rui.launcher.recapp.RecAppDB;
import com.android.rui.launcher.recapp.RecAppsRefreshTask;
import com.android.rui.launcher.widget.EclaxyHome;

import java.util.ArrayList;

/**
 * The home screen, with a button that opens the app tabs: All apps and Recommended.
 */
public class Launcher extends Activity implements View.OnClickListener {
    private static final int MENU_REFRESH = Menu.FIRST;

    /**
     * The toasts of the refresh, by code: 0 finished, 1 latest, 2 loading, 3 network, 4 timeout,
     * 5 failure.
     */
    private static final int[] REFRESH_TOASTS = { R.string.toast_refresh_finished,
            R.string.toast_refresh_latest, R.string.toast_refresh_load,
            R.string.toast_refresh_network, R.string.toast_refresh_timeout,
            R.string.toast_refresh_failure };

    private IconCache mIconCache;
    private LauncherModel mModel;
    private DragController mDragController;
    private RecAppDB mRecAppDB;

    /**
     * The home screen grid; it is also the DragController's drop target.
     */
    private CellLayout mWorkspace;
    private View mAppTabs;
    private TextView mAllAppsTab;
    private TextView mRecAppsTab;
    private AllApps2D mAllAppsGrid;
    private RecApps2D mRecAppsGrid;
    private ProgressBar mRecPb;
    /**
     * Null until the options menu is created, which is why enableRefreshMenuItem checks it.
     */
    private MenuItem mRefreshMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIconCache = new IconCache((LauncherApplication) getApplication());
        mModel = new LauncherModel(mIconCache);
        mDragController = new DragController(this);
        // The layout must be inflated before setupViews looks up its views.
        setContentView(R.layout.launcher);
        setupViews();

        // initialize stores this activity in the model. It must run before the model is
        // registered, because onReceive calls back into the activity.
        mAllAppsGrid.setApps(mModel.initialize(this));
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, and a filter without this scheme would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mModel, filter);

        mRecAppDB = new RecAppDB(this, mIconCache);
        // RecAppDB supplies its own filter.
        registerReceiver(mRecAppDB, mRecAppDB.getIntentFilter());
        bindRecApplications((ArrayList<RecAppInfo>) mRecAppDB.getRecApps());
        // The launch intent is handled like later ones, so a start with ACTION_OPEN_RECOM_VIEW
        // opens the Recommended tab.
        onNewIntent(getIntent());
    }

    private void setupViews() {
        mWorkspace = (CellLayout) findViewById(R.id.workspace);
        // The drag layer hosts the floating picture, and the workspace receives drops.
        mDragController.setDragLayer((ViewGroup) findViewById(R.id.drag_layer), mWorkspace);
        mAppTabs = findViewById(R.id.app_tabs);
        mAllAppsTab = (TextView) findViewById(R.id.tab_all_app);
        mRecAppsTab = (TextView) findViewById(R.id.tab_rec_app);
        mRecPb = (ProgressBar) findViewById(R.id.pb_rec_refresh);
        findViewById(R.id.hotseat_all_apps).setOnClickListener(this);
        mAllAppsTab.setOnClickListener(this);
        mRecAppsTab.setOnClickListener(this);

        mAllAppsGrid = (AllApps2D) findViewById(R.id.all_apps_view);
        mAllAppsGrid.setLauncher(this);
        mAllAppsGrid.setDragController(mDragController);
        mRecAppsGrid = (RecApps2D) findViewById(R.id.rec_apps_view);
        mRecAppsGrid.setLauncher(this);
        mRecAppsGrid.setDragController(mDragController);
        // The locale is read once, when the views are set up.
        mRecAppsGrid.setLocale(Utilities.isCNLocale(getResources().getConfiguration().locale));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any other action leaves the tabs as they are.
        if (EclaxyHome.ACTION_OPEN_RECOM_VIEW.equals(intent.getAction())) {
            showAppTab(mRecAppsTab);
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered before the activity is torn down.
        unregisterReceiver(mModel);
        unregisterReceiver(mRecAppDB);
        super.onDestroy();
    }

    IconCache getIconCache() {
        return mIconCache;
    }

    public void onClick(View v) {
        // Shortcuts carry their ApplicationInfo as the tag (see createShortcut); any other click
        // comes from a tab or the hotseat button.
        if (v.getTag() instanceof ApplicationInfo) {
            ApplicationInfo info = (ApplicationInfo) v.getTag();
            startActivitySafely(info.intent, info);
        } else {
            // The hotseat button and the All apps tab both open All apps.
            showAppTab(v == mRecAppsTab ? mRecAppsTab : mAllAppsTab);
        }
    }

    /**
     * Opens the app tabs on the given tab and gives its grid the focus.
     */
    private void showAppTab(TextView tab) {
        boolean recommended = tab == mRecAppsTab;
        mAppTabs.setVisibility(View.VISIBLE);
        // The selected tab gets tab_bg_click and the other tab gets tab_bg; only the matching grid
        // stays visible, and it takes the focus.
        mAllAppsTab.setBackgroundResource(recommended ? R.drawable.tab_bg : R.drawable.tab_bg_click);
        mRecAppsTab.setBackgroundResource(recommended ? R.drawable.tab_bg_click : R.drawable.tab_bg);
        mAllAppsGrid.setVisibility(recommended ? View.GONE : View.VISIBLE);
        mRecAppsGrid.setVisibility(recommended ? View.VISIBLE : View.GONE);
        (recommended ? mRecAppsGrid : mAllAppsGrid).requestFocus();
    }

    void closeAppTabs(boolean animated) {
        // Hides the tab bar and both grids together.
        mAppTabs.setVisibility(View.GONE);
    }

    /**
     * BACK closes the app tabs; the home screen itself stays.
     */
    @Override
    public void onBackPressed() {
        // Not calling super keeps the activity from finishing on BACK.
        closeAppTabs(true);
    }

    void startActivitySafely(Intent intent, Object tag) {
        // A missing activity shows a toast instead of throwing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the home-screen shortcut of an application: its icon above its label, launching it on
     * a tap.
     */
    View createShortcut(ApplicationInfo info) {
        // Inflated against the workspace for its layout params but not attached; DragController
        // adds it to a cell.
        TextView shortcut = (TextView) getLayoutInflater().inflate(R.layout.application, mWorkspace, false);
        Bitmap icon = info.getIcon(mIconCache);
        // The icon is drawn above the text.
        shortcut.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), icon),
                null, null);
        shortcut.setText(info.getTitle(mIconCache));
        // The tag is what makes onClick treat this view as a launchable shortcut.
        shortcut.setTag(info);
        shortcut.setOnClickListener(this);
        return shortcut;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The drag controller sees every event first; while it returns true, no view receives the
        // event.
        return mDragController.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is kept so the refresh can disable and re-enable it.
        mRefreshMenuItem = menu.add(0, MENU_REFRESH, 0, R.string.menu_refesh_recapps)
                .setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            // Disabled so a second refresh can't start while one runs.
            enableRefreshMenuItem(false);
            new RecAppsRefreshTask(this).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void enableRefreshMenuItem(boolean enabled) {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setEnabled(enabled);
        }
    }

    public void showRecPb() {
        mRecPb.setVisibility(View.VISIBLE);
    }

    public void hideRecPb() {
        mRecPb.setVisibility(View.GONE);
    }

    public void refreshToast(int code) {
        // The code indexes REFRESH_TOASTS, so it must be between 0 and 5.
        Toast.makeText(this, REFRESH_TOASTS[code], Toast.LENGTH_SHORT).show();
    }

    public void bindRecApplications(ArrayList<RecAppInfo> apps) {
        mRecAppsGrid.setApps(apps);
    }

    void bindAppsAdded(ArrayList<ApplicationInfo> apps) {
        mAllAppsGrid.addApps(apps);
        // RecApps2D.updateApps takes 0 for added and changed applications and 1 for removed ones.
        mRecAppsGrid.updateApps(apps, 0);
    }

    void bindAppsUpdated(ArrayList<ApplicationInfo> apps) {
        mAllAppsGrid.updateApps(apps);
        mRecAppsGrid.updateApps(apps, 0);
    }

    void bindAppsRemoved(ArrayList<ApplicationInfo> apps) {
        mAllAppsGrid.removeApps(apps);
        mRecAppsGrid.updateApps(apps, 1);
    }
}
