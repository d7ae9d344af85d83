/*
 * Orders contacts by nameIndex, with '#' after every other index. Contacts with equal indexes are
 * ordered by nickName, character by character, using PYDic.getKey, and a shorter name that is a
 * prefix of another comes first.
 */
package com.brilerix.im.util;

import com.brilerix.im.model.TiContactInfo;
import com.brilerix.utils.PYDic;

import java.util.Comparator;

/**
 * 按姓名首字母排序
 */
public class TiSortByName implements Comparator<TiContactInfo> {
	@Override
	public int compare(TiContactInfo arg0, TiContactInfo arg1) {
		if (arg0.nameIndex == arg1.nameIndex
				|| (arg0.nameIndex != null && arg0.nameIndex.equals(arg1.nameIndex))) {
			int i = 0;
			for (i = 0; i < arg0.nickName.length(); i++) {
				// arg1's name ended first, so arg0 sorts after it.
				if (arg1.nickName.length() <= i)
					return 1;
				if (PYDic.getKey(arg0.nickName.charAt(i)) > PYDic.getKey(arg1.nickName
						.charAt(i)))
					return 1;
				if (PYDic.getKey(arg0.nickName.charAt(i)) < PYDic.getKey(arg1.nickName
						.charAt(i)))
					return -1;
			}
			if (arg0.nickName.length() < arg1.nickName.length()) {
				return -1;
			} else if (arg0.nickName.length() == arg1.nickName.length()) {
				return 0;
			} else {
				return 1;
			}
		} else {
			// Example: arg0 'A' (65) and arg1 '#' (35) gives arg0 > arg1, then arg1 is '#', so -1
			// puts 'A' first.
			if (arg0.nameIndex > arg1.nameIndex) {
				if (arg1.nameIndex == '#')
					return -1;
				return 1;
			} else {
				if (arg0.nameIndex == '#')
					return 1;
				return -1;
			}
		}
	}
}
