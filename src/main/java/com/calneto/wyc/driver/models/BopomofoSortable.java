/*
 * Orders items by the first letter of the uppercase pinyin of their sortable string, and puts A to
 * Z ahead of any other initial such as "#".
 */
package com.calneto.wyc.driver.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import me.yokeyword.indexablerv.PinyinUtil;

public abstract class BopomofoSortable implements Comparable<BopomofoSortable> {

    private String pinyin = "";

    private String mInitial;


    @NonNull
    public abstract String getSortableString();

    /**
     * Does not cache: while the field is empty it converts on every call, and if conversion throws
     * it returns the empty field.
     */
    public String getPinyin() {
        if (TextUtils.isEmpty(pinyin)) {
            try {
                return PinyinUtil.getPingYin(getSortableString()).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pinyin;
    }

    /**
     * Stores the converted pinyin so that later calls skip the conversion.
     */
    public String getInitial() {
        if (TextUtils.isEmpty(pinyin)) {
            pinyin = getPinyin();
        }
        // An empty name, or a pinyin that could not be made, goes to the "#" group.
        String initial = pinyin.replace(" ","");
        return initial.isEmpty() ? "#" : initial.substring(0, 1);
    }

    @Override
    public int compareTo(@NonNull BopomofoSortable another) {
        // A one-character string's hashCode equals its char code, so these values compare
        // characters; for example, "B" (66) minus "A" (65) gives 1.
        int hashCode1 = this.getInitial().hashCode();
        int hashCode2 = another.getInitial().hashCode();

        // True when the initial lies outside A to Z; such items sort after every letter.
        boolean isEnglishOrder1 = hashCode1 < "A".hashCode() || hashCode1 > "Z".hashCode();
        boolean isEnglishOrder2 = hashCode2 < "A".hashCode() || hashCode2 > "Z".hashCode();
        if (isEnglishOrder1 && !isEnglishOrder2) {
            return 1;
        } else if (!isEnglishOrder1 && isEnglishOrder2) {
            return -1;
        }
        return hashCode1 - hashCode2;
    }
}
