/*
 * Exercises the message, queue, job, device and notification endpoints as two users, checking both
 * the JSON answers and the rows left in the database. Small helpers log each user in afresh, make
 * nanoTime tags so titles and sources stay distinct across runs, and unwrap params values that the
 * servlets send as JSON text. Some tests send through MessageCenter or a service directly and then
 * read back through the HTTP endpoints; device tests inspect what the push Sender recorded. Tests
 * that change shared state, such as devices, jobs, settings or channel news, undo it in finally
 * blocks.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.gaia.biz.entities.SysJobsEntity;
import com.jalrelia.gaia.biz.entities.SysMessageQueueEntity;
import com.jalrelia.gaia.biz.services.SysMessageQueueService;
import com.jalrelia.gaia.web.message.MessageCenter;
import com.jalrelia.gaia.web.notes.News;
import com.jalrelia.gaia.web.notes.NotificationChannel;
import com.xiaomi.xmpush.server.Sender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Messages, the message queue, jobs, device push and notification channels, seen by two users:
 * admin (user 1) and mary (user 400, seeded).
 */
public class MessagesPushWebTest extends WebTestBase {

	private static final String MSG = "/Message.action";
	private static final String USERS = "/SysUsers.action";

	private static Client admin() throws Exception {
		return new Client().login("admin", "admin123");
	}

	private static Client mary() throws Exception {
		return new Client().login("mary", "mary123");
	}

	private static String tag() {
		// Each call gives a different value, so rows from this run are found by title or source
		// even if rows from older runs remain.
		return "tag-" + System.nanoTime();
	}

	/** a params value the servlet sent as a JSON string */
	private static JsonElement param(JsonObject r, String name) {
		// The test fails here first if the call was unsuccessful, so a missing params value shows
		// up as the servlet's own message.
		assertTrue(r.toString(), r.get("success").getAsBoolean());
		// The value is itself JSON text, so it is parsed again; a value that is not a string would
		// throw here.
		return JsonParser.parseString(r.getAsJsonObject("params").get(name).getAsString());
	}

	/** the values of one field over a list the servlet answered */
	private static List<String> field(JsonObject r, String list, String name) {
		List<String> values = new ArrayList<String>();
		for (JsonElement e : param(r, list).getAsJsonArray()) {
			values.add(e.getAsJsonObject().get(name).getAsString());
		}
		return values;
	}

	private static void assertFails(JsonObject r, String message) {
		assertFalse(r.toString(), r.get("success").getAsBoolean());
		assertEquals(message, r.get("message").getAsString());
	}

	@Test
	public void postListAndReadMessage() throws Exception {
		Client admin = admin(), mary = mary();
		String t1 = tag() + "-a", t2 = tag() + "-b";
		// receivers 1,400 sends one message to both admin and mary, while the second message goes
		// to mary only.
		assertTrue(admin.json("POST", MSG, "verb", "put", "target", "postMessage", "receivers", "1,400", "title", t1, "message", "第一条")
				.get("success").getAsBoolean());
		assertTrue(admin.json("POST", MSG, "verb", "put", "target", "postMessage", "receivers", "400", "title", t2, "message", "第二条")
				.get("success").getAsBoolean());
		// Looking up the id by the unique title ties the checks that follow to this one message.
		String id1 = scalar("select id from sys_messages where title='" + t1 + "'").toString();
		// group_concat with order by gives a stable "1,400" whatever order the receiver rows were
		// inserted in.
		assertEquals("1,400", scalar("select group_concat(receiverId order by receiverId) from sys_messages_receivers where messageId=" + id1));
		assertEquals(1, ((Number) scalar("select sender from sys_messages where id=" + id1)).intValue());

		List<String> all = field(mary.json("GET", MSG, "verb", "list", "userId", "400"), "list", "title");
		assertTrue(all.toString(), all.containsAll(Arrays.asList(t1, t2)));
		// the list is the session user's, whatever userId the request names
		assertFalse(field(admin.json("GET", MSG, "verb", "list", "userId", "400"), "list", "title").contains(t2));
		assertTrue(field(mary.json("GET", MSG, "verb", "list", "target", "unreadMessage"), "list", "title").containsAll(Arrays.asList(t1, t2)));

		assertTrue(mary.json("POST", MSG, "verb", "put", "target", "readMessage", "messageId", id1).get("success").getAsBoolean());
		List<String> unread = field(mary.json("GET", MSG, "verb", "list", "target", "unreadMessage"), "list", "title");
		assertFalse(unread.contains(t1));
		assertTrue(unread.contains(t2));
		// read for mary only: admin's copy stays unread
		assertTrue(field(admin.json("GET", MSG, "verb", "list", "target", "unreadMessage"), "list", "title").contains(t1));
		// Receiver rows are kept per user, so mary's row goes to state 1 while admin's row for the
		// same message stays unread.
		assertEquals(1, ((Number) scalar("select state from sys_messages_receivers where messageId=" + id1 + " and receiverId=400")).intValue());

		// Without messageId the call fails with the missing-parameter message.
		assertFails(mary.json("POST", MSG, "verb", "put", "target", "readMessage"), "缺少必要的参数");
	}

