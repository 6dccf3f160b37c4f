/*
 * Stand-in for the Xiaomi push SDK (com.xiaomi.xmpush.server), NOT the real one.
 * The SDK is on no public registry; this class only has the members GAIA's MiPush calls.
 * It sends nothing: it records each message it is asked to send in a static list
 * (getSentMessages()), logs "MiPush stand-in: sent <title> to <regId>" at INFO and answers
 * like a service that accepted the message (a message id, error code 0).
 */
package com.xiaomi.xmpush.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class Sender {
	private static final Logger logger = Logger.getLogger(Sender.class);
	private static final List<SentMessage> sentMessages = new CopyOnWriteArrayList<SentMessage>();
	private static final AtomicLong sequence = new AtomicLong();

	/** stand-in only: one message the stand-in was asked to send */
	public static class SentMessage {
		private final String appSecret;
		private final String regId;
		private final Message message;
		private final boolean sandbox;
		private final String messageId;

		SentMessage(String appSecret, String regId, Message message, boolean sandbox, String messageId) {
			this.appSecret = appSecret;
			this.regId = regId;
			this.message = message;
			this.sandbox = sandbox;
			this.messageId = messageId;
		}

		public String getAppSecret() {
			return appSecret;
		}

		public String getRegId() {
			return regId;
		}

		public Message getMessage() {
			return message;
		}

		public boolean isSandbox() {
			return sandbox;
		}

		public String getMessageId() {
			return messageId;
		}
	}

	private final String appSecret;

	public Sender(String appSecret) {
		this.appSecret = appSecret;
	}

	public Result send(Message message, String regId, int retries) throws IOException {
		String messageId = String.format("scm%d%06d", System.currentTimeMillis(), sequence.incrementAndGet() % 1000000);
		sentMessages.add(new SentMessage(appSecret, regId, message, Constants.isSandbox(), messageId));
		logger.info("MiPush stand-in: sent " + message.getTitle() + " to " + regId);
		return new Result(messageId, 0, null);
	}

	/** stand-in only: the messages sent so far, oldest first */
	public static List<SentMessage> getSentMessages() {
		return Collections.unmodifiableList(new ArrayList<SentMessage>(sentMessages));
	}

	/** stand-in only: forget the messages sent so far */
	public static void clearSentMessages() {
		sentMessages.clear();
	}
}
