/*
 * Binds a mobile device token to a user id, tagged with a device type, a project and a timestamp.
 * isIOS and isAndroid test deviceType against the two constants ignoring case, so "ios" and "IOS"
 * both count as iOS.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysUserDevices的实体对象（表sys_user_devices），用户的移动设备
 */

public class SysUserDevicesEntity extends GAIAEntity {

	/**
	 * Reference spellings for deviceType. setDeviceType accepts any string, and the checks below
	 * compare case-insensitively.
	 */
	public static final String DEVICE_TYPE_IOS = "iOS";
	public static final String DEVICE_TYPE_ANDROID = "Android";

	private int userId;

	private String deviceToken;

	/** iOS或Android */
	private String deviceType;

	private String project;

	private Date stamp;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}

	/**
	 * equalsIgnoreCase is called on the constant, so a null deviceType yields false instead of
	 * throwing.
	 */
	public boolean isIOS() {
		return DEVICE_TYPE_IOS.equalsIgnoreCase(deviceType);
	}

	/**
	 * Same null-tolerant, case-insensitive test; a type such as "Windows" makes both checks return
	 * false.
	 */
	public boolean isAndroid() {
		return DEVICE_TYPE_ANDROID.equalsIgnoreCase(deviceType);
	}
}
