/*
 * Holds one user setting as a key name and key value pair tied to a user id; plain accessors.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysUserProfile的实体对象（表sys_user_profile），用户设置
 */

public class SysUserProfileEntity extends GAIAEntity {

	/**
	 * Boxed Integer, so it stays null until set rather than defaulting to 0.
	 */
	private Integer userId;

	private String keyName;

	private String keyValue;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
}
