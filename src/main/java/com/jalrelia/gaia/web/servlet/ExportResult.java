/*
 * Extends Result with the bytes of an export and how to deliver them: file name, type, MIME, and
 * whether to answer as JSON instead of a download. All these fields are transient, so Java
 * serialization and Gson's default handling skip them, and only the Result part is carried.
 */
package com.jalrelia.gaia.web.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 导出结果：导出的内容（二进制流）及其文件名、类型、MIME。
 * 下载时的文件名取参数"attachment.name"；asJSON为true时不下载文件，而是将结果以JSON回复给客户端。
 */
public class ExportResult extends Result {

	private static final Logger logger = Logger.getLogger(ExportResult.class);

	/** 导出内容 */
	private transient ByteArrayOutputStream stream;

	/** 文件名 */
	private transient String fileName;

	/** 文件类型，如".csv"、"xlsx" */
	private transient String fileType;

	/** MIME类型 */
	private transient String mime;

	/** 是否以JSON回复而非下载文件 */
	private transient boolean asJson = false;

	public ExportResult(boolean success, String message) {
		super(success, message);
	}

	/**
	 * Defaults to false, so a result is a file download unless setAsJson(true) is called.
	 */
	public boolean asJSON() {
		return asJson;
	}

	public void setAsJson(boolean asJson) {
		this.asJson = asJson;
	}

	public ByteArrayOutputStream getStream() {
		return stream;
	}

	/**
	 * Stores the stream by reference; closeStream closes that same object.
	 */
	public void setStream(ByteArrayOutputStream stream) {
		this.stream = stream;
	}

	/**
	 * 关闭导出内容的流，未设置时不做处理
	 */
	public void closeStream() {
		// Does nothing when no stream was set. A close failure is logged, not thrown, so cleanup
		// code can call this without its own try block.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.error("关闭导出流失败", e);
			}
		}
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}
}
