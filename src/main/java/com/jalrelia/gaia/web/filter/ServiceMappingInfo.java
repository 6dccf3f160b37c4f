/*
 * One service's routing entry: its name, servlet class, whether login is required, an optional
 * feature code and an optional session-checker bean name. It also lazily creates and caches the
 * servlet that handles the service.
 */
package com.jalrelia.gaia.web.filter;

import com.jalrelia.gaia.web.restful.IRESTfulServlet;
import com.jalrelia.util.StringUtil;

import javax.servlet.ServletContext;

public class ServiceMappingInfo {
	private String serviceName;
	private String className;
	/**
	 * Created on the first getServlet call and reused for every later request to this service.
	 */
	private IRESTfulServlet servlet;
	//标识服务是否需要用户认证
	private boolean authRequired;
	//Session检测器
	private String sessionChecker;
	private String featureCode;
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public ServiceMappingInfo(String serviceName, String className, boolean authRequired, String featureCode, String sessionChecker){
		this.serviceName = serviceName;
		this.className = className;
		this.authRequired = authRequired ;
		this.featureCode = featureCode;
		this.setSessionChecker(sessionChecker);
	}
	
	/**
	 * Synchronized on this mapping, so concurrent first requests create and init one instance.
	 * Later calls also take the lock before returning the cached servlet.
	 */
	public synchronized IRESTfulServlet getServlet(ServletContext context) throws Exception{
		if(servlet != null){
			return servlet;
		}else{
			RESTfulActionFilter.logger.info("creating instance of: "+this.className);
			servlet = (IRESTfulServlet)Class.forName(className).newInstance();
			servlet.init(context);
			return servlet;
		}
	}
	
	public boolean isAuthRequired() {
		return authRequired;
	}
	public void setAuthRequired(boolean authRequired) {
		this.authRequired = authRequired;
	}
	public String getSessionChecker() {
		return sessionChecker;
	}
	public void setSessionChecker(String sessionChecker) {
		this.sessionChecker = sessionChecker;
	}
	public String getFeatureCode() {
		return featureCode;
	}
	public void setFeatureCode(String featureCode) {
		this.featureCode = featureCode;
	}
	
	/**
	 * A null or empty feature code makes RESTfulActionFilter skip the permission check.
	 */
	public boolean permissionNeeded(){
		return !StringUtil.isNullOrEmpty(featureCode);
	}

}
