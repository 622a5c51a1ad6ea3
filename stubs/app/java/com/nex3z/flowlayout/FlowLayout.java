// Stand-in for nex3z's FlowLayout: a ViewGroup that places its children left to right and wraps
// them into rows, with fixed spacing between children in a row and between rows. Gravity moves the
// rows horizontally (e.g. centred) and the whole block vertically; padding and child margins are
// honoured.
package com.nex3z.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {
    private int gravity = Gravity.START | Gravity.TOP;
    private int childSpacing;
    private float rowSpacing;

    public FlowLayout(Context context) {
        super(context);
    }

    /**
     * This stub ignores the XML attributes, so spacing and gravity come only from the setters,
     * unlike the library, which reads its layout attributes here.
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            this.gravity = gravity;
            requestLayout();
        }
    }

    /**
     * This stub uses the value as a plain pixel gap, so the library's special auto-spacing values
     * get no special handling here.
     */
    public void setChildSpacing(int childSpacing) {
        this.childSpacing = childSpacing;
        requestLayout();
    }

    public void setRowSpacing(float rowSpacing) {
        this.rowSpacing = rowSpacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        List<int[]> rows = computeRows(maxWidth);
        int contentWidth = 0;
        for (int[] row : rows) contentWidth = Math.max(contentWidth, row[2]);
        int width = contentWidth + getPaddingLeft() + getPaddingRight();
        int height = contentHeight(rows) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableWidth = r - l - getPaddingLeft() - getPaddingRight();
        int availableHeight = b - t - getPaddingTop() - getPaddingBottom();
        List<int[]> rows = computeRows(availableWidth);
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        int free = availableHeight - contentHeight(rows);
        float y = getPaddingTop();
        if (vertical == Gravity.CENTER_VERTICAL) y += free / 2;
        else if (vertical == Gravity.BOTTOM) y += free;

        for (int[] row : rows) {
            int x = getPaddingLeft();
            int extra = availableWidth - row[2];
            if (horizontal == Gravity.CENTER_HORIZONTAL) x += extra / 2;
            else if (horizontal == Gravity.RIGHT) x += extra;
            int top = Math.round(y);
            for (int i = row[0]; i < row[1]; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int cl = x + lp.leftMargin;
                int ct = top + lp.topMargin;
                child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
                x = cl + child.getMeasuredWidth() + lp.rightMargin + childSpacing;
            }
            y += row[3] + rowSpacing;
        }
    }

    /**
     * Splits the measured children into rows that fit maxWidth. Each row is {first child index,
     * end index (exclusive), row width, row height}, sizes including margins and spacing.
     */
    private List<int[]> computeRows(int maxWidth) {
        List<int[]> rows = new ArrayList<>();
        int start = 0, rowWidth = 0, rowHeight = 0, count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (count > 0 && rowWidth + childSpacing + w > maxWidth) {
                rows.add(new int[]{start, i, rowWidth, rowHeight});
                start = i;
                rowWidth = rowHeight = count = 0;
            }
            rowWidth += (count > 0 ? childSpacing : 0) + w;
            rowHeight = Math.max(rowHeight, h);
            count++;
        }
        if (count > 0) rows.add(new int[]{start, getChildCount(), rowWidth, rowHeight});
        return rows;
    }

    private int contentHeight(List<int[]> rows) {
        float height = 0;
        for (int[] row : rows) height += row[3];
        if (rows.size() > 1) height += rowSpacing * (rows.size() - 1);
        return Math.round(height);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
