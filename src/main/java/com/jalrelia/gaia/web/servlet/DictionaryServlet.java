/*
 * Answers dictionary REST calls on top of RESTServlet: the list verb returns a whole dictionary,
 * optionally sorted, and get looks up one word, both fetched through dictionaryManager with the
 * request parameters. Two extra verbs are accepted: test runs a code-set query expression, and
 * clear empties the dictionary manager. Every outcome is returned as a Result with a success flag,
 * a message and named parameters; other verbs go to the parent class.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.dal.codeset.Dictionary;
import com.jalrelia.gaia.dal.codeset.DictionaryException;
import com.jalrelia.gaia.web.codeset.DBQueryCodeSetProvider;
import com.jalrelia.gaia.web.util.RequestUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DictionaryServlet extends RESTServlet {
	@Override
	public void init(ServletContext context) throws Exception {
		super.init(context);
	}

	@Override
	protected Result doRESTList(HttpServletRequest request,
			HttpServletResponse response) {
		return getDictionaryByName(request.getParameter("dictName"),
				RequestUtil.requestParameterToMap(request));
	}

	@Override
	protected Result doRESTGet(HttpServletRequest request,
			HttpServletResponse response) {
		return lookupDictionary(request.getParameter("dictName"),
				request.getParameter("word"), RequestUtil.requestParameterToMap(request));
	}

	@Override
	protected Result doUnkwonRESTRequest(String verbName,
			HttpServletRequest request, HttpServletResponse response) {
		// Verb names match case-insensitively, so TEST and Clear are accepted too.
		if ("test".equalsIgnoreCase(verbName)) {
			Result result = new Result();
			String expression = request.getParameter("exp");
			// A missing or empty exp parameter fails with a message instead of running a query.
			if (null == expression || "".equals(expression)) {
				result.setSuccess(false);
				result.setMessage("无效的参数。");
			} else {
				try {
					DBQueryCodeSetProvider provider = new DBQueryCodeSetProvider();
					List<?> list = provider.doTestExpression(expression,
							RequestUtil.requestParameterToMap(request));
					// Success means the expression produced a list; an exception is logged and its
					// message returned with success false.
					result.setSuccess(list != null);
					result.addParams("list", toJSON(list));
				} catch (Exception ex) {
					logger.error("预览字典出错：" + ex.getMessage(), ex);
					result.setSuccess(false);
					result.setMessage(ex.getMessage());
				}
			}
			return result;
		} else if ("clear".equalsIgnoreCase(verbName)) {// 清空字典
			Result result = new Result();
			logger.debug("Clear dictionary...");
			// Clearing affects every dictionary the manager holds, not only one named dictionary.
			dictionaryManager.clear();
			result.setMessage("Clear dictionary successful.");
			result.setSuccess(true);
			return result;
		}
		return super.doUnkwonRESTRequest(verbName, request, response);
	}

	/**
	 * 根据名称获取整个字典
	 * 
	 * @param dictName
	 *            字典名称
	 * @param parameters
	 *            请求参数，可含排序方式 sort
	 */
	private Result getDictionaryByName(String dictName, Map parameters) {
		Result result = new Result();

		try {
			Dictionary dict = this.dictionaryManager.getDictionary(dictName,
					true, parameters);
			// The sort parameter only changes order: desc in any case sorts descending, and any
			// other value, such as asc or x, sorts ascending.
			if (null != parameters && parameters.containsKey("sort")
					&& null != parameters.get("sort")) {
				if (logger.isDebugEnabled()) {
					logger.debug("客户端要求排序，" + parameters.get("sort").toString());
				}
				if ("desc".equalsIgnoreCase(parameters.get("sort").toString())) {
					dict.sortDictionary(false);
				} else {
					dict.sortDictionary(true);
				}
			}

			result.setSuccess(true);
			result.addParams("dictionary", dict.toArray());
			// Caching hints are added only for cachable dictionaries; otherwise the result carries
			// no cachable or cachingTime parameter.
			if (dict.isCachable()) {
				result.addParams("cachingTime",
						String.valueOf(dict.getCachingTime()));
				result.addParams("cachable", "true");
			}
		} catch (DictionaryException ex) {
			result.setSuccess(false);
			result.setMessage(String.format("获取字典'%s'失败", dictName));
			logger.warn(String.format("获取字典'%s'失败，原因：%s", dictName, ex.getMessage()));
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage(String.format("获取字典'%s'失败", dictName));
			logger.error(String.format("获取字典'%s'失败，原因：%s", dictName, e.getMessage()),
					e);
		}
		return result;
	}

	/**
	 * 在字典中查询词条
	 * 
	 * @param dictName
	 *            字典名称
	 * @param word
	 *            要查询的词
	 * @param parameters
	 *            请求参数
	 * @return 查询结果
	 */
	private Result lookupDictionary(String dictName, String word, Map parameters) {
		Result result = new Result();
		try {
			Dictionary dict = this.dictionaryManager.getDictionary(dictName,
					true, parameters);
			result.setSuccess(true);
			// The lookup result goes through toJSON; any failure, including an unknown dictionary,
			// gives success false with a message naming the dictionary and word.
			result.addParams("word", toJSON(dict.lookup(word)));
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMessage(String.format("查询字典'%s'的生词%s失败", dictName, word));
			logger.error(
					String.format("查询字典'%s'的生词%s失败，原因：%s", dictName, word,
							e.getMessage()), e);
		}
		return result;
	}

}
