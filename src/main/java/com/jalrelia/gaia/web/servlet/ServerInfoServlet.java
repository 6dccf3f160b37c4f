/*
 * Answers GET requests with server information chosen by the "target" parameter: a version block,
 * JVM memory figures, or a fixed health-check reply. Matching is exact and case-sensitive. A
 * missing or unrecognised target falls back to the version block, so a GET never reaches the base
 * class's doRESTGet.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.util.EncryptionUtility;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerInfoServlet extends RESTServlet {

    @Override
    protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
        if ("getVersionInfo".equals(request.getParameter("target"))) {
            return getVersionInfo(request);
        } else if ("getMemoryConsume".equals(request.getParameter("target"))) {
            return getMemoryConsume(request);
        } else if ("healthCheck".equals(request.getParameter("target"))) {
            return healthCheck(request);
        } else
            return getVersionInfo(request);
    }

    /**
     * Always succeeds with message "OK" and calls no service, so it only shows that the servlet is
     * reachable.
     */
    private Result healthCheck(HttpServletRequest request) {
        return new Result(true, "OK");
    }

    private Result getMemoryConsume(HttpServletRequest request) {
        Result result = new Result();
        // Byte counts are divided by this factor as floats and formatted with %f to six decimals;
        // for example, a totalMemory of 268435456 bytes yields "256.000000". "used" is total minus
        // free, not a share of max.
        int MB = 1024 * 1024;
        Runtime runtime = Runtime.getRuntime();

        float total = (float) runtime.totalMemory() / MB;
        float used = (float) ((runtime.totalMemory() - runtime.freeMemory())) / MB;
        float max = (float) runtime.maxMemory() / MB;
        float free = (float) runtime.freeMemory() / MB;

        result.addParams("total", String.format("%f", total));
        result.addParams("used", String.format("%f", used));
        result.addParams("max", String.format("%f", max));
        result.addParams("free", String.format("%f", free));
        result.addParams("remark", String.format(
                "total: %fMB, used:%fMB, max: %fMB, free:%fMB", total, used, max, free));
        result.setSuccess(true);
        return result;
    }

    private Result getVersionInfo(HttpServletRequest request) {
        final Result result = new Result();
        result.setSuccess(true);
        // The raw license string from the Setting is never returned. Only
        // EncryptionUtility.getMD5Str applied to its default-charset bytes is exposed, and version
        // is a fixed "1.0".
        result.addParams("license",
                EncryptionUtility.getMD5Str(getSetting().getClientLicense().getBytes()));
        result.addParams("version", "1.0");
        return result;
    }
}
