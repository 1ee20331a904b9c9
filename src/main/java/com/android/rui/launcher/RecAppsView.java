/*
 * Contract for a view that shows recommended apps: the launcher wires it with setLauncher and
 * setDragController, and fills or refreshes it through setApps, addApps and updateApps.
 */
package com.android.rui.launcher;

import java.util.ArrayList;

public interface RecAppsView {
    public interface Watcher {
        public void zoomed(float zoom);
    }

    public boolean isVisible();

    public boolean isOpaque();

    public void setApps(ArrayList<RecAppInfo> list);

    public void setLauncher(Launcher launcher);

    public void setDragController(DragController dragController);

    public void addApps(ArrayList<RecAppInfo> list);

    public void updateApps(ArrayList<ApplicationInfo> apps, int type);

    public void dumpState();

    public void surrender();

}
