/*
 * Sends text, serializable object or streamed byte messages to an ActiveMQ queue or topic named by
 * the builder. doInit opens a failover connection, a transacted session and a producer whose
 * delivery mode follows the persistence flag. Each send method builds its message, sends it and
 * commits its own transaction, so a message becomes deliverable only at that commit; on any
 * exception the transaction is rolled back and the exception rethrown. All sends go through the
 * one session and producer created here, and closeServer closes the session before stopping and
 * closing the connection.
 */
package com.jalrelia.mq.server;

import com.jalrelia.mq.builder.MQBuilder;

import java.io.InputStream;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * ActiveMQ消息服务端，专门用于响应发送请求
 *
 */
public class MQServer {

    private MQBuilder builder;
    private Connection connection;
    private Session session;
    private MessageProducer producer;

    public static MQBuilder getBuilder() {
        return new MQBuilder();
    }

    /**
     * 构造函数
     *
     * @param builder
     */
    public MQServer(MQBuilder builder) throws Exception {
        this.builder = builder;
        doInit();
    }

    private void doInit() throws Exception {
        // failover:(tcp://localhost:61616)
        ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(builder.getUserName(),
                builder.getPassword(), String.format("failover:(%s://%s:%d)", builder.getProtocol(), builder.getServer(), builder.getPort()));

        connection = connectionFactory.createConnection();
        connection.start();

        // javax.jms.Session.AUTO_ACKNOWLEDGE为自动确认。
        session = connection.createSession(Boolean.TRUE, Session.AUTO_ACKNOWLEDGE);

        Destination destination;
        if (builder.getWorkMode() == MQBuilder.WorkMode.Queue) {
            destination = session.createQueue(builder.getQueueName());
        } else {
            destination = session.createTopic(builder.getQueueName());
        }

        producer = session.createProducer(destination);
        // Fixed once for every later send from this producer.
        producer.setDeliveryMode(builder.isMessagePersistent() ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
    }


    public void sendTextMessage(String message) throws Exception {
        try {
            TextMessage txtMessage = session.createTextMessage(message);
            producer.send(txtMessage);
            // One commit per message, so each call is its own transaction.
            session.commit();
        } catch (Exception ex) {
            if (null != session) {
                // Rolls back the uncommitted send so nothing from a failed call reaches the
                // destination before the exception is rethrown.
                session.rollback();
            }
            throw ex;
        }
    }

    public void sendObjectMessage(Serializable obj) throws Exception {
        try {
            ObjectMessage objMessage = session.createObjectMessage();
            objMessage.setObject(obj);
            producer.send(objMessage);
            session.commit();
        } catch (Exception ex) {
            if (null != session) {
                session.rollback();
            }
            throw ex;
        }
    }

    public void sendStreamMessage(InputStream stream) throws Exception {
        try {
            StreamMessage streamMessage = session.createStreamMessage();

            int nRead = 0;
            // Copies the stream in chunks of up to 1024 bytes; a 2500-byte stream is written as
            // three byte-array fields of 1024, 1024 and 452 bytes, which the receiver reads back
            // as three fields.
            byte[] buffer = new byte[1024];
            // Reads until end of stream; the stream is not closed here, so the caller still owns
            // it.
            while ((nRead = stream.read(buffer)) != -1) {
                streamMessage.writeBytes(buffer, 0, nRead);
            }

            producer.send(streamMessage);
            session.commit();
        } catch (Exception ex) {
            if (null != session) {
                session.rollback();
            }
            throw ex;
        }
    }

    /**
     * 关闭服务端
     *
     * @throws Exception
     */
    public void closeServer() throws Exception {
        // Closing a transacted session rolls back any uncommitted work; each send method has
        // already committed or rolled back its own.
        if (session != null) {
            session.close();
        }
        if (connection != null) {
            connection.stop();
            connection.close();
        }
    }
}