	@Test
	public void readMessageWithSource() throws Exception {
		String source = tag();
		// Three messages go to mary under one source: two carry sourceRef o-1 and one carries o-2.
		MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE, 0, new int[] { 400 }, source + "-1", "订单1", "view", source, "o-1");
		MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE, 0, new int[] { 400 }, source + "-2", "订单1又", "view", source, "o-1");
		MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE, 0, new int[] { 400 }, source + "-3", "订单2", "view", source, "o-2");
		Client mary = mary();
		assertTrue(mary.json("POST", MSG, "verb", "put", "target", "readMessageWithSource", "source", source, "sourceRef", "o-1")
				.get("success").getAsBoolean());
		// One call marks every message with the given source and sourceRef as read: both o-1 rows
		// get state 1 and the o-2 row stays 0, listed in message id order.
		assertEquals("o-1:1,o-1:1,o-2:0", scalar("select group_concat(m.sourceRef, ':', r.state order by m.id) from sys_messages m "
				+ "join sys_messages_receivers r on r.messageId = m.id where m.source='" + source + "'"));
		List<String> unread = field(mary.json("GET", MSG, "verb", "list", "target", "unreadMessage"), "list", "title");
		assertTrue(unread.contains(source + "-3"));
		assertFalse(unread.contains(source + "-1"));

		// source without sourceRef is refused with the same missing-parameter message.
		assertFails(mary.json("POST", MSG, "verb", "put", "target", "readMessageWithSource", "source", source), "缺少必要的参数");
	}

	@Test
	public void queueListAndRemoveOwnRowOnly() throws Exception {
		String title = tag();
		// MESSAGE_QUEUE writes one queue row per receiver, here one for user 1 and one for user
		// 400, with the title stored as the source.
		MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE_QUEUE, 0, new int[] { 1, 400 }, title, "排队的消息");
		String maryRow = scalar("select id from sys_messages_queue where source='" + title + "' and receiver='400'").toString();
		String adminRow = scalar("select id from sys_messages_queue where source='" + title + "' and receiver='1'").toString();
		Client mary = mary();

		// The queue list holds only the session user's rows.
		List<String> queue = field(mary.json("GET", MSG, "verb", "list", "target", "queue"), "list", "id");
		assertTrue(queue.contains(maryRow));
		assertFalse(queue.contains(adminRow));

		// Removing another receiver's row is refused and leaves the row in place, so admin can
		// remove it at the end.
		assertFails(mary.json("POST", USERS, "verb", "remove", "target", "removeMessageQueue", "id", adminRow), "您无权删除您不是收件人的消息");
		assertTrue(mary.json("POST", USERS, "verb", "remove", "target", "removeMessageQueue", "id", maryRow).get("success").getAsBoolean());
		assertNull(scalar("select id from sys_messages_queue where id=" + maryRow));
		assertFalse(field(mary.json("GET", MSG, "verb", "list", "target", "queue"), "list", "id").contains(maryRow));
		// Removing the same row a second time fails with the not-found message instead of
		// succeeding quietly.
		assertFails(mary.json("POST", USERS, "verb", "remove", "target", "removeMessageQueue", "id", maryRow), "系统消息对象已被删除或不存在");
		// admin removes their own
		assertTrue(admin().json("POST", USERS, "verb", "remove", "target", "removeMessageQueue", "id", adminRow).get("success").getAsBoolean());
	}

	@Test
	public void getSysJobById() throws Exception {
		// a queued message saved with a job as its child: the job gets the message's id
		SysMessageQueueEntity queue = new SysMessageQueueEntity();
		queue.setContent("带事件的消息");
		queue.setReceiver("400");
		queue.setSource(tag());
		SysJobsEntity job = new SysJobsEntity();
		job.setJobType("push");
		job.setTarget("push-target");
		queue.getJobs().add(job);
		// Saving the queue entity also saves its child job, so the job row can be found by the
		// message id assigned here.
		SysMessageQueueService.getInstance().updateEntity(queue);
		String jobId = scalar("select id from sys_jobs where messageId=" + queue.getId()).toString();
		try {
			// The job comes back as JSON text under params.job.
			JsonObject found = param(admin().json("GET", "/SysJobs.action", "verb", "get", "target", "getSysJobById", "jobId", jobId), "job")
					.getAsJsonObject();
			assertEquals(queue.getId(), found.get("messageId").getAsString());
			assertEquals("push", found.get("jobType").getAsString());
			assertEquals("push-target", found.get("target").getAsString());

			// Without jobId the lookup fails.
			assertFalse(admin().json("GET", "/SysJobs.action", "verb", "get", "target", "getSysJobById").get("success").getAsBoolean());
		} finally {
			// Cleanup runs even if an assertion failed, removing the job before the queue row.
			query("delete from sys_jobs where id=" + jobId);
			query("delete from sys_messages_queue where id=" + queue.getId());
		}
	}

	/** mary's two devices, registered by mary: one Android, one iOS; returns the Android token */
	private static String registerDevices(Client mary) throws Exception {
		String android = tag();
		// entity is lenient JSON with single quotes; each call registers one device for the
		// session user, mary.
		assertTrue(mary.json("POST", USERS, "verb", "put", "target", "registerDevice", "entity",
				"{deviceToken:'" + android + "',deviceType:'Android',project:'gaia'}").get("success").getAsBoolean());
		assertTrue(mary.json("POST", USERS, "verb", "put", "target", "registerDevice", "entity",
				"{deviceToken:'a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9a9',deviceType:'iOS',project:'gaia'}")
				.get("success").getAsBoolean());
		return android;
	}

	private static Sender.SentMessage sentTo(String token) {
		// The loop keeps overwriting found, so it returns the last message recorded for the token,
		// or null if there is none.
		Sender.SentMessage found = null;
		for (Sender.SentMessage m : Sender.getSentMessages()) {
			if (token.equals(m.getRegId())) {
				found = m;
			}
		}
		return found;
	}

	@Test
	public void sendMessageToDevice() throws Exception {
		// The current setting is saved here and put back in finally, along with deleting mary's
		// devices.
		String p12 = setting().getProperty("ios.p12");
		try {
			String android = registerDevices(mary());
			// DeviceMessagePoster reads the certificate under MessageCenter's name ios.p12; it is missing here
			setting().putProperty("ios.p12", "/tmp/no-such.p12");
			// One call pushes to both of mary's devices: the Android send is recorded, yet the
			// call as a whole reports the iOS failure.
			JsonObject r = admin().json("POST", USERS, "verb", "put", "target", "sendMessageToDevice", "userId", "400",
					"title", "设备通知", "message", "你好");
			// the Android device got it through the Xiaomi SDK stand-in; the iOS one fails clearly
			Sender.SentMessage sent = sentTo(android);
			assertEquals("设备通知", sent.getMessage().getTitle());
			assertEquals("你好", sent.getMessage().getDescription());
			assertEquals("com.jalrelia.gaia", sent.getMessage().getRestrictedPackageName());
			// The failure message names the certificate path that was configured above.
			assertFails(r, "APNs证书文件不存在：/tmp/no-such.p12");

			// An unknown user id fails with the user-not-found message.
			assertFails(admin().json("POST", USERS, "verb", "put", "target", "sendMessageToDevice", "userId", "499"), "用户不存在");
		} finally {
			setting().putProperty("ios.p12", p12);
			query("delete from sys_user_devices where userId=400");
		}
	}

	@Test
	public void messageCenterPhoneFlagPushesToDevices() throws Exception {
		try {
			String android = registerDevices(mary());
			String title = tag();
			// the iOS device fails inside SmartPhoneMessagePusher (logged); the Android one is sent with the extra fields
			MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE_SMART_PHONE, 0, new int[] { 400 }, title, "手机消息",
					"approve", "order", "o-9");
			// The action and sourceRef arguments of sendMessage come back as the extra keys action
			// and sourceRefrense.
			Sender.SentMessage sent = sentTo(android);
			assertEquals(title, sent.getMessage().getTitle());
			assertEquals("approve", sent.getMessage().getExtra().get("action"));
			assertEquals("o-9", sent.getMessage().getExtra().get("sourceRefrense"));
			assertTrue(sent.isSandbox());
		} finally {
			query("delete from sys_user_devices where userId=400");
		}
	}

	@Test
	public void notificationChannels() throws Exception {
		// the app registers birthday, positive and labor at start; the application's jobs hand in their news
		NotificationChannel channels = NotificationChannel.getInstance();
		try {
			// Company 7 has news in both channels, company 8 only in birthday, and company 9 only
			// in positive.
			channels.getChannel("birthday").updateNews(Arrays.asList(news(7, "张三生日"), news(8, "李四生日")));
			channels.getChannel("positive").updateNews(Arrays.asList(news(7, "七号公司表彰"), news(9, "九号公司表彰")));
			Client mary = mary();
			String notes = "/Notification.action";

			// Channel * answers the list of channel names, including labor, which was given no
			// news.
			String names = param(mary.json("GET", notes, "verb", "get", "channel", "*"), "news").toString();
			assertTrue(names, names.contains("\"birthday\"") && names.contains("\"positive\"") && names.contains("\"labor\""));
			// companyId filters a channel's news: of companies 7 and 8, only 7's birthday item
			// remains. Without companyId, all of a channel's news come back.
			assertEquals("[张三生日]", field(mary.json("GET", notes, "verb", "get", "channel", "birthday", "companyId", "7"), "news", "title")
					.toString());
			assertEquals("[七号公司表彰, 九号公司表彰]", field(mary.json("GET", notes, "verb", "get", "channel", "positive"), "news", "title")
					.toString());
			assertEquals("[]", field(mary.json("GET", notes, "verb", "get", "channel", "labor"), "news", "title").toString());
			// Channel all merges the named channels in the order given, skipping the unknown
			// nosuch, then filters by company, giving 7's birthday item and then 7's positive
			// item.
			assertEquals("[张三生日, 七号公司表彰]", field(mary.json("GET", notes, "verb", "get", "channel", "all",
					"channels", "birthday,nosuch,positive", "companyId", "7"), "news", "title").toString());
			// A single unknown channel fails, whereas inside the all list it was skipped.
			assertFails(mary.json("GET", notes, "verb", "get", "channel", "nosuch"), "频道不存在");
		} finally {
			// Emptying the news resets the shared singleton channels for later tests.
			channels.getChannel("birthday").updateNews(new ArrayList<News>());
			channels.getChannel("positive").updateNews(new ArrayList<News>());
		}
	}

	private static News news(int companyId, String title) {
		News n = new News();
		n.setCompanyId(companyId);
		n.setTitle(title);
		return n;
	}
}
