/*
 * Singleton service for captcha records addressed by a string key. It can check that a key exists,
 * load the record, or delete it. Reads open and close a session without committing, and deletion
 * goes through the inherited removeEntity.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysCaptchaEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class SysCaptchaService extends GAIACommonService {
	
	private static class SingletonHolder{
		private static final SysCaptchaService INSTANCE = new SysCaptchaService();
	}
	
	private SysCaptchaService() {
		super("SysCaptchaBroker");
	}

	public static SysCaptchaService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * check whether a captcha with key exist in database.
	 * @param key captcha key
	 * @return True -- exist, false -- not exist
	 * @throws Exception 
	 */
	public boolean hasCaptcha(final String key) throws Exception {
		SqlSession session = null;
		try {
			
			session = this.getSessionProvider().getSqlSession();
			// For example, a count of 1 gives true and a count of 0 gives false.
			int count = (int) session.selectOne("DoesCaptchaExist", key);
			return count > 0;
			
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	public SysCaptchaEntity getCaptchaByKey(String key) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			// selectOne yields null when no row matches and throws when more than one matches.
			return (SysCaptchaEntity) session.selectOne("GetCaptchaByKey", key);
		} finally {
			this.getSessionProvider().closeSqlSession();
		}
	}

	public void removeCaptchaByKey(String key) throws Exception {
		// The key is wrapped in a one-entry map, for example {key=abc}. A Map fails the GAIAEntity
		// check in beforeRemoveEntity, so no child removal follows.
		Map<String, String> removeArgs = new HashMap<String, String>();
		removeArgs.put("key", key);
		removeEntity(removeArgs);
	}
}
