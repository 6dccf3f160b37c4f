/*
 * Data holder for a generic uploaded attachment: original and stored names, file type and size,
 * the uploader's id and a time stamp. A source/sourceRef pair ties the file to the business record
 * it belongs to. The accessors do no validation.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysCommAttachment的实体对象（表sys_comm_attachment），通用附件
 */

public class SysCommAttachmentEntity extends GAIAEntity {

	/** 原始文件名 */
	private String orgName;

	/** 存放的相对路径（相对上传目录） */
	private String relativeName;

	private String fileType;

	/**
	 * This is a long so that sizes beyond the int range fit.
	 */
	private long fileSize;

	/**
	 * Together with sourceRef this names the owning business record; neither value is checked
	 * here.
	 */
	private String source;

	private String sourceRef;

	/** 上传人 */
	private int userId;

	private Date stamp;

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getRelativeName() {
		return relativeName;
	}

	public void setRelativeName(String relativeName) {
		this.relativeName = relativeName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
