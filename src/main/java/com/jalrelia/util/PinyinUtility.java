/*
 * Builds a string of initials by replacing each Chinese character with the first letter of its
 * pinyin and passing every other character through unchanged.
 */
package com.jalrelia.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 拼音工具类
 * 
 */
public class PinyinUtility {

	/**
	 * 取汉字拼音的首字母，例如“中国abc”返回“zgabc”，非汉字字符原样保留
	 * 
	 * @param value
	 *            字符串
	 * @return 拼音首字母串，value为null时返回null
	 */
	public static String getPinYinHeadChar(String value) {
		if (null == value) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(ch);
			if (null != pinyins && pinyins.length > 0 && pinyins[0].length() > 0) {
				// For a character with several readings, only the first returned reading is used.
				sb.append(pinyins[0].charAt(0));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
