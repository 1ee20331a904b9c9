package com.android.rui.launcher;

import java.util.ArrayList;

/**
 * Interface definition for an AllApps view.
 */
public interface AllAppsView {

    /**
     * Receives the notion when the user has zoomed the view.
     */
    interface Watcher {
        /**
         * Called as {@link AllAppsView} zooms.
         */
        void zoomed(float zoomFraction);
    }

    /**
     * In AllApps2D this is true only when visibility is VISIBLE, and onKey ignores keys otherwise.
     */
    boolean isVisible();

    /**
     * AllApps2D gets this from View and declares no body of its own.
     */
    boolean isOpaque();

    /**
     * Zooms the view to the given amount, optionally animating the change.
     */
    void zoom(float zoom, boolean animate);

    /**
     * Sets the {@link DragController} used when dragging items out of AllApps.
     *
     * @param dragger The {@link DragController}.
     */
    void setDragController(DragController dragger);

    /**
     * Sets the {@link Launcher} object.
     */
    void setLauncher(Launcher launcher);

    /**
     * Gives up any pending work held by the view.
     */
    void surrender();

    /**
     * Set list of applications to be shown in AllApps.
     */
    void setApps(ArrayList<ApplicationInfo> list);

    /**
     * Add applications to the current list of applications in AllApps.
     */
    void addApps(ArrayList<ApplicationInfo> list);

    /**
     * Remove applications from the current list of applications in AllApps.
     */
    void removeApps(ArrayList<ApplicationInfo> list);

    /**
     * Update applications in the current list of applications in AllApps.
     */
    void updateApps(ArrayList<ApplicationInfo> list);

    /**
     * Dump the state of the view to the logs.
     */
    void dumpState();
}
