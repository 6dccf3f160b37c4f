/*
 * Models a system account: login name, stored password text, display name, status code, staff and
 * organization links, contact details, third-party app credentials, four spare text fields, a
 * remark and a creation time. status starts at STATUS_NORMAL, and the three STATUS_ constants name
 * its meaningful values, but setStatus takes any int. SysUsersVO.fromEntity copies most of these
 * fields but leaves out passwd, appId, appSecret, remark and stamp.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysUsers的实体对象（表sys_users），系统账号
 */

public class SysUsersEntity extends GAIAEntity {

	/** 账号已关闭 */
	public static final int STATUS_CLOSE = 0;
	/** 正常账号 */
	public static final int STATUS_NORMAL = 1;
	/** 口令被重置，需要用户重新设置口令 */
	public static final int STATUS_NEED_SET_PASSWORD = 2;

	/** 登录账号 */
	private String account;

	/** 口令（按设置的方式加密，默认MD5） */
	private String passwd;

	/** 用户名称 */
	private String name;

	/** 账号状态，见STATUS_* */
	private int status = STATUS_NORMAL;

	/** 员工编号 */
	private int staffId;

	/** 所属组织（sys_organizations.id） */
	private int orgId;

	/** 电话 */
	private String phone;

	/** 电子邮箱 */
	private String email;

	/** 第三方接入的appId */
	private String appId;

	/** 第三方接入的appSecret */
	private String appSecret;

	/** 扩展字段 */
	private String ext1;

	/**
	 * ext2 through ext4 are further free-form text slots like ext1; nothing here gives them
	 * meaning.
	 */
	private String ext2;

	private String ext3;

	private String ext4;

	/**
	 * Free text note; not carried into SysUsersVO.
	 */
	private String remark;

	/** 创建时间 */
	private Date stamp;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPasswd() {
		return passwd;
	}

	/**
	 * Stores the value as given; no encryption is applied in this setter.
	 */
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * No range check is made, so a value other than 0, 1 or 2 is stored as is.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public int getStaffId() {
		return staffId;
	}

	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	/**
	 * Kept as an ordinary field with no masking; SysUsersVO omits both appId and appSecret.
	 */
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	public String getExt4() {
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
