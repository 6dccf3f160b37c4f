/*
 * Base job holding the servlet context, which stays null until setContext is called; the listener
 * sets it before the job's thread starts.
 */
package com.jalrelia.gaia.web.jobs;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Web Application Jobs
 * 
 */
public abstract class WebAppJob implements IAppJob {
    private ServletContext context = null;
    @Override
    public abstract boolean routine(Map parameters) throws Exception;

    public ServletContext getContext() {
        return context;
    }

    public void setContext(ServletContext context) {
        this.context = context;
    }
}
