/*
 * Turns a fired server event into queued work: doHandler logs the event, then gives the
 * JobsManagement singleton a ServerEventNotifyJob built from the shared Setting, the event name
 * and its arguments, so nothing is sent on the caller's thread.
 */
package com.jalrelia.gaia.web.event;

import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.jobs.JobsManagement;

import org.apache.log4j.Logger;

/**
 * 事件启动者<br/>
 * 当事件发生后，构建一个事件处理任务并加入队列<br/>
 *
 */
public class DefaultServerEventHandler implements IServerEventHandler {
	private static final Logger logger = Logger.getLogger(DefaultServerEventHandler.class);	

	private Setting setting;
	
	public Setting getSetting() {
		return setting;
	}

	public void setSetting(Setting setting) {
		this.setting = setting;
	}

	public DefaultServerEventHandler(Setting setting){
		this.setting = setting;
	}

	/**
	 * 当事件发生时，该方法被调用，在该方法内部构建一个Job加入队列
	 */
	@Override
	public void doHandler(String eventName, Object eventArgs) {
		logger.debug("event occurs "+eventName+" with args: "+eventArgs);
		
		// The job reads its connection settings in its constructor, so a later setSetting affects
		// only jobs queued after it.
		JobsManagement.getInstance().addJob(new ServerEventNotifyJob(setting, eventName, eventArgs));
	}

}
