/*
 * Divides its padded area into a 4 by 4 grid and gives each child one cell, recorded in its
 * CellLayout.LayoutParams. Measuring computes a square cell size plus gaps that spread the
 * leftover space. Layout and findDropCell both read these values, so they hold only after a
 * measure pass. Children enter through addInCell, and DragController asks findDropCell for the
 * free cell under a drop point.
 */
package com.android.rui.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of 4 by 4 cells, each child placed in one cell.
 */
public class CellLayout extends ViewGroup {
    static final int COUNT_X = 4;
    static final int COUNT_Y = 4;

    /**
     * Cell size and gaps are set by calculateGap during onMeasure.
     */
    private int mCellWidth;
    private int mCellHeight;
    private int mWidthGap;
    private int mHeightGap;

    public CellLayout(Context context) {
        super(context);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the cell size as clamped and spreads what is left of each cell's share as gap.
     */
    void calculateGap(int clampedCellWidth, int clampedCellHeight, int cellWidth,
            int cellHeight, int widthGap, int heightGap) {
        mCellWidth = clampedCellWidth;
        mCellHeight = clampedCellHeight;
        // The gap is the part of each share left over after clamping. Example: shares of 120 by
        // 100 clamp to 100, so the width gap is 0 + 120 - 100 = 20 and the height gap is 0.
        mWidthGap = widthGap + cellWidth - clampedCellWidth;
        mHeightGap = heightGap + cellHeight - clampedCellHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Each column's share of the padded width; 480 px with no padding gives 120.
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / COUNT_X;
        int cellHeight = (height - getPaddingTop() - getPaddingBottom()) / COUNT_Y;
        // Cells are square, as wide as the narrower of the two shares.
        int clamped = Math.min(cellWidth, cellHeight);
        // No extra gap is passed in, so the gaps are only the leftovers of the square cells.
        calculateGap(clamped, clamped, cellWidth, cellHeight, 0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            // EXACTLY specs make every child precisely one cell in size.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY));
        }
        // The grid always takes the full size it is offered.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Half the gap on each side centres the cell in its share. With cell 100 and gap 20,
            // column 1 starts at 1 × 120 + 10 = 130.
            int x = getPaddingLeft() + lp.cellX * (mCellWidth + mWidthGap) + mWidthGap / 2;
            int y = getPaddingTop() + lp.cellY * (mCellHeight + mHeightGap) + mHeightGap / 2;
            child.layout(x, y, x + mCellWidth, y + mCellHeight);
        }
    }

    void addInCell(View child, int cellX, int cellY) {
        child.setLayoutParams(new LayoutParams(cellX, cellY));
        addView(child);
    }

    /**
     * Returns the free cell under the point, or null when the point is outside or the cell is
     * taken.
     */
    int[] findDropCell(int x, int y) {
        // Points outside the view's bounds never map to a cell.
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return null;
        }
        // Integer division gives the column. The min keeps points in the remainder at the right or
        // bottom edge in the last cell. With a share of 120, x = 250 gives column 2.
        int cellX = Math.min((x - getPaddingLeft()) / (mCellWidth + mWidthGap), COUNT_X - 1);
        int cellY = Math.min((y - getPaddingTop()) / (mCellHeight + mHeightGap), COUNT_Y - 1);
        // A cell is taken when any child's params name it; each child fills exactly one cell.
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (lp.cellX == cellX && lp.cellY == cellY) {
                return null;
            }
        }
        return new int[] { cellX, cellY };
    }

    /**
     * The cell position is fixed at creation. onMeasure always sizes children to one cell,
     * whatever the width and height given here.
     */
    static class LayoutParams extends ViewGroup.LayoutParams {
        final int cellX;
        final int cellY;

        LayoutParams(int cellX, int cellY) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
        }
    }
}
