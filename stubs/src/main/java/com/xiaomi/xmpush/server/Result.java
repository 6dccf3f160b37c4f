/*
 * Stand-in for the Xiaomi push SDK (com.xiaomi.xmpush.server), NOT the real one.
 * The SDK is on no public registry; this class only has the members GAIA's MiPush calls.
 * The stand-in Sender always answers as a service that accepted the message:
 * a message id, error code 0 and no reason.
 */
package com.xiaomi.xmpush.server;

public class Result {
	private final String messageId;
	private final Integer errorCode;
	private final String reason;

	Result(String messageId, Integer errorCode, String reason) {
		this.messageId = messageId;
		this.errorCode = errorCode;
		this.reason = reason;
	}

	public String getMessageId() {
		return messageId;
	}

	/** 0: success */
	public Integer getErrorCode() {
		return errorCode;
	}

	/** null when the message was accepted */
	public String getReason() {
		return reason;
	}
}
