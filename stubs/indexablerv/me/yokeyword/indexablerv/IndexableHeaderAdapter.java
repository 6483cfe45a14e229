// Replacement of indexablerv's class me.yokeyword.indexablerv.IndexableHeaderAdapter: rows shown above the letter groups of an IndexableLayout.
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A block of rows above the letter groups: a title row with indexTitle (none when it is null),
 * then one content row per item of datas. index is the mark shown for this block in the index bar.
 * getItemViewType() is the RecyclerView view type of this block's content rows.
 */
public abstract class IndexableHeaderAdapter<T> {

    public interface OnItemHeaderClickListener<T> {
        /** currentPosition: row in the list view. */
        void onItemClick(View v, int currentPosition, T entity);
    }

    private final String index;
    private final String indexTitle;
    private final List<T> datas;
    private OnItemHeaderClickListener<T> headerClickListener;

    public IndexableHeaderAdapter(String index, String indexTitle, List<T> datas) {
        this.index = index;
        this.indexTitle = indexTitle;
        this.datas = datas;
    }

    public abstract int getItemViewType();

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void setOnItemHeaderClickListener(OnItemHeaderClickListener<T> listener) {
        this.headerClickListener = listener;
    }

    // ---- used by IndexableLayout ----

    String index() {
        return index;
    }

    String indexTitle() {
        return indexTitle;
    }

    List<T> items() {
        return datas;
    }

    @SuppressWarnings("unchecked")
    void bindContent(RecyclerView.ViewHolder holder, Object entity) {
        onBindContentViewHolder(holder, (T) entity);
    }

    @SuppressWarnings("unchecked")
    void dispatchClick(View v, int currentPosition, Object entity) {
        if (headerClickListener != null) {
            headerClickListener.onItemClick(v, currentPosition, (T) entity);
        }
    }
}
