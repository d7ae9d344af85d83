/*
 * Orders LoginInfo entries by user name. Names are first compared by the group character
 * PYDic.getChar gives for their first character, with the '#' group placed after all others.
 * Within a group, names are compared position by position using PYDic.getKey, and a name that is a
 * prefix of the other sorts first.
 */
package com.brilerix.utils;

import com.brilerix.im.model.LoginInfo;

import java.util.Comparator;

public class TiSortByName implements Comparator<LoginInfo> {
    @Override
    public int compare(LoginInfo loginInfo, LoginInfo loginInfo1) {
        // An empty name makes charAt(0) throw StringIndexOutOfBoundsException, so every name
        // compared needs at least one character.
        Character char_s = PYDic.getChar(loginInfo.userInfo.getName().charAt(0));
        Character char_t = PYDic.getChar(loginInfo1.userInfo.getName().charAt(0));
        if (char_s == char_t) {
            for (int i = 0; i < loginInfo.userInfo.getName().length(); i++) {
                // The second name ran out while every earlier key matched, so the longer first
                // name sorts after it.
                if (loginInfo1.userInfo.getName().length() <= i) {
                    return 1;
                }
                int s = PYDic.getKey(loginInfo.userInfo.getName().charAt(i));
                int t = PYDic.getKey(loginInfo1.userInfo.getName().charAt(i));
                if (s > t) {
                    return 1;
                } else if (s < t) {
                    return -1;
                }
            }
            if (loginInfo.userInfo.getName().length() < loginInfo1.userInfo.getName().length()) {
                return -1;
            } else if (loginInfo.userInfo.getName().length() == loginInfo1.userInfo.getName().length()) {
                return 0;
            }
            return 1;
        } else if (char_s > char_t) {
            // For example, groups 'A' and '#' give char_s greater than char_t, and this returns
            // -1, so the '#' entry sorts after the 'A' entry.
            if (char_t == '#') {
                return -1;
            }
            return 1;
        } else if (char_s == '#') {
            return 1;
        }
        return -1;
    }
}
