/*
 * Starts an embedded ActiveMQ broker in memory on a free local port, then points the application's
 * mq.server and mq.port settings at it and keeps the earlier values so they can be restored after
 * the class. Before each test, an MQClient listens on the login-succeed queue and adds each text
 * message to a blocking queue. The tests set server.event.enabled, log in over HTTP, and poll that
 * queue with a timeout to check whether a message arrived. Settings are shared by the whole
 * process, so the event flag is put back after every test and all three values are put back when
 * the broker stops.
 */
package com.jalrelia.gaia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.jalrelia.gaia.web.event.IServerEvent;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.mq.builder.MQBuilder;
import com.jalrelia.mq.client.MQClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server events: a login fires auth.login.succeed through the IServerEventHandler bean; ServerEventNotifyJob (run by
 * JobsManagement) sends it as JSON text to the ActiveMQ queue of that name, read back here with MQClient.
 */
public class ServerEventTest extends WebTestBase {
	/**
	 * One broker serves every test in the class. It is started once before the first test and
	 * stopped after the last.
	 */
	private static BrokerService broker;
	/**
	 * Holds server.event.enabled, mq.server and mq.port, in that order. The restore code reads
	 * them back by index 0, 1 and 2.
	 */
	private static String[] saved;
	/**
	 * The JMS listener thread writes to this queue and the test thread reads it. A
	 * LinkedBlockingQueue passes the strings safely between the two, and poll with a timeout
	 * returns null when nothing has come.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private MQClient client;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("gaia-event-test");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setDataDirectory(System.getProperty("java.io.tmpdir") + "/gaia-event-test");
		// Port 0 makes the operating system pick a free port, so the real port is known only after
		// start().
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		Setting setting = setting();
		saved = new String[] { setting.getProperty("server.event.enabled"), setting.getProperty("mq.server"), setting.getProperty("mq.port") };
		setting.putProperty("mq.server", "127.0.0.1");
		// This runs after broker.start(), because only then does the connector's URI carry the
		// port that was actually bound.
		setting.putProperty("mq.port", String.valueOf(broker.getTransportConnectors().get(0).getConnectUri().getPort()));
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		setting().putProperty("server.event.enabled", saved[0]);
		setting().putProperty("mq.server", saved[1]);
		setting().putProperty("mq.port", saved[2]);
		broker.stop();
	}

	@Before
	public void listen() throws Exception {
		client = listen(IServerEvent.EVENT_LOGIN_SUCCEED);
		// a message that the last test's client took but had not acknowledged when it closed comes again
		while (received.poll(500, TimeUnit.MILLISECONDS) != null) {
		}
	}

	/**
	 * Reads the port back from the settings, so every client connects to the broker started above.
	 * Every client built here feeds the same received queue.
	 */
	private MQClient listen(String queueName) throws Exception {
		return MQClient.getBuilder().setServer("127.0.0.1").setPort(Integer.parseInt(setting().getProperty("mq.port")))
				.setQueueName(queueName).setThreadSleepTimeout(50).setReadTimeout(200)
				.setMessageListener(new MessageListener() {
					@Override
					public void onMessage(Message message) {
						try {
							// The cast assumes text messages. onMessage cannot throw checked
							// exceptions, so any failure is rethrown wrapped in a
							// RuntimeException.
							received.add(((TextMessage) message).getText());
						} catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				}).buildClient();
	}

	@After
	public void close() throws Exception {
		// The flag is put back before the client closes, so the next test starts from the value
		// saved when the class began.
		setting().putProperty("server.event.enabled", saved[0]);
		client.closeClient();
	}

	@Test
	public void loginEventReachesTheQueue() throws Exception {
		setting().putProperty("server.event.enabled", "true");
		new Client().login("admin", "admin123");
		// The message body is the JSON string "admin", quotes included. The 15-second wait gives
		// the notify job time to send it.
		assertEquals("\"admin\"", received.poll(15, TimeUnit.SECONDS));
	}

	@Test
	public void noEventWhenServerEventsAreOff() throws Exception {
		setting().putProperty("server.event.enabled", "false");
		new Client().login("admin", "admin123");
		// Absence is proved by waiting 2 seconds: a null from poll means nothing reached the login
		// queue.
		assertNull(received.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void noExportEventWhenServerEventsAreOff() throws Exception {
		setting().putProperty("server.event.enabled", "false");
		// This second client also adds to received, so the later assertNull covers both the login
		// queue and the export queue.
		MQClient exportClient = listen(IServerEvent.EVENT_EXPORT_HAS_RESULT);
		try {
			JsonObject r = new Client().login("admin", "admin123").json("GET", "/CommonData.action", "verb", "export", "objectCode",
					"test_crash_reports", "appName", "crm", "async", "1");
			String jobId = r.getAsJsonObject("params").get("jobId").getAsString();
			Object state = null;
			// Polls up to 100 times, 100 ms apart (about 10 s), until the job's highest state is
			// 2. Integer.valueOf(2).equals tolerates a null state before the row exists.
			for (int i = 0; i < 100 && !Integer.valueOf(2).equals(state); i++) {
				Thread.sleep(100);
				state = scalar("select max(state) from sys_export_jobs where jobId='" + jobId + "'");
			}
			assertEquals(2, state);
			assertNull(received.poll(2, TimeUnit.SECONDS));
			// Deletes the message rows and receiver rows whose sourceRef is this job's id, so the
			// export leaves no rows behind.
			query("delete r, m from sys_messages m join sys_messages_receivers r on r.messageId=m.id where m.sourceRef='" + jobId + "'");
		} finally {
			exportClient.closeClient();
		}
	}
}
