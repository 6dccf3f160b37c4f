/*
 * Reads roles and user-role assignments and rewrites a user's roles through a singleton bound to
 * SysRolesBroker. Each method opens a SqlSession from the inherited provider, runs one or two
 * mapped statements, and closes the session in finally, rethrowing any error unchanged. Only
 * updateUserRoles writes and commits.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysRolesEntity;
import com.jalrelia.gaia.biz.vo.SysUsersVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/**
 * SysRoles的业务操作类
 */
public class SysRolesService extends GAIACommonService {
    /**
     * 为了保证唯一实例，因此使用内部类
     */
    private static class SingletonHolder {
        private static final SysRolesService INSTANCE = new SysRolesService();
    }

    private SysRolesService() {
        super("SysRolesBroker");
    }

    public static SysRolesService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 获取某用户对应的角色列表
     *
     * @param userId 用户编号
     * @return 角色编号集合
     */
    public List<Integer> getRoleIdsByUser(String userId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            Map<String, Object> parameter = new HashMap<String, Object>();
            parameter.put("userId", userId);

            // The statement yields role ids only, so the list holds Integer values rather than
            // entities.
            return session.selectList("SelectRoleIdsByUserId", parameter);

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 根据用户编号获取角色列表
     */
    public List<SysRolesEntity> getRolesByUser(String userId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            Map<String, Object> parameter = new HashMap<String, Object>();
            parameter.put("userId", userId);

            return session.selectList("SelectRolesByUserId", parameter);

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 更新用户的角色信息
     *
     * @param userId  用户编号
     * @param roleIds 角色列表
     */
    public boolean updateUserRoles(String userId, String roleIds[]) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            Map<String, Object> parameter = new HashMap<String, Object>();

            parameter.put("userId", userId);
            // Every existing assignment of the user is deleted first, so the call replaces the
            // user's role set instead of adding to it.
            session.delete("UnassignUsersRoles", parameter);

            // A null or empty roleIds leaves the user with no roles once the delete is committed.
            if (null != roleIds) {
                if (roleIds.length > 0) {
                    // The whole array goes to AssignUserToRole in a single insert call under the
                    // roleIds key, next to userId, rather than one call per role.
                    parameter.put("roleIds", roleIds);
                    session.insert("AssignUserToRole", parameter);
                }
            }

            // The delete and the insert commit together, and true is returned only after the
            // commit succeeds; failures come out as exceptions, never as false.
            session.commit();

            return true;

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 获取获得功能授权的角色列表
     *
     * @param featureId 功能编号
     * @return 拥有该功能的角色集合
     */
    public List<SysRolesEntity> getRolesAssignedFeature(Integer featureId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            Map<String, Object> parameter = new HashMap<String, Object>();
            parameter.put("featureId", featureId);

            return session.selectList("GetRolesAssignedFeature", parameter);

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    public List<SysUsersVO> getUsersByRole(int roleId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            // The role id is passed as a bare int; getUsersByRoleName below does the same with the
            // role name.
            return session.selectList("GetUsersByRole", roleId);

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    public List<SysUsersVO> getUsersByRoleName(String roleName) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            return session.selectList("GetUsersByRoleName", roleName);

        } catch (Exception ex) {
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }
}
