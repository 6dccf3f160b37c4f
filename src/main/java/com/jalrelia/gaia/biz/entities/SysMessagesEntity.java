/*
 * Data holder for an in-site message: title, short message and body, lifetime, priority, category,
 * action, business source and reference, sender and send time. Receivers and attachments are two
 * @GAIAChildren lists. As a result, resetDirty on a message walks both lists, removing children
 * marked DIRTY_DELETED and cleaning the rest.
 */
package com.jalrelia.gaia.biz.entities;

import com.jalrelia.gaia.biz.annotations.GAIAChildren;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysMessages的实体对象（表sys_messages），站内信
 * 	接收人与附件作为子实体随消息一起保存
 */

public class SysMessagesEntity extends GAIAEntity {

	private String title;

	private String message;

	private String body;

	/** 有效期，-1为永久 */
	private int lifetime;

	private int priority;

	private int category;

	private String action;

	/** 业务来源 */
	private String source;

	/** 业务参考 */
	private String sourceRef;

	/** 发送人，0为系统 */
	private int sender;

	/** 发送时间 */
	private Date stamp;

	/** 接收人(SysMessagesReceiversEntity) */
	@GAIAChildren
	private GAIAList receivers = new GAIAList();

	/** 附件(SysMessagesAttachmentsEntity) */
	@GAIAChildren
	private GAIAList attachments = new GAIAList();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getLifetime() {
		return lifetime;
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}

	public GAIAList getReceivers() {
		return receivers;
	}

	public void setReceivers(GAIAList receivers) {
		this.receivers = receivers;
	}

	public GAIAList getAttachments() {
		return attachments;
	}

	public void setAttachments(GAIAList attachments) {
		this.attachments = attachments;
	}
}
