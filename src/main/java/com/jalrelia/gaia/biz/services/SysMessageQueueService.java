/*
 * Shared service over the "SysMessageQueueBroker" mapping for queued messages. When a message is
 * saved, each new child job gets the parent's id as its message id before the common save runs.
 * The peek methods read rows with state 0, either for all receivers or for one.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysJobsEntity;
import com.jalrelia.gaia.biz.entities.SysMessageQueueEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class SysMessageQueueService extends GAIACommonService {
	private static final Logger logger = Logger.getLogger(SysMessageQueueService.class);

	/**
	 * Created on the first getInstance call; class initialization guarantees there is only one
	 * instance.
	 */
	private static class SingletonHolder {
    private static final SysMessageQueueService INSTANCE = new SysMessageQueueService();
	}

	@Override
	protected void updateChild(Object parent, SqlSession session, GAIAEntity ent) throws Exception {
		if((parent instanceof GAIAEntity) && ent instanceof SysJobsEntity) {
			// Only new jobs are linked, and already saved jobs keep their stored message id.
			if(ent.getDirty() == GAIAEntity.DIRTY_NEW) {
				SysJobsEntity je = (SysJobsEntity)ent;
				je.setMessageId(Integer.valueOf(((GAIAEntity)parent).getId()));
			}
		}
		// Runs for every child, whether linked above or not.
		super.updateChild(parent, session, ent);
	}

	private SysMessageQueueService() {
		super("SysMessageQueueBroker");
	}

	public static SysMessageQueueService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public List<SysMessageQueueEntity> peekMessages() throws Exception {
		Map<String, String> queryArgs = new HashMap<String, String>();
		queryArgs.put("state", String.valueOf(0));
		return (List<SysMessageQueueEntity>) getAllObjects(queryArgs);
	}

	/**
	 * Same state filter as above, also narrowed to one receiver.
	 */
	public List<SysMessageQueueEntity> peekMessages(String receiver) throws Exception {
		Map<String, String> queryArgs = new HashMap<String, String>();
		queryArgs.put("state", String.valueOf(0));
		queryArgs.put("receiver", receiver);
		return (List<SysMessageQueueEntity>) getAllObjects(queryArgs);
	}
}
