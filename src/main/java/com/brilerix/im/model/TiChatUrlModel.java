/*
 * Holds link preview fields, plus two helpers that split message text at the first link marker
 * found: one returns the address, the other the text before it.
 */
package com.brilerix.im.model;

import com.brilerix.ticommon.tiutil.TiFieldAnnotation;

public class TiChatUrlModel {
    @TiFieldAnnotation(id = 1)
    public String address;
    @TiFieldAnnotation(id = 2)
    public String title;
    @TiFieldAnnotation(id = 3)
    public String shortDesc;
    @TiFieldAnnotation(id = 4)
    public String thumbUrl;
    @TiFieldAnnotation(id = 5)
    public String sourceName;
    @TiFieldAnnotation(id = 6)
    public String sourceIconUrl;

    public static String anylistAddress(String text) {
        String temp = "";
        if (text.contains("http://")) {
            temp = text.substring(text.indexOf("http://"));
        } else if (text.contains("https://")) {
            temp = text.substring(text.indexOf("https://"));
        } else if (text.contains("www.")) {
            temp = text.substring(text.indexOf("www."));
        }
        if (temp.contains(" ")) {
            temp = temp.substring(0, temp.indexOf(" "));
        }
        return temp;
    }

    public static String anylistTitle(String text) {
        String temp = "";
        if (text.contains("http://")) {
            temp = text.substring(0, text.indexOf("http://"));
        } else if (text.contains("https://")) {
            temp = text.substring(0, text.indexOf("https://"));
        } else if (text.contains("www.")) {
            temp = text.substring(0, text.indexOf("www."));
        }
        if (temp.length() == 0)
            return "网页链接";
        else
            return temp;
    }
}
