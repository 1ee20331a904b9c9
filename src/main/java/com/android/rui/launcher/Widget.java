/*
 * Builds the search widget item: item type 1001, four cells wide and one high, inflated from the
 * widget_search layout.
 */
package com.android.rui.launcher;

/**
 * Represents a widget.
 */
class Widget extends ItemInfo {
    int layoutResource;

    static Widget makeSearch() {
        Widget widgetInfo = new Widget();
        widgetInfo.itemType = 1001;
        widgetInfo.spanX = 4;
        widgetInfo.spanY = 1;
        widgetInfo.layoutResource = R.layout.widget_search;
        return widgetInfo;
    }    
}
