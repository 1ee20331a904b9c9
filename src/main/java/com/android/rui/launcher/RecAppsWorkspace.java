/*
 * Adds a label to AllAppsWorkspace that names the current category, updated every time the screen
 * changes.
 */
package com.android.rui.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The workspace of the Recommended tab: one screen a category, whose name it shows.
 */
public class RecAppsWorkspace extends AllAppsWorkspace {
    /**
     * The names of categories "1" to "4", in the order the widget maps them.
     */
    private static final int[] CATEGORY_NAMES = { R.string.widget_category_game,
            R.string.widget_category_media, R.string.widget_category_necessary,
            R.string.widget_category_tool };

    /**
     * Set through the two-argument setIndicators, which must run before setCurrentScreen.
     */
    private TextView mCategoryName;

    public RecAppsWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setIndicators(LinearLayout indicators, TextView categoryName) {
        // Joins the indicators first, as the base class requires.
        setIndicators(indicators);
        mCategoryName = categoryName;
    }

    @Override
    void setCurrentScreen(int currentScreen) {
        super.setCurrentScreen(currentScreen);
        // Uses the index after the base class has clamped it; screen i shows CATEGORY_NAMES[i], so
        // the screens must be in category order.
        mCategoryName.setText(CATEGORY_NAMES[getCurrentScreen()]);
    }
}
