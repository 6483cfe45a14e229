// Replacement of google/flexbox-layout's class com.google.android.flexbox.FlexboxLayoutManager: a wrapping row layout for the support RecyclerView.
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays items left to right (flex-direction row, flex-wrap wrap, justify and align start): when the
 * next item does not fit in what is left of the row it starts a new row under the tallest item of
 * the current one. Scrolls vertically; supports wrap_content height (auto-measure), so it works
 * inside another list's row. All items are attached (meant for short lists such as tags).
 */
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    private int scrollOffset;
    private int contentHeight;

    public FlexboxLayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (state.getItemCount() == 0) {
            scrollOffset = 0;
            contentHeight = 0;
            return;
        }
        boolean wrap = getWidthMode() != View.MeasureSpec.UNSPECIFIED;
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            if (wrap && x > left && x + w > right) {
                rowTop += rowHeight;
                x = left;
                rowHeight = 0;
            }
            // Lay out at the unscrolled place; the scroll offset is applied below.
            layoutDecoratedWithMargins(child, x, rowTop, x + w, rowTop + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        contentHeight = rowTop + rowHeight + getPaddingBottom();
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
        if (scrollOffset != 0) {
            offsetChildrenVertical(-scrollOffset);
        }
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - getHeight());
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(scrollOffset + dy, maxScroll()));
        int consumed = target - scrollOffset;
        if (consumed != 0) {
            scrollOffset = target;
            offsetChildrenVertical(-consumed);
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        View child = findViewByPosition(position);
        if (child != null) {
            scrollOffset = Math.max(0, Math.min(scrollOffset + getDecoratedTop(child) - getPaddingTop(), maxScroll()));
            requestLayout();
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return Math.max(contentHeight, getHeight());
    }
}
