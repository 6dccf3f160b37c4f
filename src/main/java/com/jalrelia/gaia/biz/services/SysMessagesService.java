/*
 * Reads messages and their per-receiver read state, updates that state, and fills child foreign
 * keys when a message is saved with receivers or attachments. Each method opens a session from the
 * session provider, logs and rethrows any exception, and closes the session in finally. Writes
 * commit on the SqlSession itself rather than through the provider, and roll back there when a
 * session was obtained. The count and VO queries first check source and state with
 * StringUtil.isNullOrEmpty and throw before querying if either check fails.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysMessagesAttachmentsEntity;
import com.jalrelia.gaia.biz.entities.SysMessagesEntity;
import com.jalrelia.gaia.biz.entities.SysMessagesReceiversEntity;
import com.jalrelia.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/**
 * 消息操作类，定义了一系列操作与数据库打交道的功能
 * @see SysMessagesEntity
 */
public class SysMessagesService extends GAIACommonService {
    private static final Logger logger= Logger.getLogger(SysMessagesService.class);

    /**
     * Parses the parent's id into an int and stamps it as messageId on receiver and attachment
     * children before the superclass saves them. Other child types pass through unchanged. A
     * non-numeric id makes Integer.valueOf throw NumberFormatException before any child is
     * touched.
     */
    @Override
    protected void updateChild(Object parent, SqlSession session, GAIAEntity child) throws Exception {
        int messageId = Integer.valueOf(((GAIAEntity)parent).getId());
        // 当主体保存为新对象后，自动获得其在数据库中的id
        if(child instanceof SysMessagesReceiversEntity){
            ((SysMessagesReceiversEntity)child).setMessageId(messageId);
        }
        else if(child instanceof SysMessagesAttachmentsEntity){
            ((SysMessagesAttachmentsEntity)child).setMessageId(messageId);
        }

        super.updateChild(parent, session, child);
    }

