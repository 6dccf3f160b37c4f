package com.jalrelia.gaia.web.util;

/**
 * 用户过滤条件：RESTServlet.applyUserFilter可在查询参数中以"filter"放入，
 * 用于按当前用户（员工）限定查询范围。
 */
public class StaffFilter {
}
