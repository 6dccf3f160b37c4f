/*
 * Starts one non-persistent ActiveMQ broker for the class on a free local port, builds an MQServer
 * and an MQClient for the same queue from MQBuilder, and checks that one sent text reaches the
 * client and is not delivered again to a later client. The client is built before the server
 * sends, and its listener pushes each text into a BlockingQueue that the test polls with a
 * timeout.
 */
package com.jalrelia.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrelia.mq.builder.MQBuilder;
import com.jalrelia.mq.client.MQClient;
import com.jalrelia.mq.server.MQServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MQServer sends, MQClient receives, through an embedded ActiveMQ broker on 127.0.0.1.
 */
public class MQTest {
	private static BrokerService broker;
	private static int port;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName("mq-test");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setDataDirectory(System.getProperty("java.io.tmpdir") + "/gaia-mq-test");
		// Port 0 lets the operating system choose a free port; the chosen one is read from the
		// connector after start.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	private static MQBuilder builder(String queue) {
		// Sender and receiver both come from this builder, so they share host, port and queue
		// name.
		return MQServer.getBuilder().setServer("127.0.0.1").setPort(port).setQueueName(queue).setThreadSleepTimeout(50)
				.setReadTimeout(200);
	}

	/** a client whose listener hands the texts it receives to a queue */
	private static MQClient receiver(String queue, final BlockingQueue<String> texts) throws Exception {
		return builder(queue).setMessageListener(new MessageListener() {
			@Override
			public void onMessage(Message message) {
				try {
					texts.add(((TextMessage) message).getText());
				} catch (Exception ex) {
					// onMessage cannot throw checked exceptions, so a failed getText is rethrown
					// unchecked.
					throw new RuntimeException(ex);
				}
			}
		}).buildClient();
	}

	@Test
	public void sentTextIsReceivedOnceByTheClient() throws Exception {
		BlockingQueue<String> first = new LinkedBlockingQueue<String>();
		MQClient client = receiver("gaia.test", first);
		MQServer server = builder("gaia.test").buildServer();
		server.sendTextMessage("{\"hello\":\"world\"}");
		// The sender is closed before polling, so delivery must not depend on it staying open.
		server.closeServer();
		// Waits up to 10 seconds for the listener to hand over the text.
		assertEquals("{\"hello\":\"world\"}", first.poll(10, TimeUnit.SECONDS));
		client.closeClient();

		// the message was taken: a later client of the queue does not get it again
		BlockingQueue<String> second = new LinkedBlockingQueue<String>();
		MQClient later = receiver("gaia.test", second);
		// Two seconds with nothing received is taken to mean the queue is empty.
		assertNull(second.poll(2, TimeUnit.SECONDS));
		later.closeClient();
	}
}
