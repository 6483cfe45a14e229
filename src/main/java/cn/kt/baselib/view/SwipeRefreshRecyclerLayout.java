/*
 * Wraps a RecyclerView and a load-more status line in a SwipeRefreshLayout and reports two events
 * to one OnRefreshListener. A pull-down calls onRefresh after clearing the status line; scrolling
 * down to the end of the list calls onLoadMore once until the owner calls setRefreshing(false).
 * The mode decides which of the two events can occur, and isRefreshing is true during either.
 */
package cn.kt.baselib.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A RecyclerView with pull-down refresh and load-more at the end of the list, and a line of text
 * under it for the load-more state ("没有更多了").
 */
public class SwipeRefreshRecyclerLayout extends FrameLayout {

    /**
     * Top allows only pull-down refresh, Bottom only load-more, Both allows both and None neither.
     */
    public enum Mode { Top, Bottom, Both, None }

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    public RecyclerView mRecyclerView;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final TextView loadMoreView;
    private OnRefreshListener onRefreshListener;
    private Mode mode = Mode.Both;
    /**
     * Blocks repeat load-more calls while one is running; only setRefreshing(false) clears it.
     */
    private boolean loadingMore;

    public SwipeRefreshRecyclerLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshRecyclerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Height 0 with weight 1 lets the list fill the space left above the status line.
        content.addView(mRecyclerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        loadMoreView = new TextView(context);
        loadMoreView.setGravity(Gravity.CENTER);
        loadMoreView.setVisibility(GONE);
        content.addView(loadMoreView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        swipeRefreshLayout.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A pull-down clears the load-more text, since the list is about to be reloaded.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            setLoadMoreText("");
            if (onRefreshListener != null) onRefreshListener.onRefresh();
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll that reaches the end triggers it; a list too short to
                // scroll never does.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadMore();
            }
        });
        // Syncs the SwipeRefreshLayout's enabled state with the default mode field.
        setMode(Mode.Both);
    }

    private void loadMore() {
        // Needs a listener, a Bottom or Both mode and no load-more already running.
        if (loadingMore || onRefreshListener == null || (mode != Mode.Bottom && mode != Mode.Both)) return;
        loadingMore = true;
        onRefreshListener.onLoadMore();
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return mRecyclerView.getLayoutManager();
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public boolean isRefreshing() {
        // True for either activity, so callers can skip starting a second load.
        return swipeRefreshLayout.isRefreshing() || loadingMore;
    }

    /** false ends both a pull-down refresh and a load-more. */
    public void setRefreshing(boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing);
        // true only starts the pull-down spinner; it does not mark a load-more as running.
        if (!refreshing) loadingMore = false;
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        // Disabling the SwipeRefreshLayout turns off pull-down; load-more is checked against the
        // mode in loadMore.
        swipeRefreshLayout.setEnabled(mode == Mode.Top || mode == Mode.Both);
    }

    public void setLoadMoreText(String text) {
        loadMoreView.setText(text);
        // Null or empty text hides the line.
        loadMoreView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }
}
