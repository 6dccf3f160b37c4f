/*
 * Collects broker, destination and delivery settings through chained setters, each returning the
 * same builder, then passes itself to the MQServer or MQClient constructor, which reads the
 * settings back through the getters. Protocol, work mode, both timeouts and the client daemon flag
 * have defaults; server, port, user name, password and queue name have none, so unset ones reach
 * the broker URL as null and 0. The built object keeps this builder, and the client reads its
 * timeouts again on every receive pass.
 */
package com.jalrelia.mq.builder;

import com.jalrelia.mq.client.MQClient;
import com.jalrelia.mq.server.MQServer;

import javax.jms.MessageListener;

public class MQBuilder {

  /**
   * Milliseconds the client receive loop sleeps after each receive attempt that does not throw,
   * whether or not a message arrived.
   */
  private final static int DEFAULT_THREAD_SLEEP_TIMEOUT = 500;// ms
  /**
   * Milliseconds passed to consumer.receive; when nothing arrives in that time receive returns
   * null and the loop simply goes round again.
   */
  private final static int DEFAULT_READ_TIMEOUT = 5000;// ms

  public enum WorkMode {
    Queue, Topic
  }

  private String protocol = "tcp";
  private String server;
  private int port;
  private String userName;
  private String password;
  /**
   * Names a queue or a topic, depending on workMode.
   */
  private String queueName;
  /**
   * Only the server reads this: true gives DeliveryMode.PERSISTENT, false, the default, gives
   * NON_PERSISTENT.
   */
  private boolean messagePersistent;

  private int threadSleepTimeout = DEFAULT_THREAD_SLEEP_TIMEOUT;

  private int readTimeout = DEFAULT_READ_TIMEOUT;

  private MessageListener messageListener;

  /**
   * When true the client receive thread is a daemon and does not keep the JVM running on its own.
   */
  private boolean clientRunAsDaemon = true;

  /**
   * 客户端工作模式，默认是Queue模式
   */
  private WorkMode workMode = WorkMode.Queue;

  public MQBuilder setServer(String server) {
    this.server = server;
    return this;
  }

  public String getProtocol() {
    return protocol;
  }

  public MQBuilder setProtocol(String protocol) {
    this.protocol = protocol;
    return this;
  }

  public String getServer() {
    return server;
  }

  public int getPort() {
    return port;
  }

  public MQBuilder setPort(int port) {
    this.port = port;
    return this;
  }

  public String getUserName() {
    return userName;
  }

  public MQBuilder setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public MQBuilder setPassword(String password) {
    this.password = password;
    return this;
  }

  public String getQueueName() {
    return queueName;
  }

  public MQBuilder setQueueName(String queueName) {
    this.queueName = queueName;
    return this;
  }

  public boolean isMessagePersistent() {
    return messagePersistent;
  }

  /**
   * 设置工作模式。
   */
  public MQBuilder setWorkMode(WorkMode workMode) {
    this.workMode = workMode;
    return this;
  }

  /**
   * 获取工作模式。
   */
  public WorkMode getWorkMode() {
    return workMode;
  }

  /**
   * 设置消息是否支持持久化
   */
  public MQBuilder setMessagePersistent(boolean messagePersistent) {
    this.messagePersistent = messagePersistent;
    return this;
  }

  public int getThreadSleepTimeout() {
    return threadSleepTimeout;
  }

  /**
   * 设置接收线程暂停的时间
   */
  public MQBuilder setThreadSleepTimeout(int threadSleepTimeout) {
    this.threadSleepTimeout = threadSleepTimeout;
    return this;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public MQBuilder setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

  public MessageListener getMessageListener() {
    return messageListener;
  }

  /**
   * 设置一个消息监听者，在构建客户端的时候会将此监听者自动添加进去
   */
  public MQBuilder setMessageListener(MessageListener messageListener) {
    this.messageListener = messageListener;
    return this;
  }

  /**
   * The server reads the settings once, while opening its connection and producer.
   */
  public MQServer buildServer() throws Exception {
    return new MQServer(MQBuilder.this);
  }

  /**
   * The client keeps this builder and reads the read timeout and sleep time on each loop pass, so
   * later calls to those two setters change a running client.
   */
  public MQClient buildClient() throws Exception {
    return new MQClient(MQBuilder.this);
  }

  public boolean isClientRunAsDaemon() {
    return clientRunAsDaemon;
  }

  public MQBuilder setClientRunAsDaemon(boolean clientRunAsDaemon) {
    this.clientRunAsDaemon = clientRunAsDaemon;
    return this;
  }
}
