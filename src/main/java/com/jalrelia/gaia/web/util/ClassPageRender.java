/*
 * Renders FreeMarker pages from templates loaded off the classpath, relative to a given class and
 * base path, rather than from the servlet context. The parent PageRender gets its FreeMarker
 * configuration through the buildConfiguration override.
 */
package com.jalrelia.gaia.web.util;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;

import java.util.Map;

import javax.servlet.ServletContext;

public class ClassPageRender extends PageRender {

	private String path;
	private Class<?> clazz;
	public ClassPageRender(ServletContext servletContext,Class<?> clazz, String path, String pageName,
			Map<String, Object> vars) {
		super(servletContext, pageName, vars);
		this.clazz = clazz;
		this.path = path;
	}
	
	

	@Override
	protected Configuration buildConfiguration() {

		Configuration configuration = new Configuration();
		
		// Template names resolve through clazz's resource loading under path, so the templates
		// must be packaged on the classpath with that class.
		configuration.setClassForTemplateLoading(this.clazz, this.path);
		configuration.setObjectWrapper(new DefaultObjectWrapper());
		configuration.setDefaultEncoding("UTF-8");
        return configuration;
	}

	

}
