/*
 * Holds one application version record and decides whether a version string supplied by a caller
 * is compatible with it.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 * TSysVersionMngr的实体对象
 */

public class SysVersionMngrEntity extends GAIAEntity{

	private String appName;

	private String version;

	private String releaseDesc;

	private String publishDate;

	private boolean activeVersion;

	private Date stamp;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getReleaseDesc() {
		return releaseDesc;
	}

	public void setReleaseDesc(String releaseDesc) {
		this.releaseDesc = releaseDesc;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public boolean isActiveVersion() {
		return activeVersion;
	}

	public void setActiveVersion(boolean activeVersion) {
		this.activeVersion = activeVersion;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}

	/**
	 * A string starting with app- is compared by its first two dot-separated parts, or by the
	 * first part alone when this.version has one part. Any other string must equal this.version
	 * exactly, and null gives false. Example: with version 2.3.1, app-2.3.9 gives true, while
	 * app-2.4 and app-2 give false. this.version must be non-null.
	 */
	public boolean isBlackwardCompatible(String compareToVersion){
		if(null != compareToVersion && compareToVersion.startsWith("app-")){
			String version = compareToVersion.substring("app-".length());
			String[] versions = version.split("\\.");
			String[] serverVersions = this.version.split("\\.");
			boolean compliable = false;
			if(serverVersions.length < 2 && versions.length < 1)
				compliable = false;
			else if(serverVersions.length < 2 && versions.length > 0)
				compliable = serverVersions[0].equals(versions[0]);
			else if(serverVersions.length > 1 && versions.length < 2)
				compliable = false;
			else
				compliable = serverVersions[0].equals(versions[0]) &&  serverVersions[1].equals(versions[1]);

			return compliable;
		}else{
			return this.version.equals(compareToVersion);
		}

	}
}
