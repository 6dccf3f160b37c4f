/*
 * Stand-in for the Xiaomi push SDK (com.xiaomi.xmpush.server), NOT the real one.
 * The SDK is on no public registry; this class only has the members GAIA's MiPush calls,
 * plus getters so that what was sent can be read back from Sender.getSentMessages().
 */
package com.xiaomi.xmpush.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Message {
	private final String title;
	private final String payload;
	private final String restrictedPackageName;
	private final String description;
	private final Integer notifyType;
	private final Integer notifyId;
	private final int passThrough;
	private final Map<String, String> extra;

	private Message(Builder builder) {
		this.title = builder.title;
		this.payload = builder.payload;
		this.restrictedPackageName = builder.restrictedPackageName;
		this.description = builder.description;
		this.notifyType = builder.notifyType;
		this.notifyId = builder.notifyId;
		this.passThrough = builder.passThrough;
		this.extra = Collections.unmodifiableMap(new LinkedHashMap<String, String>(builder.extra));
	}

	public static final class Builder {
		private String title;
		private String payload;
		private String restrictedPackageName;
		private String description;
		private Integer notifyType;
		private Integer notifyId;
		private int passThrough;
		private final Map<String, String> extra = new LinkedHashMap<String, String>();

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder payload(String payload) {
			this.payload = payload;
			return this;
		}

		public Builder restrictedPackageName(String packageName) {
			this.restrictedPackageName = packageName;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder notifyType(Integer type) {
			this.notifyType = type;
			return this;
		}

		public Builder notifyId(Integer id) {
			this.notifyId = id;
			return this;
		}

		public Builder passThrough(int passThrough) {
			this.passThrough = passThrough;
			return this;
		}

		public Builder extra(String key, String value) {
			this.extra.put(key, value);
			return this;
		}

		public Message build() {
			return new Message(this);
		}
	}

	public String getTitle() {
		return title;
	}

	public String getPayload() {
		return payload;
	}

	public String getRestrictedPackageName() {
		return restrictedPackageName;
	}

	public String getDescription() {
		return description;
	}

	public Integer getNotifyType() {
		return notifyType;
	}

	public Integer getNotifyId() {
		return notifyId;
	}

	public int getPassThrough() {
		return passThrough;
	}

	public Map<String, String> getExtra() {
		return extra;
	}
}
