// Replacement of indexablerv's class me.yokeyword.indexablerv.IndexableLayout: a RecyclerView list grouped by letter, with an index bar.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows, top to bottom: each header adapter in the order added (its title row when it has an
 * indexTitle, then its items), then the IndexableAdapter's letter groups (title row, then items).
 * The bar on the right lists the header indexes and the group letters; touching it scrolls to that
 * block and shows the letter in an overlay. With sticky enabled, the current group's title stays
 * pinned at the top.
 */
public class IndexableLayout extends FrameLayout {

    private static final int TYPE_TITLE = Integer.MAX_VALUE;
    private static final int TYPE_CONTENT = Integer.MAX_VALUE - 1;

    private final RecyclerView recyclerView;
    private final IndexBar indexBar;
    private final TextView overlay;
    private final FrameLayout stickyContainer;
    private final GradientDrawable overlayBackground = new GradientDrawable();

    private final RealAdapter realAdapter = new RealAdapter();
    private final List<Row> rows = new ArrayList<>();
    private final List<IndexableHeaderAdapter<?>> headers = new ArrayList<>();
    private IndexableAdapter<?> adapter;

    private boolean stickyEnable = true;
    private RecyclerView.ViewHolder stickyHolder;
    private String stickyTitle;

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(realAdapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        stickyContainer = new FrameLayout(context);
        stickyContainer.setVisibility(GONE);
        addView(stickyContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        indexBar = new IndexBar(context);
        addView(indexBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

        overlay = new TextView(context);
        overlay.setGravity(Gravity.CENTER);
        overlay.setTextColor(0xFFFFFFFF);
        overlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        overlayBackground.setShape(GradientDrawable.OVAL);
        overlayBackground.setColor(0xFF3F51B5);
        overlay.setBackground(overlayBackground);
        overlay.setVisibility(GONE);
        int size = dp(72);
        addView(overlay, new LayoutParams(size, size, Gravity.CENTER));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                onListScrolled();
            }
        });
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public RecyclerView.LayoutManager getLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    public void setAdapter(IndexableAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.setObserver(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setObserver(refresher);
        }
        // Re-attaching drops the view holders (and the recycled pool) made by the previous adapter.
        recyclerView.setAdapter(realAdapter);
        if (stickyHolder != null) {
            stickyContainer.removeAllViews();
            stickyHolder = null;
            stickyTitle = null;
        }
        refresh();
    }

    public IndexableAdapter<?> getAdapter() {
        return adapter;
    }

    /** Colour of the round overlay that shows the touched index letter. */
    public void setOverlayStyle_MaterialDesign(int color) {
        overlayBackground.setColor(color);
        overlay.invalidate();
    }

    public void setStickyEnable(boolean enable) {
        stickyEnable = enable;
        onListScrolled();
    }

    /** Adds a block of rows under the blocks already added, above the letter groups. Null is ignored. */
    public void addHeaderAdapter(IndexableHeaderAdapter<?> headerAdapter) {
        if (headerAdapter == null || headers.contains(headerAdapter)) {
            return;
        }
        headers.add(headerAdapter);
        refresh();
    }

    public void removeHeaderAdapter(IndexableHeaderAdapter<?> headerAdapter) {
        if (headerAdapter != null && headers.remove(headerAdapter)) {
            refresh();
        }
    }

    // ---- rows ----

    private static final class Row {
        final int type;
        final String index;   // the index bar mark this row belongs to
        final String title;   // title text (title rows) or the group title (others; may be null)
        final Object entity;
        final int originalPosition;
        final IndexableHeaderAdapter<?> header;

        Row(int type, String index, String title, Object entity, int originalPosition, IndexableHeaderAdapter<?> header) {
            this.type = type;
            this.index = index;
            this.title = title;
            this.entity = entity;
            this.originalPosition = originalPosition;
            this.header = header;
        }
    }

