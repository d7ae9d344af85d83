package com.brilerix.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names for contact search and sorting. A Chinese character counts by the first reading
 * pinyin4j lists for it, written without tone and with v for ü; any other character stands for
 * itself.
 */
public class PYDic {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Lower-case pinyin of a Chinese character, or null for any other character.
     */
    private static String pinyin(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * The pinyin of every character joined in lower case, e.g. "张三a" gives "zhangsana".
     */
    public static String getPYString(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String py = pinyin(text.charAt(i));
            builder.append(py != null ? py : String.valueOf(Character.toLowerCase(text.charAt(i))));
        }
        return builder.toString();
    }

    /**
     * One upper-case initial per character, so a match keeps the position it has in the name,
     * e.g. "张三a" gives "ZSA".
     */
    public static String getIndexString(String text) {
        char[] initials = new char[text.length()];
        for (int i = 0; i < initials.length; i++) {
            String py = pinyin(text.charAt(i));
            initials[i] = Character.toUpperCase(py != null ? py.charAt(0) : text.charAt(i));
        }
        return new String(initials);
    }

    /**
     * The index letter 'A' to 'Z' of a name's first character, or '#' when it has none.
     */
    public static Character getChar(char c) {
        char initial = getIndexString(String.valueOf(c)).charAt(0);
        return initial >= 'A' && initial <= 'Z' ? initial : '#';
    }

    /**
     * Sort key of one character: letters and Chinese characters by their spelling in base 27 over
     * six places (the longest syllable), so "a" comes before "ai" and 'A' before 阿; any other
     * character keeps its code, which is below every spelling.
     */
    public static int getKey(char c) {
        String py = pinyin(c);
        if (py == null) {
            if (!isLetter(c)) {
                return c;
            }
            py = String.valueOf(Character.toLowerCase(c));
        }
        int key = 0;
        for (int i = 0; i < 6; i++) {
            key = key * 27 + (i < py.length() ? py.charAt(i) - 'a' + 1 : 0);
        }
        return key;
    }
}
