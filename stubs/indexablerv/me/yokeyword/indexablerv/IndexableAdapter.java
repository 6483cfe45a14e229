// Replacement of indexablerv's class me.yokeyword.indexablerv.IndexableAdapter: the letter-grouped content of an IndexableLayout.
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the caller's list (by reference) and, on setDatas and notifyDataSetChanged, sorts its
 * entities by the pinyin of getFieldIndexBy() and groups them under their first letter, A to Z,
 * then "#" for anything else. Each group is shown as a title row then its content rows.
 */
public abstract class IndexableAdapter<T extends IndexableEntity> {

    public interface OnItemContentClickListener<T> {
        /** originalPosition: index in the list given to setDatas; currentPosition: row in the list view. */
        void onItemClick(View v, int originalPosition, int currentPosition, T entity);
    }

    /** One sorted entity with its group letter and its index in the caller's list. */
    static final class Entry {
        final String letter;
        final String pinyin;
        final Object entity;
        final int originalPosition;

        Entry(String letter, String pinyin, Object entity, int originalPosition) {
            this.letter = letter;
            this.pinyin = pinyin;
            this.entity = entity;
            this.originalPosition = originalPosition;
        }
    }

    private List<T> datas;
    private final List<Entry> entries = new ArrayList<>();
    private OnItemContentClickListener<T> contentClickListener;
    private Runnable observer;

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void setDatas(List<T> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    /** Processes the list again (it may have changed in place) and refreshes the layout showing it. */
    public void notifyDataSetChanged() {
        rebuild();
        if (observer != null) {
            observer.run();
        }
    }

    public void setOnItemContentClickListener(OnItemContentClickListener<T> listener) {
        this.contentClickListener = listener;
    }

    // ---- used by IndexableLayout ----

    void setObserver(Runnable observer) {
        this.observer = observer;
    }

    List<Entry> entries() {
        return entries;
    }

    @SuppressWarnings("unchecked")
    void bindContent(RecyclerView.ViewHolder holder, Object entity) {
        onBindContentViewHolder(holder, (T) entity);
    }

    @SuppressWarnings("unchecked")
    void dispatchClick(View v, int originalPosition, int currentPosition, Object entity) {
        if (contentClickListener != null) {
            contentClickListener.onItemClick(v, originalPosition, currentPosition, (T) entity);
        }
    }

    private void rebuild() {
        entries.clear();
        if (datas == null) {
            return;
        }
        for (int i = 0; i < datas.size(); i++) {
            T entity = datas.get(i);
            if (entity == null) {
                continue;
            }
            String pinyin = PinyinUtil.getPingYin(entity.getFieldIndexBy());
            entity.setFieldPinyinIndexBy(pinyin);
            entries.add(new Entry(letterOf(pinyin), pinyin, entity, i));
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                int byLetter = rank(a.letter) - rank(b.letter);
                if (byLetter != 0) {
                    return byLetter;
                }
                int byPinyin = a.pinyin.compareToIgnoreCase(b.pinyin);
                if (byPinyin != 0) {
                    return byPinyin;
                }
                return a.originalPosition - b.originalPosition;
            }
        });
    }

    static String letterOf(String pinyin) {
        if (pinyin.isEmpty()) {
            return "#";
        }
        char c = Character.toUpperCase(pinyin.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    private static int rank(String letter) {
        return "#".equals(letter) ? 26 : letter.charAt(0) - 'A';
    }
}
