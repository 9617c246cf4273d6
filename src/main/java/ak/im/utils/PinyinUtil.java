package ak.im.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names, for sorting and searching: Chinese characters become their pinyin, other
 * characters stay as they are.
 */
public final class PinyinUtil {
    private PinyinUtil() {
    }

    private static HanyuPinyinOutputFormat format() {
        HanyuPinyinOutputFormat f = new HanyuPinyinOutputFormat();
        f.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        f.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        f.setVCharType(HanyuPinyinVCharType.WITH_V);
        return f;
    }

    private static String pinyinOf(char c, HanyuPinyinOutputFormat f) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, f);
            return all == null || all.length == 0 ? null : all[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    /** The text with each Chinese character replaced by its pinyin: "张三" gives "zhangsan". */
    public static String getPingYin(String text) {
        if (text == null) return "";
        HanyuPinyinOutputFormat f = format();
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = pinyinOf(c, f);
            sb.append(py != null ? py : String.valueOf(c));
        }
        return sb.toString();
    }

    /** The first letter of each character's pinyin: "张三" gives "zs". */
    public static String getPinYinHeadChar(String text) {
        if (text == null) return "";
        HanyuPinyinOutputFormat f = format();
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String py = pinyinOf(c, f);
            sb.append(py != null ? py.charAt(0) : c);
        }
        return sb.toString();
    }
}
