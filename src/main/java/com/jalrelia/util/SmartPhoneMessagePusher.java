/*
 * Pushes one title and message to lists of iOS and Android device tokens by handing them to APNs
 * and MiPush, using settings gathered in a builder. Callers get a builder from getBuilder, chain
 * setters, then call build; the pusher keeps that builder and reads its values on every send. The
 * two platforms are sent independently, so a failure or an empty list on one side does not stop
 * the other.
 */
package com.jalrelia.util;

import com.jalrelia.util.android.MiPush;
import com.jalrelia.util.ios.APNs;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 智能手机消息推送实现（IOS：APNs；Android：小米push）
 * 已废弃，请直接使用相关类的实现
 *
 */
@Deprecated
public final class SmartPhoneMessagePusher {
	private final static Logger logger = Logger.getLogger(SmartPhoneMessagePusher.class);
	/**
	 * This is the same object the caller configured, not a copy, so setters called on it after
	 * build change later sends.
	 */
	private MessagePusherBuilder builder;

	public static class MessagePusherBuilder {
		/**
		 * Both platforms default to sandbox, and the MiPush and password strings default to empty;
		 * the p12 path stays null until it is set.
		 */
		private boolean androidInSandBox = true;
		private boolean iosInSandBox = true;
		private String mipushPackageName = "";
		private String mipushSecretKey = "";
		private String p12file;
		private String p12pwd = "";

		public boolean isAndroidInSandBox() {
			return androidInSandBox;
		}

		/**
		 * Every setter returns this so that calls can be chained before build.
		 */
		public MessagePusherBuilder setAndroidInSandBox(boolean androidInSandBox) {
			this.androidInSandBox = androidInSandBox;
			return this;
		}

		public boolean isIosInSandBox() {
			return iosInSandBox;
		}

		public MessagePusherBuilder setIosInSandBox(boolean iosInSandBox) {
			this.iosInSandBox = iosInSandBox;
			return this;
		}

		public String getMiPushPackageName() {
			return mipushPackageName;
		}

		public MessagePusherBuilder setMiPushPackageName(String mipushPackageName) {
			this.mipushPackageName = mipushPackageName;
			return this;
		}

		public String getMiPushSecretKey() {
			return mipushSecretKey;
		}

		public MessagePusherBuilder setMiPushSecretKey(String mipushSecretKey) {
			this.mipushSecretKey = mipushSecretKey;
			return this;
		}

		public String getP12file() {
			return p12file;
		}

		public MessagePusherBuilder setP12file(String p12file) {
			this.p12file = p12file;
			return this;
		}

		public String getP12pwd() {
			return p12pwd;
		}

		public MessagePusherBuilder setP12pwd(String p12pwd) {
			this.p12pwd = p12pwd;
			return this;
		}

		public SmartPhoneMessagePusher build() {
			return new SmartPhoneMessagePusher(this);
		}
	}

	private SmartPhoneMessagePusher(MessagePusherBuilder builder) {
		this.builder = builder;
	}

	public static MessagePusherBuilder getBuilder() {
		return new MessagePusherBuilder();
	}

	/**
	 * 发送消息
	 * 
	 * @param title
	 *            消息标题
	 * @param message
	 *            消息内容
	 * @param iosDevices
	 *            IOS设备
	 * @param androidDevices
	 *            安卓设备
	 * @param customFields
	 *            自定义字段
	 */
	@Deprecated
	public void sendThroughSmartPhone(String title, String message, List<String> iosDevices, List<String> androidDevices,
			Map<String, String> customFields) {
		// send ios message
		if (iosDevices.size() > 0) {
			logger.debug(String.format("there are %d IOS devices to push message", iosDevices.size()));
			// Exceptions from the iOS send are logged at debug level and swallowed, so Android
			// sending still runs and the caller sees no error.
			try {
				APNs.sendMessageToDevice(builder.getP12file(), builder.getP12pwd(), iosDevices.toArray(new String[0]),
						message, title, builder.isIosInSandBox(), customFields);
			} catch (Exception ex) {
				logger.debug("向该用户的iOS设备发送消息推送失败。", ex);
			}
		} else {
			logger.warn("iOS device is empty");
		}
		// send android message
		if (androidDevices.size() > 0) {
			logger.debug(String.format("there are %d Android devices to push message", androidDevices.size()));
			try {
				// The tokens go to MiPush as an array along with the sandbox flag, which MiPush
				// turns into useSandbox or useOfficial.
				MiPush.sendMessageToDevice(builder.getMiPushPackageName(), builder.getMiPushSecretKey(), androidDevices
						.toArray(new String[0]), message, title, builder.isAndroidInSandBox(), customFields);
			} catch (Exception ex) {
				logger.debug("向该用户的Android设备发送消息推送失败。", ex);
			}
		} else {
			logger.warn("Android device is empty");
		}
	}
}
