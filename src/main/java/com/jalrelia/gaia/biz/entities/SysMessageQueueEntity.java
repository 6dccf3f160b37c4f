/*
 * Data holder for a queued message whose events are kept in a child GAIAList. Because that list is
 * marked @GAIAChildren, resetDirty cleans the jobs together with the message, and getDelta on it
 * yields the events to save.
 */
package com.jalrelia.gaia.biz.entities;

import com.jalrelia.gaia.biz.annotations.GAIAChildren;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysMessageQueue的实体对象（表sys_messages_queue），消息队列
 * 	事件(SysJobsEntity)作为子实体随消息一起保存
 */

public class SysMessageQueueEntity extends GAIAEntity {

	private String content;

	/** 消息键 */
	private String key;

	/** 接收人 */
	private String receiver;

	private String source;

	/** 0待处理 */
	private int state;

	private Date stamp;

	/** 事件(SysJobsEntity) */
	@GAIAChildren
	private GAIAList jobs = new GAIAList();

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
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

	public GAIAList getJobs() {
		return jobs;
	}

	public void setJobs(GAIAList jobs) {
		this.jobs = jobs;
	}
}
