/*
 * Checks that a SysLogsEntity stamp keeps its time of day through JSONUtil.toJSON and fromJSON,
 * that a date-only string still parses to midnight, and that toJSONExtension writes the stamp in
 * ISO form with a 'T'.
 */
package com.jalrelia.gaia.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrelia.gaia.biz.entities.SysLogsEntity;

import java.text.SimpleDateFormat;

import org.junit.Test;

/** Dates keep their time on the way out of JSONUtil and back (system objects in files, entities sent back by clients). */
public class JSONUtilTest {

	@Test
	public void dateTimeSurvivesRoundTripAndPlainDatesStillParse() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SysLogsEntity log = new SysLogsEntity();
		log.setStamp(f.parse("2024-03-06 12:34:56"));
		// The pattern that built the date also formats the result, so the assertion passes only if
		// JSONUtil keeps hours, minutes and seconds, not just the day.
		SysLogsEntity back = (SysLogsEntity) JSONUtil.fromJSON(JSONUtil.toJSON(log), SysLogsEntity.class);
		assertEquals("2024-03-06 12:34:56", f.format(back.getStamp()));

		back = (SysLogsEntity) JSONUtil.fromJSON("{\"stamp\":\"2024-03-07\"}", SysLogsEntity.class);
		assertEquals("2024-03-07 00:00:00", f.format(back.getStamp()));
	}

	@Test
	public void extensionWritesEntityDatesInItsDateFormat() throws Exception {
		SysLogsEntity log = new SysLogsEntity();
		log.setStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-06 12:34:56"));
		// The first argument is the failure message, so a failing run shows the whole JSON.
		assertTrue(JSONUtil.toJSONExtension(log, null), JSONUtil.toJSONExtension(log, null).contains("\"stamp\":\"2024-03-06T12:34:56\""));
	}
}
