/*
 * Appends text to a file in the given charset, and creates the file first when it does not exist.
 */
package com.jalrelia.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * 文件工具类
 * 
 */
public class FileUtil {

	/**
	 * 将文本写入文件，如果原文件存在，则在原文件后面追加内容，否则创建新文件并写入内容
	 * 
	 * @param filename
	 *            文件所在路径
	 * @param text
	 *            文件内容
	 * @param encoding
	 *            文件编码
	 * @throws IOException
	 *             IO异常
	 */
	public static void appendText(String filename, String text, String encoding) throws IOException {
		Path path = Paths.get(filename);
		// If the file appears between this check and the write, CREATE_NEW throws
		// FileAlreadyExistsException instead of appending; an unknown encoding fails earlier, in
		// getBytes.
		if (!path.toFile().exists()) {
			Files.write(path, text.getBytes(encoding), StandardOpenOption.CREATE_NEW);
		} else {
			Files.write(path, text.getBytes(encoding), StandardOpenOption.APPEND);
		}
	}
}
