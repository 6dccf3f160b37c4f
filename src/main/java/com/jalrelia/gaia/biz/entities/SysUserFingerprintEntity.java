/*
 * Stores one named fingerprint blob for a user, with a timestamp; plain accessors.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysUserFingerprint的实体对象（表sys_user_fingerprint），用户指纹
 */

public class SysUserFingerprintEntity extends GAIAEntity {

	/**
	 * Boxed Integer, so unlike the int ids elsewhere it can be null when unset.
	 */
	private Integer userId;

	private String name;

	/**
	 * The array is stored and returned by reference, so edits by a caller change this entity's
	 * data.
	 */
	private byte[] fingerPrint;

	private Date stamp;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getFingerPrint() {
		return fingerPrint;
	}

	public void setFingerPrint(byte[] fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
