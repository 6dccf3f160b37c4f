/*
 * Reads and writes per-user key/value profile entries for the user held in the session. Private
 * handlers are annotated with @RESTTarget for GET target "profile" and PUT target "update". The
 * user id always comes from the session and never from request parameters.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.entities.SysUserProfileEntity;
import com.jalrelia.gaia.biz.services.SysUserProfileService;
import com.jalrelia.gaia.web.annotation.RESTTarget;
import com.jalrelia.gaia.web.servlet2.RESTServlet2;
import com.jalrelia.gaia.web.util.SessionHelper;

import javax.servlet.http.HttpServletRequest;

public class SysUserProfileServlet extends RESTServlet2 {
	private static final String TARGET_GET_PROFILE = "profile";
	private static final String TARGET_PUT_UPDATE_PROFILE = "update";
	
	@RESTTarget(method = RESTTarget.Method.GET, target = TARGET_GET_PROFILE)
	private Result getUserProfile(HttpServletRequest request){
		Result result = new Result();
		try{
			String keyName = request.getParameter("key");
			String userId = SessionHelper.getCurrentUser(request).getId();
			SysUserProfileEntity profile = SysUserProfileService.getInstance()
					.getProfileByKey(userId, keyName);
			// A missing entry still succeeds, just without a "value" param.
			if(profile != null){
				result.addParams("value", profile.getKeyValue());
			}
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	@RESTTarget(method = RESTTarget.Method.PUT, target = TARGET_PUT_UPDATE_PROFILE)
	private Result updateUserProfile(HttpServletRequest request){
		Result result = new Result();
		try{
			String keyName = request.getParameter("key");
			String keyValue = request.getParameter("value");
			
			String userId = SessionHelper.getCurrentUser(request).getId();
			SysUserProfileEntity profile = new SysUserProfileEntity();
			// Integer.valueOf throws for a non-numeric user id, which ends as a failure carrying
			// the exception message.
			profile.setUserId(Integer.valueOf(userId));
			profile.setKeyName(keyName);
			profile.setKeyValue(keyValue);
			
			SysUserProfileService.getInstance().updateEntity(profile);
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

}
