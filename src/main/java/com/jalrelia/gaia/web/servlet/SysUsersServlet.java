/*
 * Serves user-account operations over a REST-style servlet: each GET, list, PUT and remove request
 * is routed by its "target" parameter to a private handler, and a default handler runs when
 * nothing matches. A handler builds a Result, calls a singleton business service, turns entities
 * into JSON, and catches any Exception by marking the Result failed and carrying the exception
 * message, so errors come back as a failed Result and not as a servlet error. The current operator
 * comes from SessionHelper, and several handlers write an audit entry through SysLogsService after
 * their service call. Handlers that take passwords can run them through encryptPassword first,
 * using the algorithm named in the settings.
 */
package com.jalrelia.gaia.web.servlet;

import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;
import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysMessageQueueEntity;
import com.jalrelia.gaia.biz.entities.SysModulesEntity;
import com.jalrelia.gaia.biz.entities.SysUserDevicesEntity;
import com.jalrelia.gaia.biz.entities.SysUserFingerprintEntity;
import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.biz.services.SysFeaturesService;
import com.jalrelia.gaia.biz.services.SysGroupsService;
import com.jalrelia.gaia.biz.services.SysLogsService;
import com.jalrelia.gaia.biz.services.SysMessageQueueService;
import com.jalrelia.gaia.biz.services.SysModulesService;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.biz.services.SysRolesService;
import com.jalrelia.gaia.biz.services.SysUserDevicesService;
import com.jalrelia.gaia.biz.services.SysUserFingerprintService;
import com.jalrelia.gaia.biz.services.SysUsersService;
import com.jalrelia.gaia.web.codeset.DBQueryCodeSetProvider;
import com.jalrelia.gaia.web.spring.SpringApplicationContextProvider;
import com.jalrelia.gaia.web.util.DeviceMessagePoster;
import com.jalrelia.gaia.web.util.IllegalAuthWarningLine;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.gaia.web.util.PageRender;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.EncryptionUtility;
import com.jalrelia.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

/**
 * Overrides the RESTServlet hooks for GET, list, PUT and remove, and leaves other behaviour to the
 * base class, which also supplies logger, toJSON, fromJSON, getSetting and dictionaryManager.
 */
public class SysUsersServlet extends RESTServlet {
	/**
	 * Values of the "target" parameter for remove and PUT requests; doRESTRemove and doRESTPut
	 * compare them ignoring case, so "REMOVEUSER" also matches.
	 */
	private static final String TARGET_REMOVE_USER_DEVICE     = "removeUserDevice";
	private static final String TARGET_REMOVE_USER            = "removeUser";
	private static final String TARGET_REMOVE_MESSAGE_QUEUE   = "removeMessageQueue";
	private static final String TARGET_PUT_CHANGE_ENABLE      = "changeEnable";
	private static final String TARGET_PUT_OPEN_ACCOUNT       = "openAccount";
	private static final String TARGET_PUT_CLOSE_ACCOUNT      = "closeAccount";
	private static final String TARGET_PUT_UNASSIGN_USER_FROM_GROUP  = "unassignUserFromGroup";
	private static final String TARGET_PUT_ASSIGN_USER_TO_GROUP = "assignUserToGroup";
	private static final String TARGET_PUT_MOVE_USER_TO_GROUP   = "moveUserToGroup";
	private static final String TARGET_PUT_COPY_USER_TO_GROUP   = "copyUserToGroup";
	private static final String TARGET_PUT_SEND_MESSAGE_TO_DEVICE = "sendMessageToDevice";
	private static final String TARGET_PUT_UNREGISTER_DEVICE = "unregisterDevice";
	private static final String TARGET_PUT_REGISTER_DEVICE = "registerDevice";
	private static final String TARGET_PUT_UPDATE_EXTS   = "updateExts";
	private static final String TARGET_PUT_UPDATE_EXT4   = "updateExt4";
	private static final String TARGET_PUT_UPDATE_EXT3   = "updateExt3";
	private static final String TARGET_PUT_UPDATE_EXT2   = "updateExt2";
	private static final String TARGET_PUT_UPDATE_EXT1   = "updateExt1";
	private static final String TARGET_PUT_CHANGE_NAME   = "changeName";
	private static final String TARGET_PUT_REMOVE_FINGER_PRINT = "removeFingerPrint";
	private static final String TARGET_PUT_UPLOAD_FINGER_PRINT = "uploadFingerPrint";
	private static final String TARGET_PUT_CHANGE_PASSWORD = "changePassword";
	private static final String TARGET_PUT_RESET_PASSWORD = "resetPassword";
	
	/**
	 * Targets for list requests, also compared ignoring case in doRESTList.
	 */
	private static final String TARGET_LIST_USERS_BY_ROLE     = "listUsersByRole";
	private static final String TARGET_LIST_USERS_BY_GROUP    = "listUsersByGroup";
	private static final String TARGET_LIST_USERS_BY_GROUP_NAME    = "listUsersByGroupName";
	private static final String TARGET_LIST_USERS_BY_IDS      = "listUsersByIds";
	
