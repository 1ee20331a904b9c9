/*
 * Declares two no-argument methods for scrolling left and for scrolling right.
 */
package com.android.rui.launcher;

public interface DragScroller {
    void scrollLeft();

    void scrollRight();
}
