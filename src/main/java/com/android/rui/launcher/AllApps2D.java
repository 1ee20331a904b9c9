/*
 * Keeps a name-sorted list of apps and rebuilds a paged grid of icons in the All Apps workspace
 * whenever that list changes. setApps, addApps, removeApps and updateApps edit mAllAppsList
 * through updateAppList, then updateWorkspace throws away every screen and indicator and
 * re-creates them, placing icons row by row with ROW×COLUMN icons per screen. Clicking an icon
 * starts its activity through the launcher, and a long press in touch mode starts a copy drag and
 * closes the app tabs. onFinishInflate must find the workspace, and setLauncher must run before
 * any list update, because the inflater and icon cache come from the launcher.
 */
package com.android.rui.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Simplified ViewGroup that populates the All Aps grid.
 */
public class AllApps2D extends RelativeLayout implements AllAppsView, View.OnClickListener, View.OnLongClickListener, View.OnKeyListener, DragSource {
    private static final String TAG = "Launcher.AllApps2D";
    private static boolean DEBUG = false;
    private static final int TYPE_ADD = 0;
    private static final int TYPE_REMOVE = 1;
    private LayoutInflater mInflater;

    private DragController mDragController;
    private Launcher mLauncher;

    private ProgressBar mProgressBar;
    /**
     * Kept sorted by the launcher's app-name comparator; updateAppList edits it and
     * updateWorkspace reads it by index to lay out the grid.
     */
    private ArrayList<ApplicationInfo> mAllAppsList = new ArrayList<ApplicationInfo>();
    private AllAppsWorkspace mAppWorkspace;
    /**
     * ROW and COLUMN come from the AllAppsView styled attributes, defaulting to 4 each, and set
     * how many icons fit on one screen.
     */
    private int ROW = 0;
    private int COLUMN = 0;
    /**
     * Holds one inflated indicator item per workspace screen; initWorkspace rebuilds it together
     * with the screens.
     */
    private LinearLayout indicator;

