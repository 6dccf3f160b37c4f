/*
 * Data holder for a mutually exclusive login session: account, session id, client IP, remark, a
 * state flag and a time stamp.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysMutexSession的实体对象（表sys_mutex_session），互斥会话
 */

public class SysMutexSessionEntity extends GAIAEntity {

	private String account;

	private String sessionId;

	private String clientIP;

	private String remark;

	/** 1有效，0已被踢出或登出 */
	private int state = 1;

	private Date stamp;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
