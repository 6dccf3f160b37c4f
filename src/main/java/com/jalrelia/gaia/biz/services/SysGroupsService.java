/*
 * Manages group membership on top of the inherited single-entity operations by reading and writing
 * the group-user relation through named statements. Each write method gets a session from the
 * session provider, runs its statements in a loop, commits once through the provider, rolls back
 * through the provider on any exception and rethrows it, and closes the session in finally. Reads
 * only open, query and close. Removing a group also deletes its relation rows first, through the
 * beforeRemoveEntity hook.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.vo.SysUsersVO;
import com.jalrelia.gaia.dal.brokers.AbstractBroker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * 角色表操作类，定义了一系列角色分配成员等，与数据库打交道的功能。
 * <p>相比普通单实例操作类，这个功能对group-user关系表进行管理</p>
 * <p>在删除角色的时候，需要同时删除用户-角色关系表</p>
 * @see     SysGroupsEntity
 */
public class SysGroupsService extends GAIACommonService {
    /**
     * INSTANCE is built when getInstance first touches this holder class, and class initialisation
     * runs once, so a single shared instance exists.
     */
    private static class SingletonHolder{
        private static final SysGroupsService INSTANCE=new SysGroupsService();
    }
    private SysGroupsService(){
        super("SysGroupsBroker");
    }
    public static SysGroupsService getInstance(){
        return SingletonHolder.INSTANCE;
    }
    /**
     * Public constructor lets callers create separate instances bound to another broker name,
     * apart from the shared instance.
     */
    public SysGroupsService(String brokerName) {
        super(brokerName);
    }

    /**
     * Runs DeleteUsersGroup with the entity being removed, on the same session and before the
     * superclass hook, so the group's relation rows go as part of the same removal.
     */
    @Override
    protected void beforeRemoveEntity(
            SqlSession session,
            AbstractBroker broker,
            Object ent) throws Exception {

        session.delete("DeleteUsersGroup",ent);
        super.beforeRemoveEntity(session, broker, ent);
    }

    /**
     * 根据角色Id及用户Id列表，将用户们赋予该角色
     * <p>相当于给一堆用户批量赋予某角色</p>
     * @param   roleId 角色主键
     * @param   userIds 用户主键列表
     */
    public void assignGroup(int roleId,int[] userIds)throws Exception{
        SqlSession session=null;

        try{
            session=getSessionProvider().getSqlSession();
            // One map is reused for every user, and both keys are overwritten before each insert.
            // Example: roleId 5 and userIds {3, 7} run AssignUserGroup with (5, 3) and then (5,
            // 7).
            Map<String,Integer> insertArgs= new HashMap<>();
            for (int userId : userIds) {
                insertArgs.put("groupId",roleId);
                insertArgs.put("userId", userId);
                session.insert("AssignUserGroup", insertArgs);
            }
            // The single commit after the loop commits all inserts together. An empty array runs
            // no statement but still commits.
            getSessionProvider().commit();
        }
        catch(Exception ex){
            // A failure on any user rolls back through the provider, and the original exception is
            // rethrown.
            getSessionProvider().rollback();
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据角色Id及用户Id列表，将用户们移出该角色
     * <p>相当于给一堆用户批量移除某角色</p>
     * @param   roleId 角色主键
     * @param   userIds 用户主键列表
     */
    public void unassignGroup(int roleId,int[] userIds)throws Exception{
        SqlSession session=null;

        try{
            session=getSessionProvider().getSqlSession();
            // Mirrors assignGroup with UnassignUserGroup: one delete per user id using the same
            // reused map, and one commit after the loop.
            Map<String,Integer> deleteArgs= new HashMap<>();
            for (int userId : userIds) {
                deleteArgs.put("groupId",roleId);
                deleteArgs.put("userId", userId);
                session.delete("UnassignUserGroup", deleteArgs);
            }
            getSessionProvider().commit();
        }
        catch(Exception ex){
            getSessionProvider().rollback();
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据角色Id获取所有属于该角色的用户列表
     * @param   roleId 角色主键
     */
    public List<SysUsersVO> getUsersByGroup(int roleId)throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();
            return session.<SysUsersVO>selectList("SelectUsersByGroup",roleId);
        }
        catch(Exception ex){
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据角色名称获取所有属于该角色的用户列表
     * @param   groupName 角色名称
     */
    public List<SysUsersVO> getUsersByGroupName(String groupName)throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();
            return session.<SysUsersVO>selectList("SelectUsersByGroupName",groupName);
        }
        catch(Exception ex){
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * Runs the same AssignUserGroup inserts, commit and rollback as assignGroup.
     */
    public void copyToGroup(int roleId,int[] userIds)throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();
            Map<String,Integer> insertArgs= new HashMap<>();
            for (int userId : userIds) {
                insertArgs.put("groupId", roleId);
                insertArgs.put("userId", userId);
                session.insert("AssignUserGroup", insertArgs);
            }
            getSessionProvider().commit();
        }
        catch(Exception ex){
            getSessionProvider().rollback();
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * Moves users in two passes inside one transaction: all deletes from the source group first,
     * then all inserts into the target. Example: source 2, target 4 and users {9} run
     * UnassignUserGroup (2, 9) and then AssignUserGroup (4, 9). If both ids are equal, the rows
     * are deleted and then inserted again.
     */
    public void moveToGroup(int sourceRoleId,int targetRoleId,int[] userIds)throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();
            Map<String,Integer> insertArgs= new HashMap<>();
            for (int userId : userIds) {
                insertArgs.put("groupId",sourceRoleId);
                insertArgs.put("userId", userId);
                session.delete("UnassignUserGroup", insertArgs);
            }

            for (int userId : userIds) {
                insertArgs.put("groupId", targetRoleId);
                insertArgs.put("userId", userId);
                session.insert("AssignUserGroup", insertArgs);
            }
            // One commit covers both passes, so a failing insert also rolls back the deletes.
            getSessionProvider().commit();
        }
        catch(Exception ex){
            getSessionProvider().rollback();
            throw ex;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * Read-only check with no catch, so exceptions propagate after finally closes the session.
     */
    public boolean doesGroupIncludeUser(String groupName,int userId) throws Exception{
        SqlSession session=null;
        try{
            session=getSessionProvider().getSqlSession();
            Map queryArgs=new HashMap();
            queryArgs.put("groupName",groupName);
            queryArgs.put("userId",userId);
            Integer count=(Integer)session.<Integer>selectOne("DoesGroupIncludeUser",queryArgs);
            // True only when the statement returns exactly 1; a count of 0 or 2 gives false.
            return count==1;
        }
        finally{
            getSessionProvider().closeSqlSession();
        }
    }
}
