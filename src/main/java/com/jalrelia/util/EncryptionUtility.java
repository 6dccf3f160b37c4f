/*
 * Computes MD5 or SHA-1 digests of a byte array and returns them as lowercase hexadecimal text.
 */
package com.jalrelia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要（加密）工具类
 * 
 */
public class EncryptionUtility {
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	/**
	 * 计算MD5摘要
	 * 
	 * @param data
	 *            数据
	 * @return 32位小写十六进制字符串
	 */
	public static String getMD5Str(byte[] data) {
		return digest("MD5", data);
	}

	/**
	 * 计算SHA-1摘要
	 * 
	 * @param data
	 *            数据
	 * @return 40位小写十六进制字符串
	 */
	public static String getSHA1Str(byte[] data) {
		return digest("SHA-1", data);
	}

	private static String digest(String algorithm, byte[] data) {
		try {
			// A new MessageDigest is created on each call, so no instance is shared between
			// threads.
			byte[] bytes = MessageDigest.getInstance(algorithm).digest(data);
			char[] hex = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// The mask removes the sign bits that >> copies in for negative bytes; byte 0xAB
				// (-85) gives index 10 and then 11, which writes "ab".
				hex[i * 2] = HEX_CHARS[(bytes[i] >> 4) & 0x0f];
				hex[i * 2 + 1] = HEX_CHARS[bytes[i] & 0x0f];
			}
			return new String(hex);
		} catch (NoSuchAlgorithmException ex) {
			// MD5和SHA-1是每个JRE必须提供的算法
			throw new IllegalStateException(algorithm + " is not available", ex);
		}
	}
}
