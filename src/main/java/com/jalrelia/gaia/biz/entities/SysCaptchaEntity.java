/*
 * Data holder for a stored captcha found by its key. It keeps the captcha serialized as JSON, the
 * class name needed to restore it and a time stamp, with plain accessors that neither check nor
 * convert anything.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysCaptcha的实体对象（表sys_captcha），验证码
 */

public class SysCaptchaEntity extends GAIAEntity {

	private String key;

	/** 验证码对象的JSON */
	private String captcha;

	/** 验证码对象的类名 */
	private String captchaClass;

	private Date stamp;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public String getCaptchaClass() {
		return captchaClass;
	}

	public void setCaptchaClass(String captchaClass) {
		this.captchaClass = captchaClass;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
