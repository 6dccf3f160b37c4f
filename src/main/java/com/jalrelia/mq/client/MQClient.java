/*
 * Receives messages from an ActiveMQ queue or topic on a background thread and hands each one to
 * every registered listener. The constructor runs doInit, which opens a failover connection, a
 * client-acknowledged session and a consumer, then starts the thread; if setup throws, closeClient
 * releases what was opened and the exception is rethrown. The loop polls with the read timeout,
 * delivers and acknowledges inside the client monitor, then sleeps. closeClient sets stop under
 * that same monitor, so a delivery already under way finishes before the session and connection
 * are closed.
 */
package com.jalrelia.mq.client;

import com.jalrelia.mq.builder.MQBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * ActiveMQ消息接收客户端
 *
 */
public class MQClient {
  private static final Logger logger = Logger.getLogger(MQClient.class);

  /**
   * Volatile so the loop's unlocked stop checks see the write made in closeClient.
   */
  private volatile boolean stop;
  private MQBuilder builder;
  private Connection connection;
  private Session session;
  private MessageConsumer consumer;
  private Thread receiverThread;
  /**
   * Copy-on-write so onMessage iterates a snapshot while other threads add or remove listeners.
   */
  private List<MessageListener> messageListener = new CopyOnWriteArrayList<MessageListener>();

  public class ReceiverThreadProc implements Runnable {

    @Override
    public void run() {
      // Leaves only through a stop check; exceptions are logged and the loop continues.
      while (true) {
        if (stop) {
          break;
        }

        try {
          Message msg = consumer.receive(builder.getReadTimeout());
          // 处理与确认不与closeClient交错：关闭后收到的消息不处理也不确认，由下一个客户端接收
          synchronized (MQClient.this) {
            if (null != msg && !stop) {
              onMessage(msg);
              // Reached only after every listener has run, because listener exceptions are caught
              // inside onMessage.
              msg.acknowledge();
            }
          }
          // msg == null 有可能是由于超时了，所以这里不做解析失败时的回滚
          if (stop) {
            break;
          }

          Thread.sleep(builder.getThreadSleepTimeout());
        } catch (Exception ex) {
          try {
            // Recover restarts delivery from the oldest unacknowledged message, so a message whose
            // handling threw is received again.
            session.recover();
          } catch (JMSException mse) {
            logger.error("恢复消息失败", mse);
          }

          logger.error("接收线程处理失败", ex);

          // 避免异常导致的连续错误，出现错误就处于等待一段时间再次尝试。
          if (ex instanceof javax.jms.IllegalStateException) {
            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
            }
          }
        }
      }

      logger.debug("接收线程已停止, qName = " + builder.getQueueName() + "@" + builder.getServer());
    }
  }


  /**
   * Returns a fresh builder, not the one this client was created with.
   */
  public static MQBuilder getBuilder() {
    return new MQBuilder();
  }

  /**
   * 构造函数。
   *
   * @param builder
   */
  public MQClient(MQBuilder builder) throws Exception {
    this.builder = builder;
    try {
      doInit();
    } catch (Exception ex) {
      // Works on partial setup: the null checks in closeClient skip a session or connection that
      // was never created.
      closeClient();
      throw ex;
    }
  }

  private void doInit() throws Exception {
    // failover:(tcp://localhost:61616)
    ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(builder.getUserName(),
        builder.getPassword(), String.format("failover:(%s://%s:%d)", builder.getProtocol(), builder.getServer(),
            builder.getPort()));

    connection = connectionFactory.createConnection();
    // The connection must be started or the consumer's receive calls never get messages.
    connection.start();

    // javax.jms.Session.CLIENT_ACKNOWLEDGE为客户端确认。
    session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);

    Destination destination;
    if (builder.getWorkMode() == MQBuilder.WorkMode.Queue) {
      destination = session.createQueue(builder.getQueueName());
    } else {
      destination = session.createTopic(builder.getQueueName());
    }

    consumer = session.createConsumer(destination);

    if (builder.getMessageListener() != null) {
      addMessageListener(builder.getMessageListener());
    }

    receiverThread = new Thread(new ReceiverThreadProc());
    receiverThread.setDaemon(builder.isClientRunAsDaemon());
    if (!receiverThread.isDaemon()) {
      logger.warn("Thread is NOT work on daemon mode, queueName:" + builder.getQueueName());
    }
    receiverThread.start();
  }

  /**
   * Calls listeners in list order; one that throws is logged and the rest still run.
   */
  private void onMessage(Message msg) {
    for (MessageListener listener : messageListener) {
      try {
        listener.onMessage(msg);
      } catch (Exception ex) {
        logger.error("通知消息接口调用出现异常", ex);
      }
    }
  }

  /**
   * 关闭客户端
   *
   * @throws Exception
   */
  public void closeClient() throws Exception {
    // Taking the monitor waits for any delivery in progress, so after this line no new message is
    // handled or acknowledged.
    synchronized (this) {
      stop = true;
    }
    // The receive thread is not joined; it ends at its next stop check.
    if (session != null) {
      session.close();
    }
    if (connection != null) {
      connection.stop();
      connection.close();
    }
  }

  public void addMessageListener(MessageListener listener) {
    // A listener equal to one already present is ignored, so each is called once per message.
    if (messageListener.indexOf(listener) == -1) {
      messageListener.add(listener);
    }
  }

  public void removeMessageListener(MessageListener listener) {
    // Removing a listener that is not registered does nothing.
    if (messageListener.indexOf(listener) != -1) {
      messageListener.remove(listener);
    }
  }

}
