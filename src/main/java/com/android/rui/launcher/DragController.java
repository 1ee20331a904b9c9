/*
 * Runs one drag at a time. startDrag snapshots a view into a bitmap and floats it as an ImageView
 * in the drag layer. Launcher routes every touch event through onTouchEvent, which keeps the
 * picture centred under the finger. On release, a shown CellLayout drop target is asked for a free
 * cell; a hit adds a shortcut that Launcher builds for the dragged ApplicationInfo. Either way the
 * picture is removed and the source is told whether the drop took. setDragLayer must be called
 * before any drag starts.
 */
package com.android.rui.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Drags a picture of a view under the finger and drops its info on the home screen.
 */
public class DragController {
    /**
     * The source keeps its item; the drop gets a copy.
     */
    public static final int DRAG_ACTION_COPY = 1;

    /**
     * Serves as the context for the floating picture and as the factory for dropped shortcuts.
     */
    private final Launcher mLauncher;
    private ViewGroup mDragLayer;
    private CellLayout mDropTarget;
    private DragSource mDragSource;
    /**
     * Must be an ApplicationInfo by drop time, since drop casts it.
     */
    private Object mDragInfo;
    /**
     * Non-null exactly while a drag is on; isDragging reads this.
     */
    private ImageView mDragView;

    DragController(Launcher launcher) {
        mLauncher = launcher;
    }

    void setDragLayer(ViewGroup dragLayer, CellLayout dropTarget) {
        mDragLayer = dragLayer;
        mDropTarget = dropTarget;
    }

    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        mDragSource = source;
        mDragInfo = dragInfo;
        // The view must have a non-zero size, because createBitmap rejects a zero dimension.
        // ARGB_8888 keeps the view's transparency.
        Bitmap picture = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(picture));
        mDragView = new ImageView(mLauncher);
        mDragView.setImageBitmap(picture);
        int[] from = locationIn(v);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());
        lp.leftMargin = from[0];
        lp.topMargin = from[1];
        mDragLayer.addView(mDragView, lp);
    }

    boolean isDragging() {
        return mDragView != null;
    }

    /**
     * Follows the touch events, in the window's coordinates, while a drag is on; the release ends
     * the drag. Returns false when no drag is on.
     */
    boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return false;
        }
        // Activity-level events carry window coordinates, so the layer and target positions are
        // also taken in window coordinates.
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int[] layer = locationIn(mDragLayer);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDragView.getLayoutParams();
        // Centres the picture on the finger: a finger at x 300, a layer at 0 and a picture 80 wide
        // give leftMargin 260.
        lp.leftMargin = x - layer[0] - lp.width / 2;
        lp.topMargin = y - layer[1] - lp.height / 2;
        // The FrameLayout reads margins only at layout, so the move needs a new layout pass.
        mDragView.requestLayout();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // Only the release drops; moves just reposition the picture.
                drop(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
        }
        // Consumes every event while dragging, so the views underneath see none of it.
        return true;
    }

    private void drop(int x, int y) {
        // Converts the window point into the target's own coordinates for findDropCell.
        int[] target = locationIn(mDropTarget);
        // A hidden target takes no drop, so releasing over it ends the drag unsuccessfully.
        int[] cell = mDropTarget.isShown()
                ? mDropTarget.findDropCell(x - target[0], y - target[1]) : null;
        if (cell != null) {
            mDropTarget.addInCell(mLauncher.createShortcut((ApplicationInfo) mDragInfo),
                    cell[0], cell[1]);
        }
        // Success means a free cell was found and a shortcut was added to it.
        endDrag(cell != null);
    }

    private void endDrag(boolean success) {
        // The picture is removed and cleared before the source is notified, so isDragging is
        // already false during that callback.
        mDragLayer.removeView(mDragView);
        mDragView = null;
        mDragSource.onDropCompleted(mDropTarget, success);
    }

    private static int[] locationIn(View v) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        return location;
    }
}
