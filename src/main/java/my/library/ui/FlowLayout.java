/*
 * Measuring and laying out walk the visible children in the same order with the same break rule,
 * so each child lands on the row that onMeasure counted it on. onMeasure finds the widest row and
 * the sum of row heights, and onLayout then places each child from the sizes that onMeasure
 * stored. onLayout holds no state of its own and relies on a measure pass having run first. Each
 * child's margins take part in the row width, row height and position.
 */
package my.library.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, starting a new row when the next child does not fit in the
 * width left. Rows run from the start side, so right to left under an RTL layout direction.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Without a width bound, everything goes on one row.
        final int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        // rowWidth and rowHeight belong to the row being filled, widest is the widest row seen so
        // far, and height sums only the rows already closed.
        int rowWidth = 0, rowHeight = 0, widest = 0, height = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole inner width, not against the space left in
            // its row, so a wide child is never squeezed; it moves to the next row instead.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // The rowWidth > 0 check keeps a child wider than maxWidth from leaving an empty row;
            // it opens a row of its own. With maxWidth 100 and children 60 then 50 wide, 60 + 50 =
            // 110 > 100, so the second child starts row two.
            if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
                height += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            widest = Math.max(widest, rowWidth);
        }
        // The loop never closes the last row, so its height is added here; with no visible
        // children rowHeight is 0 and only padding remains.
        height += rowHeight;

        int width = widest + getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize caps the wanted size under AT_MOST and takes the given size under EXACTLY.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /**
     * Repeats the row breaking of onMeasure with the final width.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        // Rows break at the same children as in onMeasure only while this inner width equals the
        // one onMeasure used.
        final int maxWidth = (r - l) - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0, rowHeight = 0, top = getPaddingTop();
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int fullWidth = childWidth + lp.leftMargin + lp.rightMargin;

            if (rowWidth > 0 && rowWidth + fullWidth > maxWidth) {
                top += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }

            // Under RTL the child is placed back from the inner right edge. With a width of 300,
            // paddingRight 10, rowWidth 50, rightMargin 5 and childWidth 40, left is 195, so the
            // child spans 195 to 235 and its margin ends at 240.
            int left = rtl
                    ? (r - l) - getPaddingRight() - rowWidth - lp.rightMargin - childWidth
                    : getPaddingLeft() + rowWidth + lp.leftMargin;
            int childTop = top + lp.topMargin;
            child.layout(left, childTop, left + childWidth, childTop + childHeight);

            rowWidth += fullWidth;
            // Vertical margins count in the row height, so the next row's top clears every bottom
            // margin.
            rowHeight = Math.max(rowHeight, childHeight + lp.topMargin + lp.bottomMargin);
        }
    }

    /**
     * The layout-params overrides below keep every child on FlowLayout.LayoutParams, so margins
     * from inflated layouts are honoured.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @NonNull
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @NonNull
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @NonNull
    @Override
    protected LayoutParams generateLayoutParams(@NonNull ViewGroup.LayoutParams p) {
        // Margins are copied only when the source already carries them; otherwise they start at
        // zero.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
