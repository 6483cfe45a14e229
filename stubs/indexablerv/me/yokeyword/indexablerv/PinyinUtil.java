// Replacement of indexablerv's class me.yokeyword.indexablerv.PinyinUtil: Chinese text to pinyin, handing on to pinyin4j.
package me.yokeyword.indexablerv;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Each Chinese character becomes its first toneless lower-case reading, e.g. "中国" gives
     * "zhongguo"; every other character is kept as it is. Null gives "".
     */
    public static String getPingYin(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(input.length() * 3);
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            String[] readings = null;
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                try {
                    synchronized (FORMAT) {
                        readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    readings = null;
                }
            }
            if (readings != null && readings.length > 0) {
                out.append(readings[0]);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
