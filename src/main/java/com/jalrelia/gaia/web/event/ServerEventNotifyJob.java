/*
 * Publishes one event's arguments, serialized to JSON, as a text message on a queue named after
 * the event. The constructor reads the connection settings from Setting once. doJob builds a
 * connection from them, sends the message, closes the connection and marks the job done.
 */
package com.jalrelia.gaia.web.event;

import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.mq.builder.MQBuilder;
import com.jalrelia.mq.server.MQServer;
import com.jalrelia.util.jobs.IJob;

import org.apache.log4j.Logger;

/**
 * 通知者，当IServerEvent获取到特定事件触发后，发送该通知
 */
public class ServerEventNotifyJob implements IJob{
	private static final Logger logger = Logger.getLogger(ServerEventNotifyJob.class);
	private boolean jobDone = false;
	private Setting setting;
	private String eventName;
	private Object eventArgs;
	
	private String mqProtocol;
	private String mqServer;
	private int mqPort;
	private String mqUser;
	private String mqPassword;

	public ServerEventNotifyJob(Setting setting,String eventName, Object eventArgs){
		this.setting = setting;
		this.eventName = eventName;
		this.eventArgs = eventArgs;
		
		// With a null setting these fields keep their Java defaults (null strings, port 0), and
		// doJob passes them to the builder as they are.
		if(null != this.setting){
			mqProtocol = setting.getProperty("mq.protocol", "tcp");
			mqServer = setting.getProperty("mq.server", "");
			// A non-numeric mq.port throws NumberFormatException here, so the job is never created
			// or queued.
			mqPort = Integer.valueOf(setting.getProperty("mq.port", "61616"));
			mqUser = setting.getProperty("mq.user", "");
			mqPassword = setting.getProperty("mq.password", "");
			logger.info(String.format("%s:%d,%s", mqServer, mqPort, mqUser));
		}
	}
	
	public void doJob() throws Exception {
		MQServer server = null;
		try{
			MQBuilder mqBuilder = MQServer.getBuilder();
			
			mqBuilder.setProtocol(mqProtocol)
				.setServer(mqServer)
				.setPort(mqPort)
				.setUserName(mqUser)
				.setPassword(mqPassword)
				.setQueueName(eventName);
			
			server = mqBuilder.buildServer();
			server.sendTextMessage(JSONUtil.toJSON(eventArgs));
		}catch(Exception ex){
			throw new Exception("投递消息失败", ex);
		}finally{
			// This runs whether or not the send succeeded, so isDone reports that an attempt
			// finished, not that delivery worked.
			if(null != server)server.closeServer();
			jobDone = true;
		}
	}

	public boolean isDone() {
		return jobDone;
	}

}
