/*
 * Data holder for one attachment of an in-site message, tied to the message by messageId, with the
 * file's name, type, stored relative path and size.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysMessagesAttachments的实体对象（表sys_messages_attachments），站内信附件
 */

public class SysMessagesAttachmentsEntity extends GAIAEntity {

	/**
	 * This is 0 until it is set; nothing here copies the parent message's id into it.
	 */
	private int messageId;

	/** 文件名 */
	private String name;

	private String fileType;

	/** 存放的相对路径 */
	private String relativeName;

	private long fileSize;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getRelativeName() {
		return relativeName;
	}

	public void setRelativeName(String relativeName) {
		this.relativeName = relativeName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
