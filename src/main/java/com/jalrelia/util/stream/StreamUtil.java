/*
 * Reads an input stream to its end in 4096-byte chunks, decodes all of the bytes as UTF-8, and
 * closes the stream even when reading fails.
 */
package com.jalrelia.util.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具类
 * 
 */
public class StreamUtil {
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * 读出流中全部内容，按UTF-8转换为字符串，读完后关闭流
	 * 
	 * @param is
	 *            输入流
	 * @return 流的内容
	 * @throws IOException
	 *             IO异常
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// Decoding once over the whole buffer keeps multi-byte characters intact even when
			// they are split across chunks.
			return new String(bos.toByteArray(), DEFAULT_ENCODING);
		} finally {
			is.close();
		}
	}
}