    public AllApps2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AllAppsView, 0, 0);
        ROW = a.getInt(R.styleable.AllAppsView_rows, 4);
        COLUMN = a.getInt(R.styleable.AllAppsView_columns, 4);
        a.recycle();
        setSoundEffectsEnabled(false);
    }

    @Override
    protected void onFinishInflate() {
        try {
            // If the workspace or another element is missing, the exception is caught and only
            // logged, and the key listener below is still installed.
            mAppWorkspace = (AllAppsWorkspace) findViewWithTag("all_app_workspace");
            if (mAppWorkspace == null) {
                throw new Resources.NotFoundException();
            }

            mAppWorkspace.setHapticFeedbackEnabled(false);
            mAppWorkspace.setOnLongClickListener(this);
            indicator = (LinearLayout) findViewById(R.id.indicator);
            mAppWorkspace.setIndicators(indicator);
            mProgressBar = (ProgressBar) findViewById(R.id.allapps_loading);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find necessary layout elements for AllApps2D");
        }
        setOnKeyListener(this);
    }

    public AllApps2D(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is not used; this constructor behaves exactly like the two-argument one.
        this(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
        mInflater = launcher.getLayoutInflater();
        // The workspace gets the same launcher so its own handling can reach it too.
        mAppWorkspace.setLauncher(launcher);
    }

    /*
     * Controls navigation away from AllApps using D-pad
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Keys are handled only while this view is visible; BACK closes the app tabs, and any
        // other key returns false so default handling continues.
        if (!isVisible()) {
            return handled;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mLauncher.closeAppTabs(true);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Focus is passed on to the workspace so that D-pad navigation lands on the icons
            // rather than on this container.
            mAppWorkspace.requestFocus();
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setDragController(DragController dragger) {
        mDragController = dragger;
        mAppWorkspace.setDragController(dragger);
    }


    /**
     * {@inheritDoc}
     */
    public void onDropCompleted(View target, boolean success) {
    }


    /**
     * {@inheritDoc}
     */
    public void setApps(ArrayList<ApplicationInfo> list) {
        // Clearing first means the list ends up holding exactly the given apps, in sorted order.
        mAllAppsList.clear();
        updateAppList(list, TYPE_ADD);
        updateWorkspace();
    }

    /**
     * {@inheritDoc}
     */
    public void addApps(ArrayList<ApplicationInfo> list) {
        updateAppList(list, TYPE_ADD);
        updateWorkspace();
    }

    /**
     * {@inheritDoc}
     */
    public void removeApps(ArrayList<ApplicationInfo> list) {
        updateAppList(list, TYPE_REMOVE);
        updateWorkspace();
    }

    /**
     * {@inheritDoc}
     */
    public void updateApps(ArrayList<ApplicationInfo> list) {
        // Just remove and add, because they may need to be re-sorted.
        updateAppList(list, TYPE_REMOVE);
        // An app that was not in the list only logs a warning in the remove pass, so it is still
        // added here.
        updateAppList(list, TYPE_ADD);
        updateWorkspace();
    }
    /*
     * Utility functions (not part of the given interfaces)
     */

    private static int findAppByComponent(ArrayList<ApplicationInfo> list, ApplicationInfo item) {
        // Apps are matched by ComponentName equality; the first match's index is returned, or -1
        // when no entry has that component.
        ComponentName component = item.intent.getComponent();
        final int N = list.size();
        for (int i = 0; i < N; i++) {
            ApplicationInfo x = list.get(i);
            if (x.intent.getComponent().equals(component)) {
                return i;
            }
        }
        return -1;
    }

    public void dumpState() {
        ApplicationInfo.dumpApplicationInfoList(TAG, "mAllAppsList", mAllAppsList);
    }

    /**
     * {@inheritDoc}
     */
    public void surrender() {
    }

    /**
     * Add or remove given set of applications.
     *
     * @param list Set of applications to add or remove.
     * @param mode Add or remove mode: 0 is add, 1 is remove (Should use enum).
     */
    private void updateAppList(ArrayList<ApplicationInfo> list, int mode) {
        final int N = list.size();

        switch (mode) {
            case TYPE_ADD: // Add, keep the list sorted
                for (int i = 0; i < N; i++) {
                    ApplicationInfo item = list.get(i);
                    // binarySearch returns -(insertion point) - 1 when no equal element exists, so
                    // for example -3 becomes insertion index 2, which keeps the list sorted.
                    int index = Collections.binarySearch(mAllAppsList, item, LauncherModel.getAppNameComparator(mLauncher.getIconCache()));
                    if (index < 0) {
                        index = -(index + 1);
                    }
                    // An app that compares equal to an existing one is inserted at that one's
                    // index, so duplicates are not filtered out.
                    mAllAppsList.add(index, item);
                }
                break;
            case TYPE_REMOVE: // Remove
                for (int i = 0; i < N; i++) {
                    ApplicationInfo item = list.get(i);

                    // Removal goes by component, not by object identity, so a fresh
                    // ApplicationInfo for the same component removes the stored entry; only the
                    // first match is removed.
                    int index = findAppByComponent(mAllAppsList, item);
                    if (index >= 0) {
                        mAllAppsList.remove(index);
                    } else {
                        Log.w(TAG, "couldn't find a match for item \"" + item + "\"");
                        // Try to recover. This should keep us from crashing for now.
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Updates the workspace to lay out the given set of applications, growing into new screens (to
     * the right) as necessary.
     *
     * TODO: Handle this in some less jarring way.
     */
    private void updateWorkspace() {
        hideProgressBar();

        final int N = mAllAppsList.size();
        // With the default 4×4 grid this is 16 icons per screen.
        final int iconNumInCurrentScreen = COLUMN * ROW;
        initWorkspace(N, iconNumInCurrentScreen);

        for (int i = 0; i < N; i++) {
            // With 16 per screen, i = 21 gives screen 1, n = 5, cellYPos = 1 and cellXPos = 1; i =
            // 16 keeps n = 16, so cellYPos = 4 is wrapped to 0 and cellXPos = 0.
            int currentScreen = i / iconNumInCurrentScreen;
            int n = i;
            if (n > iconNumInCurrentScreen)
                n = n % iconNumInCurrentScreen;
            int cellYPos = n / COLUMN; //default pos
            if (cellYPos >= ROW)
                cellYPos = cellYPos - ROW;
            int cellXPos = n % COLUMN;
            ApplicationInfo info = mAllAppsList.get(i);
            View view = createAppView((ViewGroup) mAppWorkspace.getChildAt(currentScreen), info);
            mAppWorkspace.addInScreen(view, currentScreen, cellXPos, cellYPos, false);
        }
        // Re-applies the current screen index to the workspace after all of its children have been
        // replaced.
        mAppWorkspace.setCurrentScreen(mAppWorkspace.getCurrentScreen());
    }

    /**
     * init all apps workspace screen and indicator according to apps number
     */
    private void initWorkspace(int size, int iconNumInCurrentScreen) {
        indicator.removeAllViews();
        mAppWorkspace.removeAllViews();
        // This is a ceiling division: 21 apps at 16 per screen give 1, and the remainder 5 adds a
        // second screen; 0 apps give no screens.
        int screenCount = size / iconNumInCurrentScreen;
        if (size % iconNumInCurrentScreen != 0)
            screenCount++;
        for (int i = 0; i < screenCount; i++) {
            View view = mInflater.inflate(R.layout.indicator_item, null);
            indicator.addView(view);
            View rl = mInflater.inflate(R.layout.all_apps_screen, null);
            mAppWorkspace.addView(rl);
        }
    }

    private View createAppView(ViewGroup screen, ApplicationInfo info) {
        TextView appBoxed = (TextView) mInflater.inflate(R.layout.application_app, screen, false);

        Bitmap bm = info.getIcon(mLauncher.getIconCache());
        // DENSITY_NONE makes the bitmap draw at its pixel size, without density scaling.
        bm.setDensity(Bitmap.DENSITY_NONE);
        Drawable d = new BitmapDrawable(bm);

        appBoxed.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        appBoxed.setText(info.getTitle(mLauncher.getIconCache()));
        // The ApplicationInfo tag is what onClick and onLongClick read back to know which app the
        // view stands for.
        appBoxed.setTag(info);
        appBoxed.setOnClickListener(this);
        appBoxed.setOnLongClickListener(this);

        return appBoxed;
    }

    /**
     * {@inheritDoc}
     */
    public boolean onLongClick(View v) {
        // Drags start only in touch mode and only from an app icon, not from the workspace behind
        // the icons. Returning false lets other long-press handling run.
        if (!v.isInTouchMode() || !(v.getTag() instanceof ApplicationInfo)) {
            return false;
        }

        ApplicationInfo info = (ApplicationInfo) v.getTag();

        // Make a copy of the info to send to the workspace
        ApplicationInfo deepCopy = new ApplicationInfo(info);

        // A copy drag of a new ApplicationInfo leaves this grid's entry untouched; the app tabs
        // close once the drag has started.
        mDragController.startDrag(v, this, deepCopy, DragController.DRAG_ACTION_COPY);
        mLauncher.closeAppTabs(true);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(View v) {
        // Only icon views created in createAppView register this listener, so their tag is always
        // an ApplicationInfo.
        ApplicationInfo appInfo = (ApplicationInfo) v.getTag();

        mLauncher.startActivitySafely(appInfo.intent, appInfo);
    }

    public boolean isVisible() {
        return (getVisibility() == VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    public void zoom(float zoom, boolean animate) {

    }

    private void hideProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);
    }

    public void showProgressBar() {
        // The spinner is shown only while no apps have been loaded; any later list update hides it
        // through updateWorkspace.
        if (mAllAppsList != null && mAllAppsList.size() == 0) {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
        }
    }
}
