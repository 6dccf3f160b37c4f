package com.jalrelia.gaia.biz.entities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 *
 * 说明： 临时附件实体
 */

public class TempAttachmentsEntity extends GAIAEntity {

	private String name;

	
	private long size;

	
	private String fileType;

	
	private String clientIp;

	
	private Date stamp;

	
	private int reserveTimes;

	
	private byte[] content;



	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * @return the fileType
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * @param fileType the fileType to set
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * @return the clientIp
	 */
	public String getClientIp() {
		return clientIp;
	}

	/**
	 * @param clientIp the clientIp to set
	 */
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * @return the stamp
	 */
	public Date getStamp() {
		return stamp;
	}

	/**
	 * @param stamp the stamp to set
	 */
	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}

	/**
	 * @return the reserveTimes
	 */
	public int getReserveTimes() {
		return reserveTimes;
	}

	/**
	 * @param reserveTimes the reserveTimes to set
	 */
	public void setReserveTimes(int reserveTimes) {
		this.reserveTimes = reserveTimes;
	}

	/**
	 * @return the content
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Reads the whole file into memory. fileType becomes the last extension with its dot, so
	 * "a.tar.gz" gives ".gz". A name without a dot becomes the fileType unchanged. The file stream
	 * is closed even when reading fails.
	 */
	public static TempAttachmentsEntity buildFromFile(File sourceFile) throws Exception{
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(sourceFile);
			TempAttachmentsEntity attachment = TempAttachmentsEntity.buildFromStream(fis);
			String name = sourceFile.getName();
			String extension = name;
		    if(extension.indexOf('.')!=-1)
		    	extension = name.substring(extension.lastIndexOf('.'));
			attachment.setName(sourceFile.getName());
			attachment.setFileType(extension);
			return attachment;
		}finally{
			if( null != fis)
				fis.close();
		}
	}

	/**
	 * Reads the stream to its end into memory and sets size to the byte count. The stream is left
	 * open for the caller to close. Name, fileType, clientIp and stamp stay unset.
	 */
	public static TempAttachmentsEntity buildFromStream(InputStream is) throws Exception{
		TempAttachmentsEntity attachment = new TempAttachmentsEntity();
		byte[] bytes = IOUtils.toByteArray(is);
		attachment.setContent(bytes);
		attachment.setSize(bytes.length);
		return attachment;
	}

	/**
	 * Overwrites targetFile with content, and content must not be null. The file stream is closed
	 * even if the copy fails.
	 */
	public void saveToFile(File targetFile)throws Exception{
		ByteArrayInputStream bis = new ByteArrayInputStream(content);
		FileOutputStream fos = new FileOutputStream(targetFile);
		try {
			IOUtils.copy(bis, fos);
		} finally {
			fos.close();
		}
		bis.close();
	}

	/**
	 * Writes content to os but neither flushes nor closes os; the caller owns it.
	 */
	public void saveToStream(OutputStream os)throws Exception{
		ByteArrayInputStream bis = new ByteArrayInputStream(content);
		IOUtils.copy(bis, os);
		bis.close();
	}
}
