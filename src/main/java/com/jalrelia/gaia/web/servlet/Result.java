/*
 * Holds the outcome of one REST request: a success flag, a message, and two insertion-ordered maps
 * of named values. Each value is turned into a Gson tree as soon as it is added, so later changes
 * to an added non-JsonElement object do not reach the output. writeToResponse is transient and has
 * no @Expose, so it stays out of the JSON and only tells the servlet whether to write the result
 * itself.
 */
package com.jalrelia.gaia.web.servlet;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.jalrelia.gaia.web.util.JSONUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * REST请求的处理结果，由AbstractRESTfulServlet以GSON（仅序列化带@Expose的字段）写给客户端：
 * {"success":..,"message":..,"params":{..},"tags":{..}}
 * 
 * 放入params/tags的值在加入时即按JSONUtil的规则转换为JSON树，故实体、列表、VO等原样输出其全部属性；
 * 已经是JSON的字符串（如toJSON的结果）仍作为字符串输出，由客户端再解析。
 */
public class Result {

	/** 是否成功 */
	@Expose
	private boolean success;

	/** 提示信息 */
	@Expose
	private String message;

	/** 结果参数 */
	@Expose
	private final Map<String, JsonElement> params = new LinkedHashMap<String, JsonElement>();

	/** 结果标签 */
	@Expose
	private final Map<String, JsonElement> tags = new LinkedHashMap<String, JsonElement>();

	/** 是否需要由servlet将结果写入response，若处理方法已自行写入则置为false */
	private transient boolean writeToResponse = true;

	public Result() {
	}

	public Result(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * 加入一个结果参数
	 * 
	 * @param name 参数名
	 * @param value 参数值：字符串、数值、布尔、实体、列表等，可为null
	 */
	public void addParams(String name, Object value) {
		// Adding the same name again replaces the value but keeps its first position in the
		// LinkedHashMap.
		params.put(name, toJsonElement(value));
	}

	/**
	 * 读取一个结果参数，字符串参数返回其本身，其他参数返回其JSON，不存在时返回null
	 */
	public String getParams(String name) {
		JsonElement value = params.get(name);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		// Primitives come back as bare text, so the string abc gives abc and the number 20 gives
		// "20"; arrays and objects come back as compact JSON text.
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	/**
	 * 加入一个结果标签
	 * 
	 * @param name 标签名
	 * @param value 标签值，可为null
	 */
	public void addTag(String name, Object value) {
		tags.put(name, toJsonElement(value));
	}

	public boolean isWriteToResponse() {
		return writeToResponse;
	}

	public void setWriteToResponse(boolean writeToResponse) {
		this.writeToResponse = writeToResponse;
	}

	/**
	 * 按JSONUtil的规则（日期格式、byte[]为Base64）将值转换为JSON树
	 */
	private static JsonElement toJsonElement(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		// An existing JsonElement is stored as is and skips the JSONUtil round trip, so it stays
		// shared with the caller.
		if (value instanceof JsonElement) {
			return (JsonElement) value;
		}
		return JsonParser.parseString(JSONUtil.toJSON(value));
	}
}
