/*
 * Data holder for one receiver of an in-site message: the message id, the receiver id, the read
 * state and the read time.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysMessagesReceivers的实体对象（表sys_messages_receivers），站内信接收人
 */

public class SysMessagesReceiversEntity extends GAIAEntity {

	private int messageId;

	private int receiverId;

	/** 0未读，1已读 */
	private int state;

	/**
	 * Nothing here fills this in when state changes to 1; the two are set independently.
	 */
	private Date readTime;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getReadTime() {
		return readTime;
	}

	public void setReadTime(Date readTime) {
		this.readTime = readTime;
	}
}
