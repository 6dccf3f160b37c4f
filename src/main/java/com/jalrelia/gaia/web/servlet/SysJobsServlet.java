/*
 * Adds one GET target that fetches a single job by numeric id; every other GET goes to the base
 * class.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.services.SysJobsService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SysJobsServlet extends RESTServlet {

    private static final String TARGET_GET_JOB_BY_ID = "getSysJobById";

    @Override
    protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
        // Target matching ignores case, so "GETSYSJOBBYID" is accepted as well.
        if (TARGET_GET_JOB_BY_ID.equalsIgnoreCase(request.getParameter("target"))) {
            return getSysJobById(request);
        }
        return super.doRESTGet(request, response);
    }

    private Result getSysJobById(HttpServletRequest request) {
        Result result = new Result();
        try {
            // A missing or non-numeric jobId throws NumberFormatException, which is caught and
            // returned as a failed result without logging. The job entity is stored as a JSON
            // string, not as an object.
            final int jobId = Integer.parseInt(request.getParameter("jobId"));
            result.addParams("job", toJSON(SysJobsService.getInstance().getEntity(jobId)));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }

}
