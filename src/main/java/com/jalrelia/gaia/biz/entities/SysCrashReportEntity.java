/*
 * Data holder for one client crash report: application name and version, device type and model, OS
 * version, the reporting user by id and account, the crash text and a time stamp. All fields are
 * plain values with unchecked accessors. Persistence state comes from GAIAEntity, so a freshly
 * built report starts as DIRTY_NEW and counts as new on save.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysCrashReport的实体对象（表sys_crash_report），客户端崩溃报告
 */

public class SysCrashReportEntity extends GAIAEntity {

	private String appName;

	private String appVersion;

	private String deviceType;

	private String deviceModel;

	private String osVersion;

	/**
	 * This is an int, so a report without a user holds 0 unless it is set.
	 */
	private int userId;

	private String account;

	/** 崩溃信息 */
	private String report;

	private Date stamp;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