    private void refresh() {
        rows.clear();
        List<String> marks = new ArrayList<>();
        for (IndexableHeaderAdapter<?> header : headers) {
            String index = header.index();
            if (index != null && !marks.contains(index)) {
                marks.add(index);
            }
            if (header.indexTitle() != null && adapter != null) {
                rows.add(new Row(TYPE_TITLE, index, header.indexTitle(), null, -1, header));
            }
            List<?> items = header.items();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    rows.add(new Row(header.getItemViewType(), index, header.indexTitle(), items.get(i), i, header));
                }
            }
        }
        if (adapter != null) {
            String letter = null;
            for (IndexableAdapter.Entry e : adapter.entries()) {
                if (!e.letter.equals(letter)) {
                    letter = e.letter;
                    rows.add(new Row(TYPE_TITLE, letter, letter, null, -1, null));
                    if (!marks.contains(letter)) {
                        marks.add(letter);
                    }
                }
                rows.add(new Row(TYPE_CONTENT, letter, letter, e.entity, e.originalPosition, null));
            }
        }
        realAdapter.notifyDataSetChanged();
        indexBar.setMarks(marks);
        onListScrolled();
    }

    private int firstRowOf(String mark) {
        for (int i = 0; i < rows.size(); i++) {
            if (mark.equals(rows.get(i).index)) {
                return i;
            }
        }
        return -1;
    }

    private void scrollToMark(String mark) {
        int position = firstRowOf(mark);
        if (position < 0) {
            return;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    private int firstVisiblePosition() {
        if (recyclerView.getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
        return recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
    }

    private void onListScrolled() {
        int first = firstVisiblePosition();
        Row row = first >= 0 && first < rows.size() ? rows.get(first) : null;
        indexBar.setCurrent(row == null ? null : row.index);
        // Sticky title: hidden when off, when the top row's block has no title, or when the top row
        // is itself a title lying fully in view.
        String title = row == null ? null : row.title;
        boolean titleInPlace = row != null && row.type == TYPE_TITLE && recyclerView.getChildAt(0) != null
                && recyclerView.getChildAt(0).getTop() >= 0;
        if (!stickyEnable || adapter == null || title == null || titleInPlace) {
            stickyContainer.setVisibility(GONE);
            return;
        }
        if (stickyHolder == null) {
            stickyHolder = adapter.onCreateTitleViewHolder(stickyContainer);
            stickyContainer.addView(stickyHolder.itemView);
        }
        if (!title.equals(stickyTitle)) {
            stickyTitle = title;
            adapter.onBindTitleViewHolder(stickyHolder, title);
        }
        stickyContainer.setVisibility(VISIBLE);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    // ---- the RecyclerView adapter over the rows ----

    private final class RealAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) {
                return adapter.onCreateTitleViewHolder(parent);
            }
            if (viewType == TYPE_CONTENT) {
                return adapter.onCreateContentViewHolder(parent);
            }
            for (IndexableHeaderAdapter<?> header : headers) {
                if (header.getItemViewType() == viewType) {
                    return header.onCreateContentViewHolder(parent);
                }
            }
            throw new IllegalStateException("No header adapter has view type " + viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Row row = rows.get(position);
            if (row.type == TYPE_TITLE) {
                adapter.onBindTitleViewHolder(holder, row.title);
                return;
            }
            if (row.header != null) {
                row.header.bindContent(holder, row.entity);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        row.header.dispatchClick(v, holder.getAdapterPosition(), row.entity);
                    }
                });
            } else {
                final IndexableAdapter<?> owner = adapter;
                owner.bindContent(holder, row.entity);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        owner.dispatchClick(v, row.originalPosition, holder.getAdapterPosition(), row.entity);
                    }
                });
            }
        }
    }

    // ---- the index bar ----

    private final class IndexBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<String> marks = new ArrayList<>();
        private final int cell;
        private String current;
        private String touched;

        IndexBar(Context context) {
            super(context);
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
            paint.setTextSize(textSize);
            paint.setColor(0xFF666666);
            paint.setTextAlign(Paint.Align.CENTER);
            currentPaint.set(paint);
            currentPaint.setFakeBoldText(true);
            currentPaint.setColor(0xFF222222);
            cell = Math.round(textSize * 1.5f);
            int pad = dp(4);
            setPadding(pad, pad, pad, pad);
        }

        void setMarks(List<String> newMarks) {
            marks.clear();
            marks.addAll(newMarks);
            setVisibility(marks.isEmpty() ? GONE : VISIBLE);
            requestLayout();
            invalidate();
        }

        void setCurrent(String mark) {
            if (mark == null ? current != null : !mark.equals(current)) {
                current = mark;
                invalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = cell + getPaddingLeft() + getPaddingRight();
            int height = cell * marks.size() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }

        private float rowHeight() {
            return marks.isEmpty() ? cell : (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) marks.size();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = rowHeight();
            float x = getWidth() / 2f;
            for (int i = 0; i < marks.size(); i++) {
                String mark = marks.get(i);
                Paint p = mark.equals(touched != null ? touched : current) ? currentPaint : paint;
                Paint.FontMetrics fm = p.getFontMetrics();
                float center = getPaddingTop() + h * i + h / 2f;
                canvas.drawText(mark, x, center - (fm.ascent + fm.descent) / 2f, p);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (marks.isEmpty()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    int i = (int) ((event.getY() - getPaddingTop()) / rowHeight());
                    i = Math.max(0, Math.min(marks.size() - 1, i));
                    String mark = marks.get(i);
                    if (!mark.equals(touched)) {
                        touched = mark;
                        overlay.setText(mark);
                        overlay.setVisibility(VISIBLE);
                        scrollToMark(mark);
                        invalidate();
                    }
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touched = null;
                    overlay.setVisibility(GONE);
                    invalidate();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