	private static final String TARGET_LIST_CURRENT_USER_DEVICES = "listCurrentUserDevices";
	private static final String TARGET_LIST_CURRENT_USER_FINGER_PRINT = "listCurrentUserFingerPrint";
	private static final String TARGET_LIST_USERS_BY_STAFF = "listUsersByStaff";
	private static final String TARGET_LIST_USERS_FEATURE_SET = "listUsersFeatureSet";
	
	/**
	 * Targets for GET requests; unlike the other dispatchers, doRESTGet compares them with equals,
	 * so case must match exactly.
	 */
	private static final String TARGET_GET_DOES_USER_OWN_FEATURE = "doesUserOwnFeature";
	private static final String TARGET_GET_IS_DEVICE_REGISTER = "isDeviceRegister";
	private static final String TARGET_GET_DOES_GROUP_INCLUDE_USER = "doesGroupIncludeUser";
	private static final String TARGET_GET_USER_PLUGIN_XML = "getUserPluginXML";
	
	@Override
	protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
		// The target parameter is read again for each comparison; a missing target (null) matches
		// no constant and falls through to queryUser.
		if(TARGET_GET_IS_DEVICE_REGISTER.equals(request.getParameter("target"))){
			return detectDeviceState(request);
		}else if(TARGET_GET_DOES_USER_OWN_FEATURE.equals(request.getParameter("target"))){
			return doesUserOwnFeature(request);
		}else if(TARGET_GET_DOES_GROUP_INCLUDE_USER.equals(request.getParameter("target"))){
			return doesGroupIncludeUser(request);
		}else if(TARGET_GET_USER_PLUGIN_XML.equals(request.getParameter("target"))){
			return getUserPluginXML(request);
		}else{
			return queryUser(request);
		}
	}
	
	/**
	 * Renders a template for the current user's modules and returns the rendered text under "xml".
	 */
	private Result getUserPluginXML(HttpServletRequest request) {
		Result result = new Result();
		ByteArrayOutputStream baos = null;
		try {
			Setting setting = SpringApplicationContextProvider.getSetting();
			// The template path comes from the settings and falls back to
			// "plugin/plugin-template.xml" when the property is absent.
			String pluginDefFile = setting.getProperty("plugin.template.path","plugin/plugin-template.xml");
			SysUsersEntity user = SessionHelper.getCurrentUser(request);
			// getIntId is called on the session user, so a request with no logged-in user fails
			// here with an exception.
			List<SysModulesEntity> list = SysModulesService.getInstance().listModulesByUserId(user.getIntId());
			baos = new ByteArrayOutputStream();
			Map<String,Object> params = new HashMap<String,Object>();
			// The template sees the module list under the single key "modules".
			params.put("modules", list);
			PageRender renderer = new PageRender(request.getServletContext(),pluginDefFile,params);
			renderer.render(baos);
			// The rendered bytes are decoded as UTF-8, so the template output must be in that
			// encoding.
			result.addParams("xml", new String(baos.toByteArray(),"UTF-8"));
			result.setSuccess(true);
		} catch (Exception e) {
			logger.error("获取用户的客户端插件列表失败，"+e.getMessage(),e);
			result.setSuccess(false);
			result.setMessage(e.getMessage());
		}finally{
			// baos is still null when an exception is thrown before it is created, which is why
			// the close is guarded.
			if(baos != null){
				try{
					baos.close();
				}catch(IOException e){
					logger.error("关闭流异常，"+e.getMessage(),e);
				}
			}
		}
		return result;
	}

	/**
	 * Answers whether a named group contains a user, using success as the answer and the message
	 * to say why not.
	 */
	private Result doesGroupIncludeUser(HttpServletRequest request) {
		Result result = new Result();
		try{
			String groupName = request.getParameter("groupName");
			// Integer.valueOf throws NumberFormatException on a missing or non-numeric userId,
			// which ends as a failed Result.
			int userId = Integer.valueOf(request.getParameter("userId"));
			boolean userInGroup = SysGroupsService.getInstance().doesGroupIncludeUser(groupName, userId);
			// Not being in the group is reported by throwing, so the caller gets success false
			// plus a message naming the group and the user id.
			if(!userInGroup){
				throw new Exception(String.format("用户组：%s不包含用户：%d", groupName, userId));
			}
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Answers whether the session account holds a feature code; success itself is the yes or no.
	 */
	private Result doesUserOwnFeature(HttpServletRequest request) {
		Result result = new Result();
		try{
			if(StringUtil.isNullOrEmpty(request.getParameter("featureCode"))){
				throw new Exception("未提供参数：featureCode");
			}
			// A plain "no" leaves the message unset, while a failure (missing featureCode or a
			// service error) also sets a message, which is how a caller tells the two apart.
			result.setSuccess(SysUsersService.getInstance().userHasFeatureCode(
					SessionHelper.getCurrentAccount(request), request.getParameter("featureCode")));
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Checks whether the given device token is registered to the current user.
	 */
	private Result detectDeviceState(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersEntity userEnt = SessionHelper.getCurrentUser(request);
			Map<String,Object> queryArgs = new HashMap<String,Object>();
			// The query matches on both the session user's id and the deviceToken parameter, so
			// another user's device with the same token is not found.
			queryArgs.put("userId", userEnt.getId());
			queryArgs.put("deviceToken", request.getParameter("deviceToken"));
			List<SysUserDevicesEntity> listOfDevices = (List<SysUserDevicesEntity>) SysUserDevicesService.getInstance().getAllObjects(queryArgs);
			result.addParams("list", toJSON(listOfDevices));
			// The list is returned either way; success is true only when at least one matching
			// device exists.
			result.setSuccess(listOfDevices.size() > 0);
		}catch(Exception ex){
			logger.error("查询用户设备失败", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Default GET: every request parameter is passed to the service as a map, and the entity it
	 * finds comes back as JSON under "entity".
	 */
	private Result queryUser(HttpServletRequest request) {
		Result result = new Result();
		try{
			result.addParams("entity", toJSON(SysUsersService.getInstance().getEntityByRequest(
					RequestUtil.requestParameterToMap(request))));
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	@Override
	protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
		if(TARGET_LIST_CURRENT_USER_FINGER_PRINT.equalsIgnoreCase(request.getParameter("target"))) {
			// Fingerprints are listed for the session account, never for an account named in the
			// request.
			return listUserFingerPrint(SessionHelper.getCurrentAccount(request));
		}else if(TARGET_LIST_CURRENT_USER_DEVICES.equalsIgnoreCase(request.getParameter("target"))) {
			return listUserDevices(request);
		}else if(TARGET_LIST_USERS_BY_IDS.equalsIgnoreCase(request.getParameter("target"))) {
			return listUsersByIds(request);
		}else if(TARGET_LIST_USERS_BY_GROUP.equalsIgnoreCase(request.getParameter("target"))) {
			return listUsersByGroup(request);
		}else if(TARGET_LIST_USERS_BY_GROUP_NAME.equalsIgnoreCase(request.getParameter("target"))) {
			return listUsersByGroupName(request);
		}else if(TARGET_LIST_USERS_BY_ROLE.equalsIgnoreCase(request.getParameter("target"))) {
			return listUsersByRole(request);
		}else if(TARGET_LIST_USERS_BY_STAFF.equalsIgnoreCase(request.getParameter("target"))) {
			return listUsersByStaff(request);
		}else if(TARGET_LIST_USERS_FEATURE_SET.equalsIgnoreCase(request.getParameter("target"))) {
			return listUsersFeatureSet(request);
		}else {
			// With no recognised target, the user list is built from the sys_users_view system
			// view.
			return listUsers(request,response);
		}
	}
		
	/**
	 * Returns the features of the user named by the userId parameter, as JSON under "list".
	 */
	private Result listUsersFeatureSet(HttpServletRequest request) {
		Result result = new Result();
		try {
			// A missing userId makes checkNotNull throw NullPointerException carrying the given
			// message, which becomes the Result message.
			String userId = Preconditions.checkNotNull(request.getParameter("userId"),"缺少必要参数：userId");
			result.addParams("list", JSONUtil.toJSON(SysFeaturesService.getInstance().getFeaturesByUser(userId)));
			result.setSuccess(true);
		}catch(Exception ex) {
			logger.error("查询用户的功能集合出错", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Lists every account tied to a staff id, as JSON under "accounts".
	 */
	private Result listUsersByStaff(HttpServletRequest request) {
		Result result = new Result();
		try {
			// This checkNotNull has no message, so a missing staffId gives a failed Result whose
			// message is null; a non-numeric one fails in Integer.valueOf.
			String staffId = Preconditions.checkNotNull(request.getParameter("staffId"));
			result.addParams("accounts", toJSON(SysUsersService.getInstance().listAllAccountsByStaffId(Integer.valueOf(staffId))));
			result.setSuccess(true);
		}catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Lists the users holding a role; roleId must be present and numeric, otherwise
	 * InvalidParameterException or NumberFormatException ends in a failed Result.
	 */
	private Result listUsersByRole(HttpServletRequest request) {
		Result result = new Result();
		try{
			String roleId = request.getParameter("roleId");
			if(StringUtil.isNullOrEmpty(roleId)){
				throw new InvalidParameterException("缺少必要的参数：roleId");
			}
			
			result.addParams("list", toJSON(SysRolesService.getInstance().getUsersByRole(Integer.parseInt(roleId))));
			result.setSuccess(true);
		}catch(Exception ex){
			logger.error("获取系统角色用户列表失败", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Same pattern as listUsersByRole, keyed by a numeric groupId.
	 */
	private Result listUsersByGroup(HttpServletRequest request) {
		Result result = new Result();
		try{
			String groupId = request.getParameter("groupId");
			if(StringUtil.isNullOrEmpty(groupId)){
				throw new InvalidParameterException("缺少必要的参数：groupId");
			}
			
			result.addParams("list", toJSON(SysGroupsService.getInstance().getUsersByGroup(Integer.parseInt(groupId))));
			result.setSuccess(true);
		}catch(Exception ex){
			logger.error("获取分组用户列表失败", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	/**
	 * Looks the group up by its name, so no number parsing is involved; an empty name is rejected
	 * before the service is called.
	 */
	private Result listUsersByGroupName(HttpServletRequest request) {
		Result result = new Result();
		try{
			String groupName = request.getParameter("groupName");
			if(StringUtil.isNullOrEmpty(groupName)){
				throw new InvalidParameterException("缺少必要的参数：groupName");
			}
			result.addParams("list", toJSON(SysGroupsService.getInstance().getUsersByGroupName(groupName)));
			result.setSuccess(true);
		}catch(Exception ex){
			logger.error("获取分组用户列表失败", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Returns the users whose ids are listed in the "ids" parameter.
	 */
	private Result listUsersByIds(HttpServletRequest request) {
		Result result = new Result();
		try{
			// The TypeToken gives Gson the Integer[] target type, so a parameter such as "[3,7]"
			// becomes an array of the two ids 3 and 7.
			Type type = new TypeToken<Integer[]>(){}.getType();
			Integer[] userIds = (Integer[])fromJSON(request.getParameter("ids"), type);
			result.addParams("list", toJSON(SysUsersService.getInstance().getUsersByIds(userIds)));
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Lists the current user's devices, narrowed to one project when the "project" parameter is
	 * non-empty.
	 */
	private Result listUserDevices(HttpServletRequest request) {
		Result result = new Result();
		try{
			if(!StringUtil.isNullOrEmpty(request.getParameter("project"))){
				// Unlike most handlers, the service result is added as it is, without toJSON.
				result.addParams("list",  SysUserDevicesService.getInstance().getUserDevices(
						SessionHelper.getCurrentUser(request).getId(),
						request.getParameter("project")));
			}else{
				result.addParams("list",  SysUserDevicesService.getInstance().getUserDevices(
						SessionHelper.getCurrentUser(request).getId()));
			}
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * The account is supplied by the dispatcher from the session; the query filters fingerprint
	 * records on that one key.
	 */
	private Result listUserFingerPrint(String account) {
		Result result = new Result();
		try {
			Map<String,Object> queryArgs = new HashMap<String,Object>();
			queryArgs.put("account", account);
			result.addParams("list", toJSON(SysUserFingerprintService.getInstance().getAllObjects(queryArgs)));
			result.setSuccess(true);
		}catch(Exception e) { 
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * Builds the default user list by querying the system view "sys_users_view".
	 */
	private Result listUsers(HttpServletRequest request, HttpServletResponse response) {
		Result result = new Result();
		try{
			// A fresh code-set provider and a SysObjectsService bound to "SysObjectsBroker" are
			// made per request; all request parameters serve as the query arguments, in "Simple"
			// mode, with the inherited dictionaryManager.
			DBQueryCodeSetProvider provider = new DBQueryCodeSetProvider();
			SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
			result.addParams("list", toJSON(sos.querySystemViewByCodeName("sys_users_view", 
					RequestUtil.requestParameterToMap(request) ,provider, null, "Simple",null, dictionaryManager)));
			result.setSuccess(true);
		}catch(Exception e) { 
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	@Override
	protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
		// The target is read once and compared ignoring case; anything unmatched, including no
		// target, saves the whole user entity through updateUser.
		String target = request.getParameter("target");
		if(TARGET_PUT_RESET_PASSWORD.equalsIgnoreCase(target)){
			return resetPassword(request);
		}else if (TARGET_PUT_CHANGE_PASSWORD.equalsIgnoreCase(target)) {
			return changePassword(request);
		}else if (TARGET_PUT_UPLOAD_FINGER_PRINT.equalsIgnoreCase(target)) {
			return uploadFingerPrint(request);
		}else if (TARGET_PUT_REMOVE_FINGER_PRINT.equalsIgnoreCase(target)) {
			return removeFingerPrint(request);
		}else if (TARGET_PUT_CHANGE_NAME.equalsIgnoreCase(target)) {
			return changeName(request);
		}else if (TARGET_PUT_UPDATE_EXT1.equalsIgnoreCase(target)) {
			return updateExt1(request);
		}else if (TARGET_PUT_UPDATE_EXT2.equalsIgnoreCase(target)) {
			return updateExt2(request);
		}else if (TARGET_PUT_UPDATE_EXT3.equalsIgnoreCase(target)) {
			return updateExt3(request);
		}else if (TARGET_PUT_UPDATE_EXT4.equalsIgnoreCase(target)) {
			return updateExt4(request);
		}else if (TARGET_PUT_UPDATE_EXTS.equalsIgnoreCase(target)) {
			return updateExts(request);
		}else if (TARGET_PUT_REGISTER_DEVICE.equalsIgnoreCase(target)) { 
			return registerDevice(request);
		}else if (TARGET_PUT_UNREGISTER_DEVICE.equalsIgnoreCase(target)) { 
			return unregisterDevice(request);
		}else if (TARGET_PUT_SEND_MESSAGE_TO_DEVICE.equalsIgnoreCase(target)) { 
			return sendMessageToDevice(request);
		}else if (TARGET_PUT_ASSIGN_USER_TO_GROUP.equalsIgnoreCase(target)) { 
			return assignUserToGroup(request);
		}else if (TARGET_PUT_UNASSIGN_USER_FROM_GROUP.equalsIgnoreCase(target)) { 
			return unassignUserFromGroup(request);
		}else if (TARGET_PUT_MOVE_USER_TO_GROUP.equalsIgnoreCase(target)) { 
			return moveUserToGroup(request);
		}else if (TARGET_PUT_COPY_USER_TO_GROUP.equalsIgnoreCase(target)) { 
			return copyUserToGroup(request);
		}else if (TARGET_PUT_CLOSE_ACCOUNT.equalsIgnoreCase(target)) { 
			return closeAccount(request);
		}else if (TARGET_PUT_OPEN_ACCOUNT.equalsIgnoreCase(target)) { 
			return openAccount(request);
		}else if (TARGET_PUT_CHANGE_ENABLE.equalsIgnoreCase(target)) { 
			return changeEnable(request);
		}else{
			return updateUser(request);
		}
	}
	

	/**
	 * Copies the listed users into a group; userIds is a JSON int array such as "[4,9]" and
	 * groupId must be numeric.
	 */
	private Result copyUserToGroup(HttpServletRequest request) {
		Result result = new Result();
		try {
			int groupId = Integer.valueOf(request.getParameter("groupId"));
			int[] userIds = (int[])fromJSON(request.getParameter("userIds"), int[].class);
			SysGroupsService.getInstance().copyToGroup(groupId, userIds);
			result.setSuccess(true);
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Moves users between groups; "groupId" names the destination and "sourceGroupId" the group
	 * they leave.
	 */
	private Result moveUserToGroup(HttpServletRequest request) {
		Result result = new Result();
		try {
			int sourceGroupId = Integer.valueOf(request.getParameter("sourceGroupId"));
			int targetGroupId = Integer.valueOf(request.getParameter("groupId"));
			int[] userIds = (int[])fromJSON(request.getParameter("userIds"), int[].class);
			SysGroupsService.getInstance().moveToGroup(sourceGroupId,targetGroupId, userIds);
			result.setSuccess(true);
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Re-opens an account and records who did it.
	 */
	private Result openAccount(HttpServletRequest request) {
		Result result = new Result();
		try {
			boolean isAuthFailedWarningLineEnabled = getSetting().isAuthFailedWarningLineEnabled();  //警戒线启用了吗
			String account = request.getParameter("account");
			// When the failed-login warning line is enabled, the account's warning record is
			// cleared first, so a re-opened account does not start with its earlier failures.
			if(isAuthFailedWarningLineEnabled) {
				logger.info("警戒线功能已启用，账号开启后将自动清除账号：" + account + "的警告记录。");
				IllegalAuthWarningLine.getInstance().clearWarningLine(account);
			}
			SysUsersService.getInstance().openAccount(account);
			// Success is set before the audit block, but an exception while logging still reaches
			// the catch and turns the Result into a failure even though the account was already
			// opened.
			result.setSuccess(true);
			{	SysUsersEntity sue = SessionHelper.getCurrentUser(request);
				String description = String.format("%s启用了%s的账号", sue.getAccount(),account);
				SysLogsService.getInstance().writeLog(Integer.parseInt(sue.getId()), "修改账号", description);
			}
		} catch (Exception ex) {
			logger.error("启用账号失败", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Closes an account and records who did it.
	 */
	private Result closeAccount(HttpServletRequest request) {
		Result result = new Result();
		try {
			// The operator and its numeric id are read before the account is closed, so a missing
			// session or a non-numeric id fails before any change is made.
			SysUsersEntity sue = SessionHelper.getCurrentUser(request);
			int userId = Integer.valueOf(sue.getId());
			String account = request.getParameter("account");
			SysUsersService.getInstance().closeAccount(account);
			result.setSuccess(true);
			{
				String description = String.format("%s关闭了%s的账号", sue.getAccount(),account);
				SysLogsService.getInstance().writeLog(userId, "修改账号", description);
			}
		} catch (Exception ex) {
			logger.error("关闭账号失败", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Removes the listed users from a group; takes the same parameters as assignUserToGroup.
	 */
	private Result unassignUserFromGroup(HttpServletRequest request) {
		Result result = new Result();
		try {
			int groupId = Integer.valueOf(request.getParameter("groupId"));
			int[] userIds = (int[])fromJSON(request.getParameter("userIds"), int[].class);
			SysGroupsService.getInstance().unassignGroup(groupId, userIds);
			result.setSuccess(true);
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Adds the users in the JSON int array userIds to the group with the numeric id groupId.
	 */
	private Result assignUserToGroup(HttpServletRequest request) {
		Result result = new Result();
		try {
			int groupId = Integer.valueOf(request.getParameter("groupId"));
			int[] userIds = (int[])fromJSON(request.getParameter("userIds"), int[].class);
			SysGroupsService.getInstance().assignGroup(groupId, userIds);
			result.setSuccess(true);
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Pushes a title and message to the devices of one user.
	 */
	private Result sendMessageToDevice(HttpServletRequest request) {
		Result result = new Result();
		try {
			SysUsersEntity sue = null;
			// Without a userId parameter the message goes to the session user; with one, the user
			// is looked up and an unknown id fails with a "user does not exist" message.
			if(StringUtil.isNullOrEmpty(request.getParameter("userId"))) {
				sue = SessionHelper.getCurrentUser(request);
			}else {
				sue = SysUsersService.getInstance().getUserById(request.getParameter("userId"));
				if(null == sue) {
					throw new Exception("用户不存在");
				}
			}
			// The user's string id must be numeric, because Integer.valueOf converts it for the
			// poster.
			DeviceMessagePoster.sendMessageToUserDevices(getSetting(), Integer.valueOf(sue.getId()), 
					request.getParameter("title"), request.getParameter("message"));
			result.setSuccess(true);
		}catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Renames the session user only; a null or empty newName is rejected before the service is
	 * called.
	 */
	private Result changeName(HttpServletRequest request) {
		Result result = new Result();
		try{
			String newName = request.getParameter("newName");
			if(StringUtil.isNullOrEmpty(newName)) {
				throw new Exception("用户名称不允许为空");
			}
			SysUsersService.getInstance().changeName(SessionHelper.getCurrentUser(request),newName);
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * Sets a new password for any named account and marks it as needing a password change.
	 */
	private Result resetPassword(HttpServletRequest request) {
		Result result = new Result();
		try{
			String account = request.getParameter("account");
			if(StringUtil.isNullOrEmpty(account)) {
				throw new Exception("缺少account参数");
			}
			String newPassword = request.getParameter("password");
			// With behavior=encryption the supplied password is hashed here; otherwise it is
			// passed on exactly as received.
			if("encryption".equalsIgnoreCase(request.getParameter("behavior"))) {
				newPassword = encryptPassword(newPassword);
			}
			// STATUS_NEED_SET_PASSWORD is passed together with the new password, so the reset and
			// the status change go through one service call.
			SysUsersService.getInstance().resetAccount(account, newPassword, SysUsersEntity.STATUS_NEED_SET_PASSWORD);
			result.setSuccess(true);
			{
				SysUsersEntity sue = SessionHelper.getCurrentUser(request);
				String description = String.format("%s重置为了%s的登录口令", sue.getAccount(),account);
				SysLogsService.getInstance().writeLog(Integer.parseInt(sue.getId()), "修改账号", description);
			}
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	/**
	 * Changes the session user's own password, given the old and new ones.
	 */
	private Result changePassword(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersEntity sue = SessionHelper.getCurrentUser(request);
			String newPassword = request.getParameter("newPassword");
			String oldPassword = request.getParameter("oldPassword");
			
			// Both passwords are transformed the same way, so the old one arrives at the service
			// in the same form as the new one.
			if("encryption".equalsIgnoreCase(request.getParameter("behavior"))) {
				newPassword = encryptPassword(newPassword);
				oldPassword = encryptPassword(oldPassword);
			}
			
			SysUsersService.getInstance().changePassword(sue.getAccount(), oldPassword, newPassword);
			// The audit entry is written only after changePassword returns without throwing.
			SysLogsService.getInstance().writeLog(Integer.parseInt(sue.getId()), "修改账号","修改口令");
			
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * Creates a fingerprint record when no id is sent, or renames an existing one when an id is
	 * sent.
	 */
	private Result uploadFingerPrint(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUserFingerprintEntity fpEnt = new SysUserFingerprintEntity();
			// A new record takes userId, name and the fingerprint decoded from Base64; an update
			// touches only the name, so the stored fingerprint and owner stay as they are.
			if(request.getParameter("id") == null) {
				fpEnt.setDirty(GAIAEntity.DIRTY_NEW);
				fpEnt.setUserId(Integer.valueOf(request.getParameter("userId")));
				fpEnt.setFingerPrint(Base64.decodeBase64(request.getParameter("fingerPrint")));
				fpEnt.setName(request.getParameter("name"));
			}else {
				fpEnt.setId(request.getParameter("id"));
				fpEnt.setDirty(GAIAEntity.DIRTY_MODIFIED);
				fpEnt.setName(request.getParameter("name"));
			}
			
			SysUserFingerprintService.getInstance().updateEntity(fpEnt);
			
			// The id is read after updateEntity has run and is returned as a plain value under
			// "entity", not as JSON.
			result.addParams("entity", fpEnt.getId());
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * Deletes the fingerprint whose id arrives in the "fingerId" parameter, mapped to the "id" key
	 * of the delete arguments.
	 */
	private Result removeFingerPrint(HttpServletRequest request) {
		Result result = new Result();
		try{
			Map<String,Object> queryArgs = new HashMap<String,Object>();
			queryArgs.put("id", request.getParameter("fingerId")); 
			
			SysUserFingerprintService.getInstance().removeEntity(queryArgs);
			
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * Default PUT: saves a user entity sent as JSON in "entity", then returns it, writes an audit
	 * entry and clears the session cache.
	 */
	private Result updateUser(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersEntity sue = (SysUsersEntity) fromJSON(request.getParameter("entity"), SysUsersEntity.class);
			
			// Only passwd is transformed, and only when behavior=encryption; all other fields are
			// saved as sent.
			if("encryption".equalsIgnoreCase(request.getParameter("behavior"))) {
				sue.setPasswd(encryptPassword(sue.getPasswd()));
			}
			
			SysUsersService.getInstance().updateEntity(sue);
			
			result.addParams("entity", toJSON(sue));
			result.setSuccess(true);
			{
				SysUsersEntity sueOper = SessionHelper.getCurrentUser(request);
				String description = String.format("%s更新了%s的账号信息", sueOper.getAccount(),sue.getAccount());
				SysLogsService.getInstance().writeLog(Integer.parseInt(sueOper.getId()), "修改账号", description);
			}
			// A failure to clear the session cache is only logged as a warning, so it does not
			// turn a saved update into a failed Result.
			try {
				SessionHelper.clearHttpSessionCache(request);
			}catch(Exception ex) {
				logger.warn("清除会话缓存失败:"+ex.getMessage());
			}
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	/**
	 * Hashes a password with the algorithm named by the setting's password-encryption value,
	 * matched ignoring case.
	 */
	String encryptPassword(String plainPassword) {
		Setting setting = getSetting();
		// Without settings the input is returned unchanged and an error is logged; an unknown
		// algorithm name is treated the same way.
		if(setting == null) {
			logger.error("不晓得用什么方法对口令进行加密，将返回明文");
			return plainPassword;
		}
		
		String encryption = setting.getPasswordEncryption();
		if("PLAIN".equalsIgnoreCase(encryption)) {
			return plainPassword;
		}else if("MD5".equalsIgnoreCase(encryption)) {
			// getBytes uses the JVM's default charset, so the hash of a non-ASCII password depends
			// on that charset; a null password throws NullPointerException here and in the SHA1
			// branch.
			return EncryptionUtility.getMD5Str(plainPassword.getBytes());
		}else if("SHA1".equalsIgnoreCase(encryption)) {
			return EncryptionUtility.getSHA1Str(plainPassword.getBytes());
		}else {
			logger.error("不晓得用什么方法对口令进行加密，将返回明文");
			return plainPassword;
		}
		
	}

	/**
	 * Handles the three remove targets here and leaves any other remove request to RESTServlet.
	 */
	@Override
	protected Result doRESTRemove(HttpServletRequest request, HttpServletResponse response) {
		if(TARGET_REMOVE_USER.equalsIgnoreCase(request.getParameter("target"))) {
			return removeUser(request);
		}else if(TARGET_REMOVE_USER_DEVICE.equalsIgnoreCase(request.getParameter("target"))) {
			return removeUserDevice(request);
		}else if(TARGET_REMOVE_MESSAGE_QUEUE.equalsIgnoreCase(request.getParameter("target"))) {
			return removeMessageQueue(request);
		}else {
			return super.doRESTRemove(request, response);
		}
	}

	/**
	 * Deletes a system message, but only one addressed to the current user.
	 */
	private Result removeMessageQueue(HttpServletRequest request) {
		Result result = new Result();
		try {
			String account = SessionHelper.getCurrentAccount(request);
			// The id is required and must parse as an int; an empty or non-numeric id fails before
			// any lookup.
			if(StringUtil.isNullOrEmpty(request.getParameter("id"))) {
				throw new Exception("缺少必要的参数");
			}
			int msgId = Integer.parseInt(request.getParameter("id"));
			SysMessageQueueEntity queueEnt = (SysMessageQueueEntity)SysMessageQueueService.getInstance().getEntity(msgId);
			if(null == queueEnt) {
				throw new Exception("系统消息对象已被删除或不存在");
			}
			// The session user's id is compared with the message's receiver using equals, and any
			// mismatch is refused with a permission message.
			if(!SessionHelper.getCurrentUser(request).getId().equals(queueEnt.getReceiver())) {
				throw new Exception("您无权删除您不是收件人的消息");
			}
			SysMessageQueueService.getInstance().removeEntity(queueEnt);
			result.setSuccess(true);
		}catch(Exception ex) {
			result.setMessage(ex.getMessage());
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * Removes a device by token, with the lookup bound to the session user's id.
	 */
	private Result removeUserDevice(HttpServletRequest request) {
		Result result = new Result();
		try {
			int userId = Integer.valueOf(SessionHelper.getCurrentUser(request).getId());
			String deviceToken = request.getParameter("deviceToken");
			SysUserDevicesService.getInstance().removeUserDevice(userId, deviceToken);
			result.setSuccess(true);
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Deletes a user by id through an entity that carries only that id.
	 */
	private Result removeUser(HttpServletRequest request) {
		Result result = new Result();
		try {
			SysUsersEntity entity = new SysUsersEntity();
			entity.setId(request.getParameter("id"));
			SysUsersService.getInstance().removeEntity(entity);
			result.setSuccess(true);

			{
				// The audit entry is written after the delete and names the removed row by its
				// sys_users id.
				SysUsersEntity sueOper = SessionHelper.getCurrentUser(request);
				String description = String.format("%s删除了账号sys_users.id=%s账号信息", sueOper.getAccount(),entity.getId());
				SysLogsService.getInstance().writeLog(Integer.parseInt(sueOper.getId()), "修改账号", description);
			}
		}catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
			logger.error(ex);
		}
		return result;
	}

	/**
	 * Each of updateExt1 to updateExt4 sets one extension field of the session user from the
	 * parameter of the same name.
	 */
	private Result updateExt1(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersService.getInstance().updateExt1(SessionHelper.getCurrentUser(request), request.getParameter("ext1"));		
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	private Result updateExt2(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersService.getInstance().updateExt2(SessionHelper.getCurrentUser(request), request.getParameter("ext2"));		
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	private Result updateExt3(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersService.getInstance().updateExt3(SessionHelper.getCurrentUser(request), request.getParameter("ext3"));		
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	private Result updateExt4(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersService.getInstance().updateExt4(SessionHelper.getCurrentUser(request), request.getParameter("ext4"));		
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	/**
	 * Sets all four extension fields in one call; a parameter that is absent is passed on as null.
	 */
	private Result updateExts(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUsersService.getInstance().updateExts(SessionHelper.getCurrentUser(request), 
					request.getParameter("ext1"),
					request.getParameter("ext2"),
					request.getParameter("ext3"),
					request.getParameter("ext4")
					);		
			result.setSuccess(true);
		} catch(Exception e) {
			logger.error(e);
			result.setMessage(e.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	/**
	 * Enables or disables the user given by "id"; both id and status are required and are passed
	 * on as strings.
	 */
	private Result changeEnable(HttpServletRequest request) {
		Result result = new Result();
		try{
			String userId = request.getParameter("id"),status = request.getParameter("status");
			if(StringUtil.isNullOrEmpty(userId) || StringUtil.isNullOrEmpty(status)) {
				throw new Exception("传入参数有误，需要用户id和状态");
			}
			
			SysUsersService.getInstance().changeEnable(userId,status);		
			result.setSuccess(true);
		} catch(Exception ex) {
			logger.error(ex);
			result.setMessage(ex.getMessage());
			result.setSuccess(false);
		}
		return result;
	}
	
	/**
	 * Registers a mobile device, sent as JSON in "entity", for the session user.
	 */
	private Result registerDevice(HttpServletRequest request) {
		Result result = new Result();
		try{
			SysUserDevicesEntity deviceEnt = (SysUserDevicesEntity) JSONUtil.fromJSON(request.getParameter("entity"), SysUserDevicesEntity.class);
			
			// The owner is always taken from the session, replacing any userId in the posted JSON,
			// and the entity is marked new for updateEntity.
			int userId = SessionHelper.getCurrentUser(request).getIntId();
			deviceEnt.setUserId(userId);
			deviceEnt.setDirty(GAIAEntity.DIRTY_NEW);
			
			//先移除同一标识的已有设备再增加
			SysUserDevicesService.getInstance().removeUserDevice(userId, deviceEnt.getDeviceToken());
			SysUserDevicesService.getInstance().updateEntity(deviceEnt);
			result.setSuccess(true);
		} catch(Exception ex) {
			logger.error("注册移动设备失败："+ex.getMessage(), ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * Deletes the device row whose "id" parameter is given, using a delete-argument map with that
	 * one key.
	 */
	private Result unregisterDevice(HttpServletRequest request) {
		Result result = new Result();
		try{
			Map<String,Object> deleteArgs = new HashMap<String,Object>();
			deleteArgs.put("id", request.getParameter("id"));
			SysUserDevicesService.getInstance().removeEntity(deleteArgs);
			result.setSuccess(true);
		} catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
}
