/*
 * Sends one notification through Xiaomi push to each device token in turn. It picks sandbox or
 * official mode, builds a single message with optional extra fields, and logs each result.
 */
package com.jalrelia.util.android;

import com.xiaomi.xmpush.server.Constants;
import com.xiaomi.xmpush.server.Message;
import com.xiaomi.xmpush.server.Result;
import com.xiaomi.xmpush.server.Sender;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 小米PUSH API
 *
 */
public class MiPush {
	private static final Logger logger = Logger.getLogger(MiPush.class);

	public static void sendMessageToDevice(String packageName, String appSecretKey, String[] deviceTokens, String message,
			String title, boolean sandBox) throws Exception {
		// Performs the same send with no extra fields.
		sendMessageToDevice(packageName, appSecretKey, deviceTokens, message, title, sandBox, null);
	}

	public static void sendMessageToDevice(String packageName, String appSecretKey, String[] deviceTokens, String message,
			String title, boolean sandBox, Map<String, String> customFields) throws Exception {
		// The mode is set through static Constants calls on every call, before the Sender is
		// created.
		if (sandBox) {
			Constants.useSandbox();
		} else {
			Constants.useOfficial();
		}
		Sender sender = new Sender(appSecretKey);
		String notificationTitle = title == null ? "消息通知" : title;
		Message.Builder builder = new Message.Builder().title(notificationTitle).payload(message).restrictedPackageName(packageName)
				.description(message).notifyType(1).notifyId((int) new Date().getTime()).passThrough(0);
		if (null != customFields) {
			for (String key : customFields.keySet()) {
				builder.extra(key, customFields.get(key));
			}
		}
		Message msg = builder.build();
		for (String deviceToken : deviceTokens) {
			Result result = sender.send(msg, deviceToken, 0);
			// A non-null reason is only logged as an error; the loop moves on to the next token
			// and nothing is thrown.
			if (null != result.getReason()) {
				logger.error(
						"MessageId: " + result.getMessageId() + " ErrorCode: " + result.getErrorCode().toString() + " Reason: "
								+ result.getReason());
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(result.getMessageId());
				}
			}
		}
	}

}
