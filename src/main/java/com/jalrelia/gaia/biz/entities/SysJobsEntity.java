/*
 * Data holder for one event of a message-queue entry: type, target, state, retry count, remark and
 * time stamp, tied to its message through messageId.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysJobs的实体对象（表sys_jobs），消息队列的事件
 */

public class SysJobsEntity extends GAIAEntity {

	/** 所属消息（sys_messages_queue.id） */
	private Integer messageId;

	private String jobType;

	private String target;

	private int state;

	/**
	 * This is a plain counter that nothing here increments.
	 */
	private int retries;

	private String remark;

	private Date stamp;

	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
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
