/*
 * Lays its child screens side by side, each as wide as the view, and shows one at a time by
 * scrolling to it. A gesture is taken over once its horizontal drift passes the touch slop. The
 * view then follows the finger, and on release it snaps to the next, previous or same screen
 * through setCurrentScreen. That method clamps the index, scrolls, and redraws the indicator items
 * and the optional AppScreenIndicator. setIndicators must run before any screen is set, because
 * setCurrentScreen walks the indicator row.
 */
package com.android.rui.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Screens of cells side by side, one shown at a time; a horizontal swipe moves to the next or the
 * previous screen.
 */
public class AllAppsWorkspace extends ViewGroup {
    /**
     * Index of the shown screen, kept within 0 to childCount - 1 by setCurrentScreen; with no
     * children the clamp gives 0.
     */
    private int mCurrentScreen;
    private LinearLayout mIndicators;
    private AppScreenIndicator mScreenIndicator;
    /**
     * Touch slop in pixels, scaled for the screen density by ViewConfiguration.
     */
    private final int mTouchSlop;
    /**
     * X of the last ACTION_DOWN in this view's coordinates; every deltaX is measured from it.
     */
    private float mDownX;
    /**
     * True while a horizontal swipe owns the gesture. startScrolling sets it; it is cleared on a
     * new down in onInterceptTouchEvent and on release.
     */
    private boolean mScrolling;

    public AllAppsWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Takes the row of indicator items, one a screen, and joins the screen indicator that stands
     * beside this workspace, if there is one.
     */
    void setIndicators(LinearLayout indicators) {
        mIndicators = indicators;
        // The indicator is looked up through the parent's view tree, so this needs the workspace
        // to already have a parent.
        mScreenIndicator = (AppScreenIndicator) ((View) getParent()).findViewById(R.id.screen_indicator);
        if (mScreenIndicator != null) {
            mScreenIndicator.setWorkspace(this);
        }
    }

    /**
     * The screens need neither the launcher nor the drag controller: their icons take the clicks
     * and long presses.
     */
    void setLauncher(Launcher launcher) {
    }

    void setDragController(DragController dragController) {
    }

    /**
     * Every child must be a CellLayout, and screen indexes those children in order.
     */
    void addInScreen(View child, int screen, int x, int y, boolean insert) {
        ((CellLayout) getChildAt(screen)).addInCell(child, x, y);
    }

    int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Shows the screen, kept within the screens there are, and marks it in the indicators.
     */
    void setCurrentScreen(int currentScreen) {
        // Example: with 3 screens, min(5, 2) = 2 and max(0, 2) = 2, so asking for screen 5 shows
        // the last one and -1 shows screen 0.
        mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        // Screen i starts at i × width, as onLayout places it; at width 480, screen 2 scrolls to
        // 960.
        scrollTo(mCurrentScreen * getWidth(), 0);
        // One ImageView per screen is expected: the item at the current index gets the big
        // drawable and all others the small one.
        for (int i = 0; i < mIndicators.getChildCount(); i++) {
            ((ImageView) mIndicators.getChildAt(i)).setImageResource(
                    i == mCurrentScreen ? R.drawable.indicator_big : R.drawable.indicator_small);
        }
        if (mScreenIndicator != null) {
            // Passes the screen count along with the index.
            mScreenIndicator.setScreen(mCurrentScreen, getChildCount());
            mScreenIndicator.invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets this view's own measured size from the specs before the children are measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Each screen gets the workspace's specs unchanged, so it measures to the full size of
            // the workspace.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Screen i covers x from i × width to (i + 1) × width; at width 480, screen 1 spans
            // 480 to 960.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-scrolling after each layout keeps the current screen in view when the width changes,
        // and on the first layout when getWidth was still 0.
        scrollTo(mCurrentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts unclaimed, so taps reach the icons.
                mDownX = ev.getX();
                mScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the drift passes the slop, returning true takes the gesture from the child
                // under the finger: it gets ACTION_CANCEL, and later events go to onTouchEvent.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startScrolling();
                }
                break;
        }
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Computed before the switch, so on a down it still measures from the previous down.
        float deltaX = ev.getX() - mDownX;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down reaches here only when no child took it, so the start point is recorded
                // again.
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture that began on empty space never passed through the intercept, so
                // scrolling starts here instead.
                if (!mScrolling && Math.abs(deltaX) > mTouchSlop) {
                    startScrolling();
                }
                if (mScrolling) {
                    // The page follows the finger. Example: on screen 1 at width 480, a drag 100
                    // px to the left gives deltaX -100 and scrollX 480 + 100 = 580.
                    scrollTo(mCurrentScreen * getWidth() - (int) deltaX, 0);
                    if (mScreenIndicator != null) {
                        mScreenIndicator.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    // A swipe over a quarter of the width turns the page.
                    int step = Math.abs(deltaX) > getWidth() / 4 ? (deltaX < 0 ? 1 : -1) : 0;
                    // setCurrentScreen clamps, so a swipe past the first or last screen springs
                    // back to it.
                    setCurrentScreen(mCurrentScreen + step);
                    if (mScreenIndicator != null) {
                        mScreenIndicator.fadeOut();
                    }
                    // Cleared here so that the next gesture starts unclaimed.
                    mScrolling = false;
                }
                break;
        }
        // Always consumes, so this view keeps receiving the rest of any gesture that reaches it.
        return true;
    }

    /**
     * Marks the gesture as a swipe and fades in the indicator when there is one.
     */
    private void startScrolling() {
        mScrolling = true;
        if (mScreenIndicator != null) {
            mScreenIndicator.fadeIn();
        }
    }
}
