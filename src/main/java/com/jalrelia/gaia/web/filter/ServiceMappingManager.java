/*
 * Process-wide registry that maps service names to ServiceMappingInfo and is read by
 * RESTfulActionFilter on each request. It is filled from XML files or streams and from classes
 * annotated with RESTServletMapping in a namespace. Entries are only added, never removed. A name
 * already present keeps its first mapping and later ones are logged and skipped, so load order
 * decides conflicts. All callers share one ConcurrentHashMap through the singleton.
 */
package com.jalrelia.gaia.web.filter;

import com.jalrelia.gaia.web.annotation.RESTServletMapping;
import com.jalrelia.util.reflection.ReflectionUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceMappingManager {
	
	private static final Logger logger = Logger.getLogger(ServiceMappingManager.class);
	//servlet映射
	private Map<String, ServiceMappingInfo> serviceMappings = new ConcurrentHashMap<String, ServiceMappingInfo>();
	
	//私有化构造函数，实现单例
	private ServiceMappingManager(){
		
	}	

	/*
	 * 单例接口（内部类实现）
	 */
	private static class SingletonHolder {
		/**
		 * The JVM initializes the holder class on the first getInstance call, which gives lazy,
		 * thread-safe creation without locking.
		 */
		private static final ServiceMappingManager INSTANCE = new ServiceMappingManager();
	}

	/**
	 * @return  ServiceMappingManager实例
	 */
	public static ServiceMappingManager getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	
	public ServiceMappingInfo getMappingInfo(String servletName){
		// Unknown names return null, which the filter treats as a request to pass down the chain.
		if(serviceMappings.containsKey(servletName))
			return serviceMappings.get(servletName);
		
		return null;
	}
	
	/**
	 * An IOException from opening, reading or closing the file is logged, so a missing file does
	 * not stop filter init. Other errors, such as malformed XML, propagate.
	 */
	public void loadServiceMapping(String fileName) throws Exception{
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			loadServiceMapping(inputStream);
		} catch (IOException e) {
			logger.error("加载RESTServlet映射失败", e);
			return;
		} finally{
			if(null != inputStream){
				inputStream.close();
			}	
		}
		
	}
	
	public void loadServiceMapping(InputStream inputStream)  throws Exception{
		DocumentBuilderFactory domFactory = 
			DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true); 
		//禁止解析外部实体
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(inputStream);
		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();
		try {
			// Expected shape: <config><service name="..." class="..." feature-code="..."
			// auth="false" session.checker="..."/></config>. Only service elements directly under
			// a root config element are read.
			XPathExpression expr = xPath.compile("/config/service");
			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodeList = (NodeList) result;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				NamedNodeMap nnm = node.getAttributes();
				
				// name and class must be present. Without either, getNamedItem returns null, and
				// the exception stops loading at this element while entries already put remain.
				String serviceName = nnm.getNamedItem("name").getNodeValue();
				String className = nnm.getNamedItem("class").getNodeValue();
				// A missing feature-code gives null, which means no permission check. A missing
				// auth defaults to true. Boolean.valueOf makes any auth value other than a
				// case-insensitive "true" false, so auth="yes" turns the login check off. A
				// missing session.checker gives "", which selects the default checker.
				String featureCode = (null != nnm.getNamedItem("feature-code")) ? nnm.getNamedItem("feature-code").getNodeValue() : null;
				//权限默认需要校验
				boolean authRequired = (null != nnm.getNamedItem("auth")) ? Boolean.valueOf(nnm.getNamedItem("auth").getNodeValue()) : true;
				//会话检测器
				String sessionChecker = (null != nnm.getNamedItem("session.checker")) ? nnm.getNamedItem("session.checker").getNodeValue() : "";

				logger.debug(String.format("loading servlet: %s, class: %s, feature-code:%s, auth:%s", serviceName, className, featureCode, authRequired));
				
				// Duplicates within one file or across loads keep the first definition.
				if(serviceMappings.containsKey(serviceName)){
					logger.warn("service mapping '"+serviceName+"' is exist, ignore!");
				}else{
					serviceMappings.put(serviceName, new ServiceMappingInfo(serviceName, className, authRequired, featureCode, sessionChecker));
				}
				
			}

		} catch (XPathExpressionException e) {
			throw e;
		}
	}
	
	/**
	 * Scanning failures are logged, not thrown, so mappings loaded earlier stay in place and
	 * filter init continues.
	 */
	public void loadServicdMappingFromNamespace(String namespace){
		try{
			Class<?>[] classes = ReflectionUtil.getClassesAnnotatedWith(namespace, RESTServletMapping.class);
			for(Class<?> clazz : classes){
				logger.debug("load RESTServlet class of "+clazz.getName());
				RESTServletMapping mappingInfo = clazz.getAnnotation(RESTServletMapping.class);
				String actionName = mappingInfo.actionName();
				boolean authRequired = mappingInfo.authRequired();
				String featureCode = mappingInfo.featureCode();
				String sessionChecker = mappingInfo.sessionChecker();
				
				if(serviceMappings.containsKey(actionName)){
					logger.warn("service mapping '"+actionName+"' is exist, ignore!");
				}else{
					// Only the class name is stored. ServiceMappingInfo loads the class again by
					// name on the first request.
					serviceMappings.put(actionName, new ServiceMappingInfo(actionName, clazz.getName(), authRequired, featureCode, sessionChecker));
				}
			}
		}catch(Exception ex){
			logger.error("扫描namespace失败", ex);
		}
	}
	
}
