package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysJobsEntity;
import com.jalrelia.gaia.biz.entities.SysMessageQueueEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class SysMessageQueueService extends  GAIACommonService{

    private static final Logger logger= Logger.getLogger(SysMessageQueueService.class);
    /**
     * 子结点保存时执行，为新建的任务设置所属消息的id
     * @param obj
     * @param session
     * @param child */
    @Override
    protected void updateChild(Object obj, SqlSession session, GAIAEntity child) throws Exception {
        // 当主体保存为新对象后，自动获得其在数据库中的id
        if(obj instanceof GAIAEntity &&
           child instanceof SysJobsEntity){
            if (child.getDirty()==0) {
                SysJobsEntity jobEnt = (SysJobsEntity) child;
                jobEnt.setMessageId(Integer.valueOf(((GAIAEntity)obj).getId()));
            }
        }

        super.updateChild(obj, session, child);
    }
    private static class SingletonHolder{
        private static final SysMessageQueueService INSTANCE=new SysMessageQueueService();
    }

    private SysMessageQueueService(){
        super("SysMessageQueueBroker");
    }
    public static SysMessageQueueService getInstance(){
        return SingletonHolder.INSTANCE;
    }

    public List<SysMessageQueueEntity> peekMessages()throws Exception{
        Map<String,String> queryArgs = new HashMap<String,String>();
        queryArgs.put("state", String.valueOf(0));

        return getAllObjects(queryArgs);
    }

    public List<SysMessageQueueEntity> peekMessages(String receiver)throws Exception{
        Map<String,String> queryArgs = new HashMap<String,String>();
        queryArgs.put("state", String.valueOf(0));
        queryArgs.put("receiver", receiver);

        return getAllObjects(queryArgs);
    }
}
