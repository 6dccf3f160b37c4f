/*
 * Enum of permissions, each pairing a feature code with a display name; toString renders both as
 * quoted JSON-style pairs without enclosing braces.
 */
package com.jalrelia.gaia.biz.permission;

public enum FilterPermission {

	Global("filter.organization.global.visible", "可视全部组织");
	
	private final String featureCode;
	private final String name;
	
	private FilterPermission(String code, String name) {
		this.featureCode = code;
		this.name = name;
	}

	public String getFeatureCode() {
		return featureCode;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return String.format("\"name\":\"%s\",\"featureCode\":\"%s\"", this.name, this.featureCode);
	}	
}
