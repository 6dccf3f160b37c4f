/*
 * Manages user accounts through the "SysUsersBroker" broker. It looks users up by account, id,
 * staff, company, group, role or app credentials, and changes password, status, name, enable flag
 * and extension fields. Each method that opens a session takes it from the inherited session
 * provider and calls closeSqlSession in a finally block, so the release runs on success and on
 * exception alike. The write methods roll back an obtained session on any exception before
 * rethrowing it, and commit only after their mapped statement has run. New entities saved through
 * updateEntity get a random password when they carry none, and one shared instance is reached
 * through getInstance.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.biz.vo.SysUsersVO;
import com.jalrelia.gaia.biz.vo.SysUsersVO4CertProfile;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.util.EncryptionUtility;
import com.jalrelia.util.StringUtil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class SysUsersService extends GAIACommonService {

	/**
	 * The cast to SysUsersEntity sits behind && and is reached only when isNewOne() is true, so an
	 * entity that is not new is passed on without being cast. Existing entities, and new ones that
	 * already have a non-empty password, reach super.updateEntity unchanged.
	 */
	@Override
	public boolean updateEntity(BaseEntity ent) throws Exception {
		// new users without a password get an unguessable random one
		if (ent.isNewOne()
				&& StringUtil.isNullOrEmpty(((SysUsersEntity) ent).getPasswd())) {
			// Each call fills 32 fresh bytes from a new SecureRandom and stores the
			// EncryptionUtility.getMD5Str result of those bytes as the password.
			byte[] seed = new byte[32];
			new SecureRandom().nextBytes(seed);
			((SysUsersEntity) ent).setPasswd(EncryptionUtility
					.getMD5Str(seed));
		}
		return super.updateEntity(ent);
	}

	/**
	 * The holder idiom builds INSTANCE when SingletonHolder is first initialised, which is the
	 * first getInstance call. JVM class initialisation runs that only once, even when calls are
	 * concurrent.
	 */
	private static class SingletonHolder {
		private static final SysUsersService INSTANCE = new SysUsersService();
	}

	/**
	 * The constructor is private, so getInstance is the only way to get the service, which is
	 * bound to "SysUsersBroker".
	 */
	private SysUsersService() {
		super("SysUsersBroker");
	}

	public static SysUsersService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Returns true only when "VerifyActiveAccount" yields exactly 1 for this account and password.
	 * A count of 0 or 2 returns false. A null result fails on unboxing, and that exception, like
	 * any other, is caught and turned into false. The password goes to the query exactly as given,
	 * with no hashing here.
	 */
	public boolean verifyUser(String account, String password) {
		SqlSession session = null;
		try {
			Map<String, String> queryMap = new HashMap<String, String>();
			queryMap.put("account", account);
			queryMap.put("passwd", password);
			session = getSessionProvider().getSqlSession();
			return ((Integer) session.selectOne("VerifyActiveAccount",
					queryMap)) == 1;
		} catch (Exception e) {
			return false;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * Builds a one-key map and delegates to the inherited getEntityByRequest; the cast requires
	 * that call to give back a SysUsersEntity or null. getUserById below does the same with an
	 * "id" key.
	 */
	public SysUsersEntity getUserByAccount(String account) throws Exception {
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.put("account", account);
		return (SysUsersEntity) this.getEntityByRequest(queryMap);
	}

	public SysUsersEntity getUserById(String id) throws Exception {
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.put("id", id);
		return (SysUsersEntity) this.getEntityByRequest(queryMap);
	}

	/**
	 * Routes through this class's updateEntity, so a new user without a password is saved with the
	 * random one.
	 */
	public void registerUser(SysUsersEntity user) throws Exception {
		updateEntity(user);
	}

	/**
	 * 删除用户
	 * 
	 * @param account
	 * @throws Exception
	 */
	public void closeAccount(final String account) throws Exception {
		// The user is loaded before a session is opened, so an unknown account throws while
		// session is still null. That is why the catch checks session before rolling back. The
		// loaded entity itself is the parameter of "CloseAccount".
		SqlSession session = null;
		try {
			SysUsersEntity user = getUserByAccount(account);
			if (user == null)
				throw new Exception("账号不存在");

			session = getSessionProvider().getSqlSession();
			session.update("CloseAccount", user);
			session.commit();
		} catch (Exception e) {
			if (session != null)
				session.rollback();
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 激活用户
	 * 
	 * @param account
	 * @throws Exception
	 */
	public void openAccount(final String account) throws Exception {
		// Uses the same load, check, update and commit sequence as closeAccount, with the
		// "OpenAccount" statement.
		SqlSession session = null;
		try {
			SysUsersEntity user = getUserByAccount(account);
			if (user == null)
				throw new Exception("账号不存在");

			session = getSessionProvider().getSqlSession();
			session.update("OpenAccount", user);
			session.commit();
		} catch (Exception e) {
			if (session != null)
				session.rollback();
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 重置用户密码
	 * 
	 * @param account
	 * @param resetPassword
	 * @param accountStatus
	 * @throws Exception
	 */
	public void resetAccount(final String account, String resetPassword,
			int accountStatus) throws Exception {
		// The loaded entity gets the new password and status and is then passed whole to
		// "ResetAccount". The password is stored as supplied, with no hashing in this method.
		SqlSession session = null;
		try {
			SysUsersEntity user = getUserByAccount(account);
			if (user == null)
				throw new Exception("账号不存在");

			user.setPasswd(resetPassword);
			user.setStatus(accountStatus);
			session = getSessionProvider().getSqlSession();
			session.update("ResetAccount", user);
			session.commit();
		} catch (Exception e) {
			if (session != null)
				session.rollback();
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 重置用户密码
	 * 
	 * @param id
	 * @param resetPassword
	 * @param accountStatus
	 * @throws Exception
	 */
	public void resetAccountById(final String id, String resetPassword,
			int accountStatus) throws Exception {
		// Works the same as resetAccount, but finds the user by id; both methods share the
		// "ResetAccount" statement.
		SqlSession session = null;
		try {
			SysUsersEntity user = getUserById(id);
			if (user == null)
				throw new Exception("账号不存在");

			user.setPasswd(resetPassword);
			user.setStatus(accountStatus);
			session = getSessionProvider().getSqlSession();
			session.update("ResetAccount", user);
			session.commit();
		} catch (Exception e) {
			if (session != null)
				session.rollback();
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 修改密码利用本方法
	 * 
	 * @param account
	 * @param oldPassword
	 * @param newPassword
	 * @throws Exception
	 */
	public void changePassword(final String account, String oldPassword,
			String newPassword) throws Exception {
		SqlSession session = null;
		try {
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("account", account);
			parameter.put("oldPassword", oldPassword);
			parameter.put("newPassword", newPassword);
			session = getSessionProvider().getSqlSession();

			// The affected-row count must be exactly 1. If it is 0, for example, the method throws
			// and the catch rolls the change back, so only a single-row change is ever committed.
			if (1 != session.update("ChangeAccountPassword", parameter)) {
				throw new Exception("修改口令失败");
			} else {
				session.commit();
			}
		} catch (Exception e) {
			if (session != null)
				session.rollback();
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * A null result or a count of 0 gives false, any positive count such as 2 gives true, and any
	 * exception is swallowed as false.
	 */
	public boolean userHasFeatureCode(String account, String featureCode) {
		try {
			SqlSession session = getSessionProvider().getSqlSession();
			Map queryCondi = new HashMap();
			queryCondi.put("account", account);
			queryCondi.put("featureCode", featureCode);
			Object obj = session.selectOne("UserHashFeatureCode", queryCondi);
			return obj != null && ((Integer) obj).intValue() > 0;
		} catch (Exception ex) {
			return false;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * Unlike userHasFeatureCode, this method has no catch, so query failures propagate as
	 * unchecked exceptions. The featureCodes array goes into the map as is, and a null count would
	 * fail when unboxed to int.
	 */
	public int countUserOwnsFeatureCodes(String account, String[] featureCodes) {
		try {
			SqlSession session = getSessionProvider().getSqlSession();
			Map queryCondi = new HashMap();
			queryCondi.put("account", account);
			queryCondi.put("featureCodes", featureCodes);
			return (Integer) session.selectOne("CountFeatureCodes", queryCondi);
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * The id array itself is the parameter object for "GetUsersByIds"; the catch only rethrows,
	 * and the finally still releases the session.
	 */
	public List<SysUsersVO> getUsersByIds(Integer[] userIds) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return session.selectList("GetUsersByIds", userIds);
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public List<SysUsersEntity> getUsersAssignedRole(Integer[] roleIds)
			throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return session.selectList("GetUsersAssignedRole", roleIds);
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public List<String> listAllAccountsByStaffId(int staffId) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return session.selectList("ListAllAccountsByStaffId",
					Integer.valueOf(staffId));
		} catch (Exception e) {
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * MyBatis selectOne returns null when no row matches, so intValue() then throws and the caller
	 * gets an exception instead of a default id. More than one row also makes selectOne throw.
	 */
	public int getUserIdByStaffId(int staffId) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return ((Integer) session.selectOne("getUserIdByStaffId",
					Integer.valueOf(staffId))).intValue();
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public List<SysUsersVO> listUsersByStaffId(int staffId) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return session.selectList("ListUsersByStaffId",
					Integer.valueOf(staffId));
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public String getUserAccountByStaffId(int staffId) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return (String) session.selectOne("getUserAccountByStaffId",
					Integer.valueOf(staffId));
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}

	}

	public SysUsersVO4CertProfile getUserVO4CertProfile(int userId)
			throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return (SysUsersVO4CertProfile) session.selectOne(
					"getUserVO4CertProfileById", Integer.valueOf(userId));
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 根据companyId获取该机构所有用户信息
	 * 
	 * @param companyId
	 * @throws Exception
	 */
	public List<SysUsersEntity> getUsersByCompany(int companyId)
			throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return session.selectList("ListUserByCompany",
					Integer.valueOf(companyId));
		} catch (Exception e) {
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 根据group获取该组织账号下的用户信息
	 * 
	 * @param groupNames
	 * @throws Exception
	 */
	public List<SysUsersVO> getUsersByGroup(String[] groupNames)
			throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return session.selectList("ListUserByGroup", groupNames);
		} catch (Exception e) {
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * 修改名字
	 * 
	 * @param user
	 * @throws Exception
	 */
	public void changeName(SysUsersEntity user, String newName)
			throws Exception {
		// The new name is set on the caller's object before the update. If the statement fails and
		// is rolled back, the object keeps the new name while the stored row does not.
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			user.setName(newName);
			session.update("UpdateUserName", user);
			session.commit();
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * Each updateExtN method uses this same pattern with its own statement: it sets the field on
	 * the passed entity, and the mapped statement then reads that field.
	 */
	public void updateExt1(SysUsersEntity user, String ext1) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			user.setExt1(ext1);
			session.update("UpdateSysUserExt1", user);
			session.commit();
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public void updateExt2(SysUsersEntity user, String ext2) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			user.setExt2(ext2);
			session.update("UpdateSysUserExt2", user);
			session.commit();
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public void updateExt3(SysUsersEntity user, String ext3) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			user.setExt3(ext3);
			session.update("UpdateSysUserExt3", user);
			session.commit();
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public void updateExt4(SysUsersEntity user, String ext4) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			user.setExt4(ext4);
			session.update("UpdateSysUserExt4", user);
			session.commit();
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * Sets all four extension fields to the given values and writes them with one
	 * "UpdateSysUserExts" statement under one commit, so they change together or not at all.
	 */
	public void updateExts(SysUsersEntity user, String ext1, String ext2,
			String ext3, String ext4) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			user.setExt1(ext1);
			user.setExt2(ext2);
			user.setExt3(ext3);
			user.setExt4(ext4);
			session.update("UpdateSysUserExts", user);
			session.commit();
		} catch (Exception e) {
			if (session != null) {
				session.rollback();
			}
			throw e;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	// 修改启用状态
	public void changeEnable(String id, String status) throws Exception {
		// Both id and status go to "UpdateUserEnable" as strings in one map. The affected-row
		// count is not checked, so an id that matches no row still commits without error.
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", id);
			map.put("status", status);
			session.update("UpdateUserEnable", map);
			session.commit();
		} catch (Exception ex) {
			if (session != null)
				session.rollback();
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public List<SysUsersVO> getAliveUsers() throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return session.selectList("ListAliveUsersVO");
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	public String getUserPhoneById(int id) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			return (String) session.selectOne("SelectUserPhoneById",
					Integer.valueOf(id));
		} catch (Exception ex) {
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * @category 按照appId和appSecret取号
	 * @param appId
	 * @param appSecret
	 * @return
	 */
	public SysUsersEntity getUserByAppId(String appId, String appSecret) {
		// Matches on appId and appSecret together in one query. A missing match returns null from
		// selectOne, and failures propagate unchecked because there is no catch.
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			Map queryArgs = new HashMap();
			queryArgs.put("appId", appId);
			queryArgs.put("appSecret", appSecret);
			return (SysUsersEntity) session.selectOne(
					"SelectUserByAppIdNAppSecret", queryArgs);
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}
}
