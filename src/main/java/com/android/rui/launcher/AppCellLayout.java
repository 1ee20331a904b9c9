/*
 * A CellLayout used for All Apps screens; its constructors pass straight to CellLayout, and
 * calculateGap only forwards its arguments unchanged to the superclass.
 */
package com.android.rui.launcher;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CellLayout used for the screens of the All Apps workspace.
 */
public class AppCellLayout extends CellLayout {
    public AppCellLayout(Context context) {
        super(context);
    }

    public AppCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void calculateGap(int clampedCellWidth, int clampedCellHeight, int cellWidth,
            int cellHeight, int widthGap, int heightGap) {
        super.calculateGap(clampedCellWidth, clampedCellHeight, cellWidth, cellHeight, widthGap, heightGap);
    }
}
