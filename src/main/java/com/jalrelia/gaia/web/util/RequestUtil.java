/*
 * Static helpers that read an HttpServletRequest. They turn parameters into a map, derive paging
 * bounds and convert them back into a Pagination, detect postbacks, check the User-Agent, pick a
 * client address from proxy headers and split delimited integer lists. Bad paging input never
 * throws out of getRequestRowBounds; it is logged at warn level and reported as null.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.util.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 请求处理工具类
 */
public final class RequestUtil {

	private static final Logger logger = Logger.getLogger(RequestUtil.class);

	/** 分页参数：页号（从0开始） */
	private static final String PARAMETER_NAME_INDEX = "index";

	/** 分页参数：每页大小 */
	private static final String PARAMETER_NAME_SIZE = "size";

	/** 分页参数：JSON格式的分页信息，如{"index":0,"size":20} */
	private static final String PARAMETER_NAME_PAGINATION = "pagination";

	/** 表示回发的参数 */
	private static final String PARAMETER_NAME_POSTBACK = "postBack";

	private RequestUtil() {
	}

	/**
	 * 将请求参数转换为Map，包括值为空的参数
	 */
	public static Map<String, Object> requestParameterToMap(HttpServletRequest request) {
		return requestParameterToMap(request, false);
	}

	/**
	 * 将请求参数转换为Map。单值参数的值为String，多值参数的值为String[]。
	 * 
	 * @param request 请求
	 * @param ignoreEmpty 为true时忽略值为空的参数（查询时空值不作为查询条件）
	 * @return 可修改的Map
	 */
	public static Map<String, Object> requestParameterToMap(HttpServletRequest request, boolean ignoreEmpty) {
		Map<String, Object> map = new HashMap<String, Object>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String[] values = request.getParameterValues(name);
			if (values == null || values.length == 0) {
				if (!ignoreEmpty) {
					map.put(name, null);
				}
			} else if (values.length == 1) {
				if (!ignoreEmpty || !StringUtil.isNullOrEmpty(values[0])) {
					map.put(name, values[0]);
				}
			} else {
				// Example with ignoreEmpty true: b=1&b=&c=x maps b to the one-element String[]
				// {"1"} and c to "x"; a repeated name keeps the array form even when only one
				// value survives filtering.
				List<String> list = new ArrayList<String>();
				for (String value : values) {
					if (!ignoreEmpty || !StringUtil.isNullOrEmpty(value)) {
						list.add(value);
					}
				}
				// When every value is empty, the name is dropped instead of mapping to an empty
				// array.
				if (!ignoreEmpty || !list.isEmpty()) {
					map.put(name, list.toArray(new String[list.size()]));
				}
			}
		}
		return map;
	}

	/**
	 * 读取请求中的分页参数：index和size，或JSON格式的pagination。
	 * 
	 * @return 分页对象，未指定或参数有误时返回null
	 */
	public static RowBoundsEx getRequestRowBounds(HttpServletRequest request) {
		try {
			String index = request.getParameter(PARAMETER_NAME_INDEX);
			String size = request.getParameter(PARAMETER_NAME_SIZE);
			// index and size take precedence over pagination, and both must be present; supplying
			// only one falls through to the JSON form.
			if (!StringUtil.isNullOrEmpty(index) && !StringUtil.isNullOrEmpty(size)) {
				// A non-numeric value throws NumberFormatException, which the catch below turns
				// into a warning and a null result.
				return createRowBounds(Integer.parseInt(index.trim()), Integer.parseInt(size.trim()));
			}

			String pagination = request.getParameter(PARAMETER_NAME_PAGINATION);
			if (!StringUtil.isNullOrEmpty(pagination)) {
				// A parsed negative index, or a size of 0 or less, makes createRowBounds return
				// null.
				Pagination p = (Pagination) JSONUtil.fromJSON(pagination, Pagination.class);
				if (p != null) {
					return createRowBounds(p.getIndex(), p.getSize());
				}
			}
		} catch (Exception ex) {
			logger.warn("分页参数有误，分页失效：" + ex.getMessage());
		}
		return null;
	}

	private static RowBoundsEx createRowBounds(int index, int size) {
		// Page index counts from 0, so 0 passes and -1 fails; size must be at least 1.
		if (index < 0 || size <= 0) {
			logger.warn(String.format("分页参数有误，分页失效：index=%d，size=%d", index, size));
			return null;
		}
		return new RowBoundsEx(index, size);
	}

	/**
	 * 由分页结果生成分页信息
	 * 
	 * @return 分页信息，rowBounds为null时返回null
	 */
	public static Pagination getPagination(RowBoundsEx rowBounds) {
		if (rowBounds == null) {
			return null;
		}
		Pagination pagination = new Pagination();
		pagination.setIndex(rowBounds.getPageIndex());
		pagination.setSize(rowBounds.getPageSize());
		pagination.setTotal(rowBounds.getPageTotal());
		pagination.setCount(rowBounds.getRowCount());
		return pagination;
	}

	/**
	 * 是否为回发（提交查询）：POST请求，或带有参数postBack
	 */
	public static boolean isPostBack(HttpServletRequest request) {
		// Any non-empty postBack value counts, including "false".
		return "POST".equalsIgnoreCase(request.getMethod())
				|| !StringUtil.isNullOrEmpty(request.getParameter(PARAMETER_NAME_POSTBACK));
	}

	/**
	 * 请求的User-Agent是否包含指定的名称
	 */
	public static boolean isUserAgent(HttpServletRequest request, String agentName) {
		String userAgent = request.getHeader("User-Agent");
		// The match is a case-sensitive substring search, so "MSIE" does not match "msie".
		return userAgent != null && agentName != null && userAgent.indexOf(agentName) != -1;
	}

	/**
	 * 取客户端的IP地址，经过代理时取X-Forwarded-For等头中的第一个地址
	 */
	public static String getClientIpAddr(HttpServletRequest request) {
		String[] headers = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP" };
		for (String header : headers) {
			String ip = request.getHeader(header);
			// Headers are tried in array order; a blank header or the literal unknown moves on to
			// the next, and the socket's remote address is used only when all of them fail.
			if (!StringUtil.isNullOrEmpty(ip) && !"unknown".equalsIgnoreCase(ip.trim())) {
				int comma = ip.indexOf(',');
				// For a chain such as "first, second", only the leftmost entry is returned,
				// trimmed.
				return (comma != -1 ? ip.substring(0, comma) : ip).trim();
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * 将以分隔符分隔的字符串转换为int数组，忽略空项
	 * 
	 * @param str 如"1,2,3"
	 * @param separator 分隔符，如","
	 * @throws NumberFormatException 某一项不是整数
	 */
	public static int[] convertCommaStringToIntArray(String str, String separator) {
		if (StringUtil.isNullOrEmpty(str)) {
			return new int[0];
		}
		List<Integer> list = new ArrayList<Integer>();
		// Pattern.quote makes the separator literal, so "." or "|" split as plain characters;
		// "1,,2, 3" with "," gives {1, 2, 3}.
		for (String item : str.split(Pattern.quote(separator))) {
			if (!item.trim().isEmpty()) {
				list.add(Integer.parseInt(item.trim()));
			}
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}
}
