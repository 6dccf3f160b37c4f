/*
 * Serves REST requests for organizations through the singleton SysOrganizationsService. GET with
 * target "newId" draws the next value of seq_sys_organizations by database driver, LIST returns
 * either the children of a parent id or all organizations after applyUserFilter, PUT saves a JSON
 * list of organizations, and REMOVE deletes by id. Every handler reports failure only through the
 * Result's success flag, with a message only from getNewId.
 */
package com.jalrelia.gaia.web.servlet;

import com.google.gson.reflect.TypeToken;
import com.jalrelia.gaia.biz.entities.SysOrganizationsEntity;
import com.jalrelia.gaia.biz.helper.SysObjectsHelper;
import com.jalrelia.gaia.biz.services.SysOrganizationsService;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.StaffFilter;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.TransactionIsolationLevel;

public class SysOrganizationServlet extends RESTServlet {

	@Override
	protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
		// Only target "newId" is handled here; other GET targets go to the parent.
		if ("newId".equals(request.getParameter("target"))) {
			return getNewId(request);
		}
		return super.doRESTGet(request, response);
	}
	
	
	@Override
	protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
		// Target "children" lists the organizations under the "pid" parameter; any other target
		// lists all of them.
		if("children".equals(request.getParameter("target"))){
			return listSubOrganizations(request);
		}
		return listAllOrganizations(request);
	}
	
	private Result listSubOrganizations(HttpServletRequest request){
		Result result = new Result();
		try{
			result.addParams("list", this.toJSON(SysOrganizationsService
											.getInstance()
											.getOrganizationsByParentId(request.getParameter("pid"))));
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			logger.error(ex);
		}
		return result;
	}
	
	private Result listAllOrganizations(HttpServletRequest request){
		Result result = new Result();
		try{
			// Request parameters pass through applyUserFilter before the map is handed to
			// getAllObjects as query criteria.
			Map map = this.applyUserFilter(RequestUtil.requestParameterToMap(request));
			StaffFilter filter = (StaffFilter) map.get("filter");
			result.addParams("list", this.toJSON(SysOrganizationsService
											.getInstance().getAllObjects(map)));
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			logger.error(ex);
		}
		return result;
	}
	
	@Override
	protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
		Result result = new Result();
		try{
			// The Gson TypeToken keeps the element type, so the "list" JSON array is read as
			// SysOrganizationsEntity objects rather than untyped maps.
			Type type = new TypeToken<List<SysOrganizationsEntity>>(){}.getType();
			List<SysOrganizationsEntity> listOfOrg = (List<SysOrganizationsEntity>) this.fromJSON(request.getParameter("list"), type);
			SysOrganizationsService.getInstance().updateOrganizations(listOfOrg);
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			logger.error(ex);
		}
		return result;
	}
	
	
	@Override
	protected Result doRESTRemove(HttpServletRequest request, HttpServletResponse response) {
		Result result = new Result();
		try{
			// The removal criteria hold only the "id" key taken from the request.
			Map map = new HashMap();
			map.put("id", request.getParameter("id"));
			SysOrganizationsService.getInstance()
									.removeEntity(map);
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			logger.error(ex);
		}
		return result;
	}
	
	private Result getNewId(HttpServletRequest request){
		Result result = new Result();
		try{
			// sqlserver uses the plain sequence read and mysql the READ_COMMITTED one; any other
			// driver throws, and a null exception message falls back to a generic one.
			if("sqlserver".equals(getSetting().getGaiaDriver())){
				result.addParams("newId", SysObjectsHelper.getSequenceValue("seq_sys_organizations").toString());
			} else if ("mysql".equals(getSetting().getGaiaDriver())){
				result.addParams("newId", SysObjectsHelper.getSequenceValue("seq_sys_organizations", TransactionIsolationLevel.READ_COMMITTED).toString());
			} else {
				throw new Exception("数据库驱动尚指定");
			}
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(null==ex.getMessage()? "内部错误" : ex.getMessage());
		}
		return result;
	}
}
