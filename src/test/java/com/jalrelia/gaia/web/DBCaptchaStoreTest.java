/*
 * Checks DBCaptchaStore against the sys_captcha table: an unknown key, storing, reading back,
 * replacing under the same key, removing, and the exception a read of a removed key throws.
 * TextCaptcha is a minimal Captcha made only of plain fields, and the store records its class name
 * next to each row. Every key is unique per run and is deleted in finally.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrelia.gaia.web.captcha.DBCaptchaStore;
import com.octo.captcha.Captcha;
import com.octo.captcha.service.CaptchaServiceException;

import org.junit.Test;

/**
 * DBCaptchaStore keeps jcaptcha captchas in sys_captcha (MariaDB of the running webapp).
 */
public class DBCaptchaStoreTest extends WebTestBase {

	/** a captcha Gson can write and read back, as DBCaptchaStore stores it */
	public static class TextCaptcha implements Captcha {
		private String question;
		private String answer;
		private boolean challengeGot;

		public TextCaptcha() {
		}

		public TextCaptcha(String question, String answer) {
			this.question = question;
			this.answer = answer;
		}

		public String getQuestion() {
			return question;
		}

		public Object getChallenge() {
			// Records that the challenge was asked for, which hasGetChalengeBeenCalled then
			// reports.
			challengeGot = true;
			return question;
		}

		public Boolean validateResponse(Object response) {
			// Only an equal String matches: "5" passes, but the Integer 5 would not.
			return answer.equals(response);
		}

		public void disposeChallenge() {
		}

		public Boolean hasGetChalengeBeenCalled() {
			return challengeGot;
		}
	}

	@Test
	public void storeGetReplaceAndRemove() throws Exception {
		DBCaptchaStore store = new DBCaptchaStore();
		// nanoTime in the key keeps runs apart and names the row that the cleanup deletes.
		String key = "captcha-" + System.nanoTime();
		try {
			assertFalse(store.hasCaptcha(key));
			store.storeCaptcha(key, new TextCaptcha("2+3=?", "5"));
			assertTrue(store.hasCaptcha(key));
			assertEquals(TextCaptcha.class.getName(),
					scalar("select captchaClass from sys_captcha where `key` = '" + key + "'"));
			Captcha read = store.getCaptcha(key);
			assertEquals("2+3=?", read.getQuestion());
			assertTrue(read.validateResponse("5"));

			// jcaptcha stores a new captcha under the same key once the challenge was shown
			store.storeCaptcha(key, new TextCaptcha("4+4=?", "8"));
			assertEquals("4+4=?", store.getCaptcha(key).getQuestion());
			// The second store replaced the row rather than adding one, so exactly one row exists
			// for the key.
			assertEquals(1L, scalar("select count(*) from sys_captcha where `key` = '" + key + "'"));

			assertTrue(store.removeCaptcha(key));
			assertFalse(store.hasCaptcha(key));
			try {
				// Reading a missing key must throw CaptchaServiceException; returning anything,
				// null included, reaches fail.
				store.getCaptcha(key);
				fail("a removed captcha was read");
			} catch (CaptchaServiceException expected) {
			}
		} finally {
			query("delete from sys_captcha where `key` = '" + key + "'");
		}
	}
}
