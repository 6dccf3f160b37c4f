package com.jalrelia.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 字符串工具类
 * 
 */
public class StringUtil {
	private static final char[] NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
	/**
	 * One shared SecureRandom instance is used by every call.
	 */
	private static final Random random = new SecureRandom();

	/**
	 * 判断字符串是否为null或空串
	 * 
	 * @param value
	 *            字符串
	 * @return null或长度为0时返回true
	 */
	public static boolean isNullOrEmpty(String value) {
		return null == value || value.length() == 0;
	}

	/**
	 * 用分隔符连接字符串数组，null元素按空串处理
	 * 
	 * @param values
	 *            字符串数组
	 * @param separator
	 *            分隔符
	 * @return 连接后的字符串，数组为null时返回空串
	 */
	public static String join(String[] values, String separator) {
		if (null == values) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0 && null != separator) {
				sb.append(separator);
			}
			if (null != values[i]) {
				sb.append(values[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * 截取字符串，使其长度不超过指定长度
	 * 
	 * @param value
	 *            字符串
	 * @param maxLength
	 *            最大长度（字符数）
	 * @return 截取后的字符串，null时返回null
	 */
	public static String cut(String value, int maxLength) {
		if (null == value || value.length() <= maxLength) {
			return value;
		}
		// A negative maxLength returns an empty string instead of making substring throw; for
		// example, cut("abc", -1) gives "".
		return value.substring(0, Math.max(maxLength, 0));
	}

	/**
	 * 生成一个随机的、可用作Java标识符（也可用作SQL别名）的名称：前缀 + 名称 + "_" + 随机小写字母或数字
	 * 
	 * @param prefix
	 *            前缀，可为null
	 * @param name
	 *            名称，可为null
	 * @param randomLength
	 *            随机部分的长度
	 * @return 随机名称
	 */
	public static String generateRandomJavaName(String prefix, String name, int randomLength) {
		StringBuilder sb = new StringBuilder();
		if (null != prefix) {
			sb.append(prefix);
		}
		if (null != name) {
			sb.append(name);
		}
		// The separator is always appended, so the builder is never empty and charAt(0) below
		// always has a character.
		sb.append('_');
		for (int i = 0; i < randomLength; i++) {
			sb.append(NAME_CHARS[random.nextInt(NAME_CHARS.length)]);
		}
		// Only the first character is checked. For example, prefix "1a", no name and length 2 give
		// "_1a_" plus two random characters.
		if (!Character.isJavaIdentifierStart(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}
}
