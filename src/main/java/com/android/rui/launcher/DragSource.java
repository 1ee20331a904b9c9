package com.android.rui.launcher;

import android.view.View;

/**
 * Interface defining an object that can originate a drag.
 */
public interface DragSource {
    /**
     * Set the {@link DragController} which controls the drag for this DragSource.
     */
    void setDragController(DragController dragger);

    /**
     * Called when a drop has completed.
     *
     * @param target  The object that has received the drop.
     * @param success Whether the drop was successful.
     */
    void onDropCompleted(View target, boolean success);
}
