/*
 * Data holder for one failed-login warning record: the account, the client IP and a time stamp. It
 * has plain accessors and inherits its dirty-state handling from GAIAEntity.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysAuthFailedWarningLine的实体对象（表sys_auth_failed_warning_line），登录失败警戒记录
 */

public class SysAuthFailedWarningLineEntity extends GAIAEntity {

	private String account;

	private String clientIp;

	private Date stamp;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
