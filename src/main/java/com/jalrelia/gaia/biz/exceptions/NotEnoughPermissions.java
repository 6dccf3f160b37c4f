/*
 * Checked exception raised when an account lacks a feature code; it keeps both values and appends
 * them after its fixed message in toString.
 */
package com.jalrelia.gaia.biz.exceptions;

/**
 * 缺少权限
 * 
 *
 */
public class NotEnoughPermissions extends Exception {

	private static final long serialVersionUID = 1L;
	private final String account;
	private final String featureCode;

	public NotEnoughPermissions(String account, String featureCode) {
		super("所需权限不足");
		this.account = account;
		this.featureCode = featureCode;
	}

	public String getAccount() {
		return account;
	}

	public String getFeatureCode() {
		return featureCode;
	}
	
	@Override
	public String toString() {
		return String.format("%s,account=%s,featureCode=%s",
				this.getMessage(),this.account,this.featureCode);
	}

}
