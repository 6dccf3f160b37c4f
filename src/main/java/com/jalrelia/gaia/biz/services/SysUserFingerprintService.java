/*
 * Shared service over the "SysUserFingerprintBroker" mapping that lists a user's fingerprint rows
 * by account.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysUserFingerprintEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysUserFingerprintService extends GAIACommonService {

	/**
	 * Built on the first getInstance call, and only once.
	 */
	private static class SingletonHolder {
    private static final SysUserFingerprintService INSTANCE = new SysUserFingerprintService();
	}

	private SysUserFingerprintService() {
		super("SysUserFingerprintBroker");
	}

	public static SysUserFingerprintService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The query matches on the account argument alone and returns every matching row.
	 */
	public List<SysUserFingerprintEntity> listUserFingers(String account) throws Exception {
		Map queryArgs = new HashMap();
		queryArgs.put("account", account);
		return (List<SysUserFingerprintEntity>) getAllObjects(queryArgs);
	}
}
