/*
 * Renders a FreeMarker page from templates loaded through the servlet context, feeding it a shared
 * map of page variables. The constructor reads optional application settings, seeds the CSS and
 * JavaScript include lists, fills the variable map with defaults, and then copies the caller's
 * variables over them. Each render call builds a new FreeMarker configuration with UTF-8 encoding
 * and fixed date formats, and addCss rebuilds the css variable whenever a stylesheet is added.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.util.StringUtil;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 渲染对象
 * 
 */
public class PageRender {

	/**
	 * Template root used by the three-argument constructor, resolved against the web application
	 * through the servlet context.
	 */
	private static String defaultTemplatePath = "/META-INF/Template/";
	private String templatePath = defaultTemplatePath;
	private ServletContext servletContext;
	private String pageName;
	private List<String> css = new ArrayList<String>();
	private Map<String, Object> globalVariables = new HashMap<String, Object>();
	private List<String> js = new ArrayList<String>();

	private Setting setting;

	public PageRender(ServletContext servletContext, String pageName, Map<String, Object> vars) {
		this(servletContext, defaultTemplatePath, pageName, vars);
	}

	public PageRender(ServletContext servletContext, String templatePath, String pageName, Map<String, Object> vars) {
		// app.setting is optional; the instanceof test also skips it when the attribute is absent.
		if (null != servletContext && servletContext.getAttribute("app.setting") instanceof Setting) {
			this.setting = (Setting) servletContext.getAttribute("app.setting");
		}

		this.templatePath = templatePath;

		this.servletContext = servletContext;
		this.pageName = pageName;
		css.add(bootstrapDefaultStyles);// 加载样式最先加载
		js.add(defaultJSs);
		// The default entries must already be in the lists, since this step joins them into the
		// css and javascript variables.
		doInitializeVariables(servletContext);

		// Copied after the defaults, so a caller variable with the same name replaces the default
		// value.
		if (vars != null) {
			this.globalVariables.putAll(vars);
		}
	}

	/**
	 * The ${webroot} placeholder is replaced with the context path when the include strings are
	 * built, e.g. a context path /app gives href="/app/css/bootstrap.min.css".
	 */
	private final String bootstrapDefaultStyles = "<link href=\"${webroot}/css/bootstrap.min.css\" rel=\"stylesheet\">";
	private final String defaultJSs = "<script src=\"${webroot}/js/jquery-2.1.1.js\"></script>\n<script src=\"${webroot}/js/bootstrap.js\"></script>";

	private void doInitializeVariables(ServletContext servletContext) {
		String cssInclude = StringUtil.join(css.toArray(new String[0]), "\n");
		String jsInclude = StringUtil.join(js.toArray(new String[0]), "\n");

		if (null != servletContext) {
			// The whole Properties object is exposed to templates under the single name
			// "variables".
			Properties templateProps = (Properties) servletContext.getAttribute("template.variables");
			this.globalVariables.put("variables", templateProps);
		}

		// getRequiredWebApplicationContext throws IllegalStateException when no root Spring
		// context is registered on the servlet context.
		DictionaryManager dictionaryManager = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext)
				.getBean(DictionaryManager.class);
		globalVariables.put("dictionaryManager", dictionaryManager);
		globalVariables.put("language", "zh-CN");
		globalVariables.put("viewport",
				"width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no");
		globalVariables.put("translator", new EntityPropertyTranslator(dictionaryManager));
		globalVariables.put("css", cssInclude.replace("${webroot}", servletContext.getContextPath()));
		globalVariables.put("javascript", jsInclude.replace("${webroot}", servletContext.getContextPath()));
		globalVariables.put("webroot", servletContext.getContextPath());

		// resourceroot points at the configured static path when settings exist, otherwise at the
		// context path, the same value as webroot.
		if (setting != null) {
			globalVariables.put("resourceroot", setting.getStaticPath());
		} else {
			globalVariables.put("resourceroot", servletContext.getContextPath());
		}

	}

	/**
	 * Protected so a subclass can change template loading; render applies its date formats after
	 * this returns.
	 */
	protected Configuration buildConfiguration() {
		Configuration configuration = new Configuration();
		configuration.setDefaultEncoding("UTF-8");
		configuration.setServletContextForTemplateLoading(servletContext, templatePath);
		configuration.setObjectWrapper(new DefaultObjectWrapper());
		return configuration;
	}

	public void render(Writer out) throws Exception {
		Configuration configuration = buildConfiguration();

		// These formats apply when a template prints date, datetime or time values without giving
		// its own format.
		configuration.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
		configuration.setDateFormat("yyyy-MM-dd");
		configuration.setTimeFormat("HH:mm:ss");

		Template template = configuration.getTemplate(pageName);
		template.process(globalVariables, out);
	}

	public void render(OutputStream os) throws Exception {

		Configuration configuration = buildConfiguration();

		configuration.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
		configuration.setDateFormat("yyyy-MM-dd");
		configuration.setTimeFormat("HH:mm:ss");

		Template template = configuration.getTemplate(pageName);

		// Output is rendered into memory as UTF-8 and copied to os in one write, so os receives
		// nothing if template processing throws.
		ByteArrayOutputStream baos = null;
		OutputStreamWriter writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new OutputStreamWriter(baos, "UTF-8");

			template.process(globalVariables, writer);
			os.write(baos.toByteArray());
		} finally {
			writer.close();
			baos.close();
		}
	}

	/**
	 * Appends and recomputes the whole css string from the list, keeping the default stylesheet
	 * first; a stylesheet added after a render appears only in later renders.
	 */
	public void addCss(String css) {
		this.css.add(css);
		globalVariables.put("css", StringUtil.join(this.css.toArray(new String[0]), "\n").replace("${webroot}", servletContext.getContextPath()));
	}
}
