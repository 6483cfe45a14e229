// Replacement of indexablerv's interface me.yokeyword.indexablerv.IndexableEntity: an item of the indexed list.
package me.yokeyword.indexablerv;

public interface IndexableEntity {

    /** The text the list sorts and groups by (e.g. a name). */
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    /** Given the pinyin of getFieldIndexBy() when the adapter's data is processed. */
    void setFieldPinyinIndexBy(String pinyin);
}
