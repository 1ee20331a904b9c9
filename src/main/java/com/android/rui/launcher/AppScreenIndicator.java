/*
 * Draws a page indicator for the All Apps workspace, driven by the workspace's scroll position: a
 * row of dots when the view is wider than tall, and in every case a column of bars. The current
 * screen and the neighbour being scrolled toward are enlarged or brightened in proportion to how
 * far the scroll has moved between them. setWorkspace must be called before setScreen accepts any
 * values, and nothing is drawn until then. fadeIn and fadeOut run lazily loaded animations, and
 * the fade-out hides the view when it ends.
 */
package com.android.rui.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AppScreenIndicator extends View implements Animation.AnimationListener {

    private Paint mPaint;
    Context mContext;
    /**
     * Starts at INVALID_SCREEN; mTotalScreens stays 0 until setScreen accepts a value, which keeps
     * onDraw from drawing anything.
     */
    private int mCurrentScreen;
    private int mTotalScreens;
    private AllAppsWorkspace mWorkspace;
    Bitmap bmWhiteDot, bmGrayDot;
    Animation indicatorFadeIn;
    Animation indicatorFadeOut;
    static final int GAP = 5;
    static final int DARK = 0xff333333;
    static final int INVALID_SCREEN = -1;

    public AppScreenIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mCurrentScreen = INVALID_SCREEN;
        bmWhiteDot = BitmapFactory.decodeResource(getResources(), 0);
        bmGrayDot = BitmapFactory.decodeResource(getResources(), 0);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTotalScreens != 0 && mWorkspace != null) {
            int offsetx = mWorkspace.getScrollX();
            View child = mWorkspace.getChildAt(mCurrentScreen);
            int deltax = child.getLeft();
            int deltaw = child.getWidth();
            // The scroll direction is judged by whether the workspace has scrolled past the
            // current child's left edge.
            boolean scrollRight = offsetx > deltax;
            int currentScreen = mCurrentScreen;
            // The neighbour wraps around: with 3 screens, current 0 scrolling left gives (3 + 0 -
            // 1) % 3 = 2.
            int nextScreen = (mTotalScreens + currentScreen + (scrollRight ? 1 : -1)) % mTotalScreens;
            // deltaxx is how far the scroll has moved from the current screen and deltawx is what
            // is left of it; for a width of 480 scrolled by 120, these are 120 and 360.
            int deltaxx = Math.abs(deltax - offsetx);
            int deltawx = deltaw - deltaxx;

            int screenWidth = getWidth();
            int screenHeight = getHeight();
            int screens;
            // Dots are drawn only when the view is wider than tall, 25 px apart, with the whole
            // row centred by the x computed below.
            if (screenWidth > screenHeight) {
                int circleSize = 25;
                int x = (int) (0.5 * (screenWidth - mTotalScreens * circleSize));
                screens = 0;
                do {
                    float cx = x + GAP + 10;
                    float cy = 20;
                    float r = 5;
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(0xffffffff);
                    canvas.drawCircle(cx, cy, r, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(0xff888888);
                    canvas.drawCircle(cx, cy, r, mPaint);

                    if (screens == currentScreen || screens == nextScreen) {
                        // The current screen scales by the part still in view and the neighbour by
                        // the part scrolled in: 360/480 = 0.75 gives r = 12.5, and 120/480 = 0.25
                        // gives r = 7.5.
                        float scaleRate = (float) deltawx / (float) deltaw;
                        if (screens == nextScreen)
                            scaleRate = (float) deltaxx / (float) deltaw;
                        r = 5 + 2 * 5 * scaleRate;
                        mPaint.setStyle(Paint.Style.FILL);
                        mPaint.setColor(0xffffffff);
                        canvas.drawCircle(cx, cy, r, mPaint);
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setColor(0xff888888);
                        canvas.drawCircle(cx, cy, r, mPaint);
                        if (screens == currentScreen) {
                            //draw number
                            mPaint.setColor(0xff000000);
                            mPaint.setTextSize(20 * scaleRate);

                            String str = Integer.toString(screens + 1);
                            int offset_x = x + 10;
                            float offset_y = 27;

                            // The font size also scales with scaleRate, and two-digit numbers are
                            // shifted left by 5×scaleRate so they stay roughly centred on the dot.
                            if (screens + 1 >= 10)
                                canvas.drawText(str, offset_x - 5 * scaleRate, offset_y, mPaint);
                            else
                                canvas.drawText(str, offset_x, offset_y, mPaint);
                        }
                    }
                    x += circleSize;

                    screens++;
                } while (mTotalScreens > screens);
            }
            // The vertical bars are drawn in reverse screen order
            nextScreen = mTotalScreens - nextScreen - 1;
            currentScreen = mTotalScreens - currentScreen - 1;
            // Each bar gets an equal share of the height minus GAP at top and bottom; a height of
            // 300 with 3 screens gives 100 px slots drawn from 5 to 95.
            int y = screenHeight / mTotalScreens;
            int ty = 0;
            screens = 0;
            do {
                float left = 0;
                float top = ty + GAP;
                float right = screenWidth;
                float bottom = ty + y - GAP;
                // setColor also resets alpha to opaque, so the alpha set on a highlighted bar does
                // not carry over to the next dark bar.
                mPaint.setColor(DARK);
                canvas.drawRect(left, top, right, bottom, mPaint);

                if (screens == currentScreen || screens == nextScreen) {
                    mPaint.setColor(0xffffffff);
                    // Integer arithmetic: 255 × 360 / 480 gives alpha 191 for the current bar, and
                    // 255 × 120 / 480 gives 63 for the neighbour.
                    int deltav = 255 * deltawx / deltaw;
                    if (screens == nextScreen)
                        deltav = 255 * deltaxx / deltaw;
                    mPaint.setAlpha(deltav);
                    canvas.drawRect(left, top, right, bottom, mPaint);
                }
                ty += y;

                screens++;
            } while (mTotalScreens > screens);
        }
    }

    void setWorkspace(AllAppsWorkspace w) {
        mWorkspace = w;
    }

    void setScreen(int currentScreen, int totalScreens) {
        // Out-of-range values, or calls made before setWorkspace, are ignored and the previous
        // values are kept.
        if (currentScreen < totalScreens && totalScreens > 0 && mWorkspace != null) {
            mCurrentScreen = currentScreen;
            mTotalScreens = totalScreens;
        }
    }

    void fadeIn() {
        if (indicatorFadeIn == null) {
            indicatorFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_fast);
        }
        setVisibility(View.VISIBLE);
        startAnimation(indicatorFadeIn);
    }

    void fadeOut() {
        if (indicatorFadeOut == null) {
            indicatorFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_fast);
            // The listener is attached only to the fade-out, so the animation callbacks change
            // visibility only for it.
            indicatorFadeOut.setAnimationListener(this);
        }
        startAnimation(indicatorFadeOut);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (indicatorFadeOut == animation) {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (indicatorFadeOut == animation) {
            // After fading out, the view becomes GONE instead of staying invisible in the layout;
            // fadeIn sets it VISIBLE again.
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
