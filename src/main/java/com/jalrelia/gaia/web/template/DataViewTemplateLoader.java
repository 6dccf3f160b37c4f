/*
 * Implements FreeMarker's TemplateLoader, with a constructor that reads the application Setting
 * from the servlet-context attribute "app.setting". findTemplateSource returns null, which
 * FreeMarker treats as template not found.
 */
package com.jalrelia.gaia.web.template;

import com.jalrelia.gaia.web.util.Setting;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletContext;

public class DataViewTemplateLoader implements TemplateLoader {

    private final Setting setting;


    public DataViewTemplateLoader(ServletContext context){
        // The attribute must be set before construction. If it is missing, setting is null and the
        // next line throws NullPointerException.
        setting=(Setting)context.getAttribute("app.setting");
        context.getRealPath(setting.getDataViewTemplatePath());
    }

    @Override
    public void closeTemplateSource(Object templateSource) throws IOException {

    }

    @Override
    public Object findTemplateSource(String name) throws IOException {
        return null;
    }

    @Override
    public long getLastModified(Object templateSource) {
        return 0;
    }

    @Override
    public Reader getReader(Object templateSource, String encoding) throws IOException {
        return null;
    }
}
