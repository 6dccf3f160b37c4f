/*
 * Filter that routes any request whose last URI segment names a registered service to that
 * service's servlet, and passes every other request down the chain. init loads an optional failure
 * handler, custom response headers, service mappings from XML files and from annotated namespaces,
 * and the application Setting. It may then register a file-based system-object storage. For each
 * mapped request, doFilter adds the custom headers, then checks login, mutex-session timeout and
 * feature permission in that order before calling the servlet. Failures go to the failure handler
 * when one exists, otherwise they are wrapped in ServletException.
 */
package com.jalrelia.gaia.web.filter;

import com.jalrelia.gaia.biz.services.SysMutexSessionService;
import com.jalrelia.gaia.biz.services.SysUsersService;
import com.jalrelia.gaia.dal.storages.StorageAlreayExists;
import com.jalrelia.gaia.dal.storages.StorageManager;
import com.jalrelia.gaia.web.filter.exception.AccessDenyException;
import com.jalrelia.gaia.web.storages.SysObjectsFileStorage;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RESTfulActionFilter implements Filter {
	
	/**
	 * Name of the servlet context attribute from which init takes the application Setting.
	 */
	public static final String KEY_APP_SETTING="app.setting";	
	
	/**
	 * Package-visible so that ServiceMappingInfo can log through it.
	 */
	static final Logger logger = Logger.getLogger(RESTfulActionFilter.class);
	//是否启用互斥登录（该参数将在拦截器初始化时从Setting中加载）
	private boolean mutexSessionEnabled = false;
	
	/**
	 * Set in init from the servlet context. doFilter uses it for the login-page redirect, and init
	 * uses it for the storage settings.
	 */
	private Setting setting;
	/**
	 * Stays null unless the service-failed-handler init parameter names a class.
	 */
	private IServiceFailedHandler serviceFailedHandler;
	//预定义的http header
	private Map<String, String> customHeaders = new HashMap<String, String>();
	
	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		
		// Set before anything reads the request parameters, so request bodies are decoded as
		// UTF-8.
		httpRequest.setCharacterEncoding("UTF-8");
		httpResponse.setCharacterEncoding("UTF-8");
		String uri = httpRequest.getRequestURI();
		String serviceName = uri;
		
		// The service name is the text after the last slash: "/app/api/users.list" gives
		// "users.list". A URI ending in "/" gives an empty name, and the request then goes to the
		// chain.
		if(uri.indexOf("/") != -1){
			serviceName = uri.substring(uri.lastIndexOf("/")+1);
		}
				
		ServiceMappingInfo smi = null;
		// smi is assigned inside the condition. An empty or unregistered name takes the else
		// branch to the chain.
		if(!StringUtil.isNullOrEmpty(serviceName) && 
				null !=(smi = ServiceMappingManager.getInstance().getMappingInfo(serviceName))){
			//Session检测
			try{				
				// 如果存在自定义HTTP Headers
				if (customHeaders.size() > 0) {
					// Headers are added before the auth checks, so 401 and redirect responses
					// carry them too.
					applyCustomHeaders(httpResponse);
				}

				if (smi.isAuthRequired() && !isUserLogon(httpRequest, smi)) {
					// 如果Session过期，判断该Session是否超时，如果未超时，则抛出无权限操作的异常
					if (SessionHelper.isSessionTimeOut(httpRequest)) {
						logger.error(serviceName + " invoked, but session is timeout.");
						// 如果是用户通过客户端访问，则不做跳转，而是返回HTTP Headers，通知客户端Session已经超时
						if (RequestUtil.isUserAgent(httpRequest, "JalreLia Client")) {
							httpResponse.addHeader("timeout", "true");
							httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
							return;
						} else {
							// 如果是用户通过浏览器访问，则重定向到登录页面，通知用户登录
							httpResponse.addHeader("timeout", "true");
							httpResponse.sendRedirect(httpRequest.getContextPath() + setting.getLoginPage());
							return;
						}
					} else {
						// Session没有过期，说明用户是非法访问
						throw new AccessDenyException(String.format("unauthorized to access %s is denied", serviceName));
					}
				}
				// 如果启用了互斥登录，则判断会话是否过期，该判断逻辑只有在非白名单中才判断
				if (smi.isAuthRequired() && mutexSessionEnabled && SysMutexSessionService.getInstance().isSessionTimeout(SessionHelper.getCurrentAccount(httpRequest), httpRequest.getSession().getId())) {
					// 会话过期，同上：客户端返回401，浏览器重定向到登录页面
					httpResponse.addHeader("timeout", "true");
					// Reached only for users who passed the login check or for services without
					// auth. Both branches return, so the servlet never runs once
					// SysMutexSessionService reports this session id as timed out for the account.
					if (RequestUtil.isUserAgent(httpRequest, "JalreLia Client")) {
						httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					} else {
						httpResponse.sendRedirect(httpRequest.getContextPath() + setting.getLoginPage());
					}
					return;
				}
				//判断用户是否拥有访问指定业务的权限
				if(smi.permissionNeeded()){
					// Checked only when the mapping has a non-empty feature code. The account is
					// taken from the session.
					boolean hasPermission = SysUsersService.getInstance().userHasFeatureCode(SessionHelper.getCurrentAccount(httpRequest), smi.getFeatureCode());
					if(!hasPermission){
						logger.debug(String.format("用户：%s无访问所需权限串：%s", SessionHelper.getCurrentAccount(httpRequest), smi.getFeatureCode()));
						throw new AccessDenyException("当前用户无权访问该接口");
					}
				}

				// The mapping creates and initializes the servlet on first use and reuses it
				// afterwards.
				smi.getServlet(httpRequest.getServletContext()).service(httpRequest, httpResponse);
			}catch(Exception ex){
				// ex may be an AccessDenyException from the checks above or anything the servlet
				// throws. When a handler is present it decides the response, and only the
				// handler's own failure becomes a ServletException.
				if(serviceFailedHandler != null){
					try{
						serviceFailedHandler.onFailed(chain,request, response, ex);
					}catch(Exception exception){
						throw new ServletException(exception);
					}
				}else{
					throw new ServletException(ex);
				}
			}
		}else{
			//继续执行后续的filter
			logger.debug(String.format("service name:'%s' does not declare, requst will send to filter chains.", serviceName));
			// No mapping matched, so the request continues untouched through the remaining
			// filters.
			chain.doFilter(request, response);
		}
	}

    /**
     * 将定义的HTTP Headers设置到Response中
     * @param httpResponse
     */
	private void applyCustomHeaders(HttpServletResponse httpResponse) {
		// addHeader appends, so a header already on the response gets an extra value instead of
		// being replaced.
		for (String key : customHeaders.keySet()) {
			httpResponse.addHeader(key, customHeaders.get(key));
		}
	}

	/**
	 * 判断用户是否登录
	 * 先判断是否注入了Session检测器，若没有，则使用默认检测器
	 *
	 * @param httpRequest
	 * @param smi
	 * @return
	 */
	private boolean isUserLogon(HttpServletRequest httpRequest, ServiceMappingInfo smi) throws Exception {
		// A named checker is fetched as a Spring bean of that name, and
		// getRequiredWebApplicationContext throws if there is no root context. An empty name falls
		// back to SessionHelper.
		if (!StringUtil.isNullOrEmpty(smi.getSessionChecker())) {
			try{
				ISessionChecker sessionChecker = (ISessionChecker)WebApplicationContextUtils.getRequiredWebApplicationContext(
						httpRequest.getServletContext()).getBean(smi.getSessionChecker());
				return sessionChecker.isUserLogon(httpRequest);
			} catch (Exception ex) {
				throw ex;
			}
		} else {
			//use default
			return SessionHelper.isUserLogon(httpRequest);
		}
	}

	public void init(FilterConfig fConfig) throws ServletException {		
		
		try{
			//load error handler
			String serviceFailedHandlerClassName = fConfig.getInitParameter("service-failed-handler");
			if(!StringUtil.isNullOrEmpty(serviceFailedHandlerClassName)){
				// The handler class must have a public no-argument constructor.
				serviceFailedHandler = (IServiceFailedHandler)Class.forName(serviceFailedHandlerClassName).newInstance();
			}
			//load custom headers
			String customHttpHeaders = fConfig.getInitParameter("custom-http-headers");
			if(!StringUtil.isNullOrEmpty(customHttpHeaders)){
				// "X-Frame-Options=DENY, Cache-Control=no-cache" gives two entries with trimmed
				// names and values. Pairs without '=' or with an empty value are dropped. The
				// split limit of 2 keeps any further '=' inside the value.
				String[] headers = customHttpHeaders.split(",");
				for (String header : headers) {
					String[] keyValue = header.split("=", 2);
					if (keyValue.length > 1 && !StringUtil.isNullOrEmpty(keyValue[1])) {
						customHeaders.put(keyValue[0].trim(), keyValue[1].trim());
					}
				}
			}
			//加载servlet映射
			String fileToLoad = fConfig.getInitParameter("service-mapping-config");
			if(!StringUtil.isNullOrEmpty(fileToLoad)){
				// Each comma-separated file is resolved against the web application's real root
				// path. An unreadable file is logged and skipped by loadServiceMapping.
				String[] files = fileToLoad.split(",");
				for(String file : files){
					logger.info("load service mapping info from: "+fConfig.getServletContext().getRealPath("/")+file);
					ServiceMappingManager.getInstance().loadServiceMapping(fConfig.getServletContext().getRealPath("/")+file);
				}
			}
			// Namespaces load after the files. The registry keeps the first mapping for a name, so
			// a file entry wins over an annotated class with the same action name.
			String namespacesToScan = fConfig.getInitParameter("service-mapping-scan");
			if(!StringUtil.isNullOrEmpty(namespacesToScan)){
				String[] scanNamespaces = namespacesToScan.split(",");
				for(String namespace : scanNamespaces){
					logger.info("load service mapping info from namespace: "+namespace);
					ServiceMappingManager.getInstance().loadServicdMappingFromNamespace(namespace);
				}
			}
			
			//加载Setting
			if(fConfig.getServletContext().getAttribute(KEY_APP_SETTING) instanceof Setting){
				setting = (Setting)fConfig.getServletContext().getAttribute(KEY_APP_SETTING);
				mutexSessionEnabled = setting.isMutexSessionEnabled();
			}

			// Only the exact value "FILE" enables file storage. The default is "DB".
			String sysObjectsStorageName = setting.getProperty("sos.storage.name", "DB");
			logger.info("系统对象存储器已设置为:" + sysObjectsStorageName);
			boolean sysObjectsLocalFileStorageEnabled = "FILE".equals(sysObjectsStorageName);
			if(sysObjectsLocalFileStorageEnabled){
				logger.info("初始化系统对象存储器（文件）");
				try{
					String storageLocation = setting.getProperty("sos.storage.location", "N/A");
					File fileLocation = new File(storageLocation);
					// The directory must already exist. When sos.storage.location is unset, the
					// path "N/A" is checked. A missing path fails init through the outer catch.
					if(!fileLocation.exists())
						throw new FileNotFoundException(storageLocation);

					StorageManager.getInstance().registerStorage(new SysObjectsFileStorage(fileLocation));
					logger.info("系统对象存储器（文件）初始化完毕");
				}catch(StorageAlreayExists ex){
					logger.error("初始化系统对象存储器失败", ex);
				}
			}
			
		}catch(Exception ex){
			// Wrapping every failure in ServletException keeps the container from putting the
			// filter into service.
			throw new ServletException(ex);
		}
	}



}