    /**
     * Looks up unread messages for a receiver id that arrives as a string and is passed under the
     * key receiverId.
     */
    public List<SysMessagesEntity> getUnreadMessagesToUser(String userId) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            Map<String,String> parameters=new HashMap<String,String>();
            parameters.put("receiverId", userId);
            return session.<SysMessagesEntity>selectList("SelectUnreadMessageByReceiverId",parameters);
        }
        catch (Exception ex){
            logger.error(ex);
            throw ex;
        }
        finally {
            getSessionProvider().closeSqlSession();
        }
    }



    /**
     * 单例持有器
     */
    private static class SingletonHolder{
        private static final SysMessagesService INSTANCE=new SysMessagesService();
    }

    /**
     * 私有构造函数，客户类通过getInstance方法获取到唯一的单例
     */
    private SysMessagesService(){
        super("SysMessagesBroker");
    }

    /**
     * 获取该单例类的唯一实例
     * @return 该单例类的唯一实例
     */
    public static SysMessagesService getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取发送给某个用户的所有消息列表
     * @param receiverId
     * @return
     * @throws Exception
     */
    public List<SysMessagesEntity> GetMessagesToUser(String receiverId) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            Map<String,String> parameters=new HashMap<String, String>();
            parameters.put("receiverId",receiverId);
            // The receiver id goes in a map keyed receiverId, as in getUnreadMessagesToUser, but
            // is sent to the statement that is not limited to unread messages.
            return session.<SysMessagesEntity>selectList("SelectMessageByReceiverId",parameters);
        }
        catch(Exception ex){
            logger.error(ex);
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 获取发送给某个用户的所有消息总数
     * @param receiverId
     * @return
     * @throws Exception
     */
    public int selectMessageCount(String source,int receiverId,String state) throws Exception{
        // Validation runs after the session is opened, so finally still closes it when a check
        // throws. The thrown exception is logged once by the check and again by the catch.
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            if(StringUtil.isNullOrEmpty(source)){
                logger.error("参数有误，需要source参数");
                throw new Exception("缺少参数");
            }
            if( StringUtil.isNullOrEmpty(String.valueOf(receiverId)) ){
                logger.error("参数有误，需要receiverId参数");
                throw new Exception("缺少参数");
            }
            if(StringUtil.isNullOrEmpty(state)){
                logger.error("参数有误，需要state参数");
                throw new Exception("缺少参数");
            }

            Map<String,String> parameters=new HashMap<String, String>();
            parameters.put("source",source);
            // The int receiver id is stored as text in the string-valued map, so 12 becomes "12".
            parameters.put("receiverId",String.valueOf(receiverId));
            parameters.put("state",state);

            // The cast unboxes the Integer the statement returns.
            return (int) session.<Integer>selectOne("SelectMessageCount",parameters);
        }
        catch(Exception ex){
            logger.error(ex);
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 获取发送给某个用户的所有消息列表
     * @return
     * @throws Exception
     */
    public List<Map> selectMessageVO(String source,int receiverId,String state) throws Exception{
        // Uses the same checks and parameter map as selectMessageCount, but returns each row as a
        // raw Map instead of a count.
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();
            if(StringUtil.isNullOrEmpty(source)){
                logger.error("参数有误，需要source参数");
                throw new Exception("缺少参数");
            }
            if( StringUtil.isNullOrEmpty(String.valueOf(receiverId)) ){
                logger.error("参数有误，需要receiverId参数");
                throw new Exception("缺少参数");
            }
            if(StringUtil.isNullOrEmpty(state)){
                logger.error("参数有误，需要state参数");
                throw new Exception("缺少参数");
            }

            Map<String,String> parameters=new HashMap<String, String>();
            parameters.put("source",source);
            parameters.put("receiverId", String.valueOf(receiverId));
            parameters.put("state",state);

            return session.<Map>selectList("SelectMessageVO",parameters);
        }
        catch(Exception ex){
            logger.error(ex);
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 设置某用户的某条消息已读
     * @param receiverId
     * @param messageId
     * @throws Exception
     */
    public void readMessage(int receiverId,int messageId) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            // The map is raw, so the int receiver and message ids go in as Integer values.
            Map parameters=new HashMap<String, Integer>();
            parameters.put("receiverId",receiverId);
            parameters.put("messageId",messageId);
            session.update("SetUserMessageRead",parameters);

            // Commits on the SqlSession directly. The catch rolls back only if a session was
            // obtained, because getSqlSession may throw before session is assigned.
            session.commit();
        }
        catch (Exception ex){
            if(null!=session){
                session.rollback();
            }
            logger.error(ex);
            throw ex;
        }
        finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 阅读该消息，使所有与发送该消息的业务对象相同类型、相同业务参考的消息全部已读
     * @param receiverId
     * @param source
     * @param sourceReference
     * @throws Exception
     */
    public void readMessageWithSource(int receiverId,String source,String sourceReference) throws Exception{
        // A single update marks as read every message for this receiver whose source and source
        // reference match, not just one message.
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            Map parameters=new HashMap<String, String>();
            parameters.put("receiverId",receiverId);
            parameters.put("source",source);
            parameters.put("sourceRef",sourceReference);
            session.update("SetUserMessageReadWithSource",parameters);
            session.commit();
        }
        catch (Exception ex){
            if(null!=session){
                session.rollback();
            }
            logger.error(ex);
            throw ex;
        }
        finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 删除指定来源及业务参考的消息历史记录，连同其接收人与附件
     * @param source
     * @param sourceReference
     * @throws Exception
     */
    public void clearOldMessage(String source,String sourceReference) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();

            Map parameters=new HashMap<String, String>();
            parameters.put("source",source);
            parameters.put("sourceRef",sourceReference);
            // All three deletes share one parameter map and run in the order messages, receivers,
            // attachments. They are committed together, and a failure in any of them reaches the
            // rollback in the catch before the commit.
            session.delete("DeleteSysMessagesBySource",parameters);
            session.delete("DeleteSysMessagesReceiversByMessageId",parameters);
            session.delete("DeleteSysMessagesAttachmentsByMessageId",parameters);
            session.commit();
        }
        catch (Exception ex){
            if(null!=session){
                session.rollback();
            }
            logger.error(ex);
            throw ex;
        }
        finally {
            getSessionProvider().closeSqlSession();
        }
    }
}
