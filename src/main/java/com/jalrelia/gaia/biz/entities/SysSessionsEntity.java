/*
 * Records one login session: its session id, the account and client address, a timeout length, and
 * the creation and last-access times. It has plain accessors only, and this class does not fix the
 * unit of timeOut.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysSessions的实体对象（表sys_sessions），登录会话
 */

public class SysSessionsEntity extends GAIAEntity {

	/**
	 * Key text of the session; no format is enforced here.
	 */
	private String sessionId;

	private String account;

	private String clientIP;

	/** 会话超时时长 */
	private int timeOut;

	/**
	 * createTime and lastAccess are both held by reference as mutable Dates; nothing here keeps
	 * lastAccess at or after createTime.
	 */
	private Date createTime;

	private Date lastAccess;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getLastAccess() {
		return lastAccess;
	}

	public void setLastAccess(Date lastAccess) {
		this.lastAccess = lastAccess;
	}
}
