/*
 * Wraps the application's Properties and gives typed read access with fixed defaults. Every typed
 * getter goes through getString, which trims the value and treats a blank entry as unset.
 * getProperty and getAllProperties skip that step and return raw values or the live Properties
 * object. Changes made with putProperty are therefore seen by every holder of this instance.
 */
package com.jalrelia.gaia.web.util;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 应用配置，内容来自应用的配置文件（如WEB-INF/setting.properties）。
 * 启动时创建一个实例，放入ServletContext的"app.setting"，同时作为Spring的bean "setting"。
 * 
 * 带类型读取的配置项（键名：默认值）：
 * <pre>
 * mutex.session.enabled        false             是否启用互斥登录（同一账号只保留一个会话）
 * server.event.enabled         false             是否启用服务器事件（IServerEventHandler）
 * sso.enabled                  false             是否启用单点登录（会话保存在sys_sessions并以Cookie传递）
 * auth.failed.warning.enabled  false             是否启用非法登录警戒线
 * web.login.page               /login.html       登录页，相对于应用的上下文路径
 * web.temp.upload.path         java.io.tmpdir    临时文件目录（异步导出的文件、临时上传）
 * web.upload.path              java.io.tmpdir    附件的存放目录
 * web.static.path              (空)              静态资源的根路径，模板中的resourceroot
 * dataview.template.path       /WEB-INF/dataview 数据视图模板的目录，相对于应用根目录
 * dataview.template.config     /WEB-INF/dataview/template.properties 数据视图模板的配置文件
 * app.domain                   (无)              会话Cookie的域名，为空时不设置
 * gaia.driver                  mysql             数据库类型：mysql或sqlserver
 * password.encryption          PLAIN             口令加密方式：PLAIN、MD5或SHA1
 * client.license               (空)              客户端许可
 * export.row.count             (调用者指定)      同步导出的最大行数
 * </pre>
 * 其他配置项由使用者以getProperty读取，如sos.storage.name、plugin.template.path、mq.*、mipush.*等。
 */
public class Setting {

	private static final Logger logger = Logger.getLogger(Setting.class);

	private static final String KEY_MUTEX_SESSION_ENABLED = "mutex.session.enabled";
	private static final String KEY_SERVER_EVENT_ENABLED = "server.event.enabled";
	private static final String KEY_SSO_ENABLED = "sso.enabled";
	private static final String KEY_AUTH_FAILED_WARNING_ENABLED = "auth.failed.warning.enabled";
	private static final String KEY_LOGIN_PAGE = "web.login.page";
	private static final String KEY_TEMP_UPLOAD_PATH = "web.temp.upload.path";
	private static final String KEY_UPLOAD_PATH = "web.upload.path";
	private static final String KEY_STATIC_PATH = "web.static.path";
	private static final String KEY_DATAVIEW_TEMPLATE_PATH = "dataview.template.path";
	private static final String KEY_DATAVIEW_TEMPLATE_CONFIG = "dataview.template.config";
	private static final String KEY_APP_DOMAIN = "app.domain";
	private static final String KEY_GAIA_DRIVER = "gaia.driver";
	private static final String KEY_PASSWORD_ENCRYPTION = "password.encryption";
	private static final String KEY_CLIENT_LICENSE = "client.license";
	private static final String KEY_EXPORT_ROW_COUNT = "export.row.count";

	private final Properties properties;

	/**
	 * @param properties 从配置文件读取的配置
	 */
	public Setting(Properties properties) {
		// A null argument becomes an empty Properties, so every getter falls back to its default
		// instead of failing.
		this.properties = properties != null ? properties : new Properties();
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Unlike getString, this returns a blank value as is instead of the default.
	 */
	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * 修改一个配置项（仅在内存中，不写回配置文件），值为null时删除该项
	 */
	public void putProperty(String key, String value) {
		// Removing on null is needed because Properties, being a Hashtable, rejects null values
		// with NullPointerException.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}

	public Properties getAllProperties() {
		// Returns the live object, not a copy, so a caller's edits change this Setting.
		return properties;
	}

	public boolean isMutexSessionEnabled() {
		// Each call rereads the property, so putProperty takes effect at once.
		return getBoolean(KEY_MUTEX_SESSION_ENABLED);
	}

	public boolean isServerEventEnabled() {
		return getBoolean(KEY_SERVER_EVENT_ENABLED);
	}

	public boolean isSSOEnabled() {
		return getBoolean(KEY_SSO_ENABLED);
	}

	public boolean isAuthFailedWarningLineEnabled() {
		return getBoolean(KEY_AUTH_FAILED_WARNING_ENABLED);
	}

	public String getLoginPage() {
		return getString(KEY_LOGIN_PAGE, "/login.html");
	}

	public String getTempUploadPath() {
		// Falls back to the JVM's java.io.tmpdir system property when the key is missing or blank.
		return getString(KEY_TEMP_UPLOAD_PATH, System.getProperty("java.io.tmpdir"));
	}

	public String getUploadPath() {
		return getString(KEY_UPLOAD_PATH, System.getProperty("java.io.tmpdir"));
	}

	public String getStaticPath() {
		return getString(KEY_STATIC_PATH, "");
	}

	public String getDataViewTemplatePath() {
		return getString(KEY_DATAVIEW_TEMPLATE_PATH, "/WEB-INF/dataview");
	}

	public String getDataViewTemplateConfigFile() {
		return getString(KEY_DATAVIEW_TEMPLATE_CONFIG, "/WEB-INF/dataview/template.properties");
	}

	public String getAppDomain() {
		// Returns null, not an empty string, when the domain is blank.
		return getString(KEY_APP_DOMAIN, null);
	}

	public String getGaiaDriver() {
		return getString(KEY_GAIA_DRIVER, "mysql");
	}

	public String getPasswordEncryption() {
		return getString(KEY_PASSWORD_ENCRYPTION, "PLAIN");
	}

	public String getClientLicense() {
		return getString(KEY_CLIENT_LICENSE, "");
	}

	/**
	 * 同步导出的最大行数
	 * 
	 * @param defaultValue 未配置或配置有误时的值
	 */
	public int getExportRowCount(int defaultValue) {
		// getString already trims, so " 500 " parses as 500; a negative number is returned as it
		// is.
		String value = getString(KEY_EXPORT_ROW_COUNT, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			// A value such as "5k" logs a warning and returns defaultValue instead of throwing.
			logger.warn(String.format("配置项%s的值有误：%s，将使用默认值：%d", KEY_EXPORT_ROW_COUNT, value, defaultValue));
			return defaultValue;
		}
	}

	/**
	 * 读取去掉首尾空白的值，未配置或为空时返回默认值
	 */
	private String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		// Because of this trim, typed getters never see surrounding spaces, so "true " still turns
		// a flag on.
		return value.trim();
	}

	private boolean getBoolean(String key) {
		// Boolean.parseBoolean accepts only "true", ignoring case, so "yes", "1" and an unset key
		// all count as false.
		return Boolean.parseBoolean(getString(key, "false"));
	}
}
