/*
 * Contract for dispatching a named event, which DefaultServerEventHandler implements by queuing a
 * job.
 */
package com.jalrelia.gaia.web.event;

/**
 * 事件指派类
 * 该类扮演一个中间者，当某一事件发生时，该类的实现类应构建一个任务并加入队列
 */
public interface IServerEventHandler {
	
	void doHandler(String eventName, Object eventArgs) throws Exception;

}
