/*
 * Converts between Java objects and JSON with Gson, building a fresh Gson instance on every call
 * rather than sharing one. Each builder registers the Base64 adapter for byte arrays, and some
 * also register the adapter that writes Class values as their names. Dates use the pattern
 * yyyy-MM-dd'T'HH:mm:ss unless the caller supplies another. The String-returning toJSON overloads
 * funnel into the Appendable variant, and the fromJSON overloads without a date format pass null
 * so the default pattern applies.
 */
package com.jalrelia.gaia.web.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;

import org.apache.commons.codec.binary.Base64;

/**
 * JSON工具类
 * 
 */
public final class JSONUtil {

	/**
	 * Writes byte arrays as a single Base64 string instead of Gson's default array of numbers, and
	 * reads them back; for example the bytes 1, 2, 3 become "AQID".
	 */
	static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return Base64.decodeBase64(json.getAsString());
		}

		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(Base64.encodeBase64String(src));
		}
	}

	/**
	 * Writes a Class value as its fully qualified name and resolves it back with Class.forName; a
	 * name that cannot be loaded becomes a JsonParseException carrying only the original message.
	 */
	private static class ClassAdapter implements JsonSerializer<Class<?>>, JsonDeserializer<Class<?>> {
		public Class<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			try {
				return Class.forName(json.getAsString());
			} catch (ClassNotFoundException e) {
				throw new JsonParseException(e.getMessage());
			}
		}

		public JsonElement serialize(Class<?> clazz, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(clazz.getName());
		}
	}

	/**
	 * 将对象转化为JSON字符串并写入输出目标。
	 * 
	 * @param obj
	 *            转化对象
	 * @param prettyPrint
	 *            如果为{@code true}则进行格式化输出
	 * @param appendable
	 *            输出目标
	 */
	public static void toJSON(Object obj, boolean prettyPrint, Appendable appendable) {
		GsonBuilder builder = new GsonBuilder();
		// Pretty printing adds newlines and indentation; otherwise the output is compact.
		if (prettyPrint) {
			builder.setPrettyPrinting();
		}

		Gson gson = //
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")//
				.registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())//
				.registerTypeAdapter(Class.class, new ClassAdapter())//
				.create();

		// Writes straight into the caller's Appendable; a null obj is written as the JSON literal
		// null.
		gson.toJson(obj, appendable);
	}

	/**
	 * 将对象转化为JSON字符串。
	 * 
	 * @param obj
	 *            转化对象
	 * @return JSON字符串
	 */
	public static String toJSON(Object obj) {
		return toJSON(obj, false);
	}

	/**
	 * 将对象转化为JSON字符串。
	 * 
	 * @param obj
	 *            转化对象
	 * @param prettyPrint
	 *            如果为{@code true}则进行格式化输出
	 * @return JSON字符串
	 */
	public static String toJSON(Object obj, boolean prettyPrint) {
		// The StringBuffer is the Appendable target, and it is read only after Gson has finished
		// writing into it.
		StringBuffer sbBuffer = new StringBuffer();
		toJSON(obj, prettyPrint, sbBuffer);
		return sbBuffer.toString();
	}

	/**
	 * 将对象转化为JSON字符串。
	 * 
	 * @param obj
	 *            转化对象
	 * @param dateFormat
	 *            日期格式
	 * @return JSON字符串
	 */
	public static String toJSON(Object obj, String dateFormat) {
		// Uses the caller's date pattern and registers only the byte array adapter, so Class
		// values get Gson's default handling here.
		Gson gson = new GsonBuilder().//
				setDateFormat(dateFormat)//
				.registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())//
				.create();

		return gson.toJson(obj);
	}

	/**
	 * 将对象转化为JSON字符串。
	 * 
	 * @param obj
	 *            转化对象
	 * @param dm
	 *            字典管理器
	 * @return JSON字符串
	 */
	public static String toJSONExtension(Object obj, DictionaryManager dm) {

		// registerTypeHierarchyAdapter applies GAIAEntityAdapter to GAIAEntity and to every
		// subclass, handing it the dictionary manager; registerTypeAdapter would match only the
		// exact class.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")//
				.registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())//
				.registerTypeHierarchyAdapter(GAIAEntity.class, new GAIAEntityAdapter<GAIAEntity>(dm))//
				.create();

		return gson.toJson(obj);
	}

	/**
	 * 将JSON字符串转化为对象。
	 * 
	 * @param jsonStr  JSON字符串
	 * @param clazz  转换类型 类的对象
	 * @return 转换结果
	 */
	public static Object fromJSON(String jsonStr, Class<?> clazz) {
		// Passing null as the format selects the default date pattern in the three-argument
		// overload.
		return fromJSON(jsonStr, clazz, null);
	}

	/**
	 * 将JSON字符串转化为对象。
	 * 
	 * @param jsonStr  JSON字符串
	 * @param type  集合类型
	 * @return 转换结果
	 */
	public static Object fromJSON(String jsonStr, Type type) {
		return fromJSON(jsonStr, type, null);
	}

	/**
	 * 将JSON字符串转化为对象。
	 * 
	 * @param jsonStr  JSON字符串
	 * @param clazz   转换类型 类的对象
	 * @param longTimeFormat
	 *            日期格式
	 * @return 转换结果
	 */
	public static Object fromJSON(String jsonStr, Class<?> clazz, String longTimeFormat) {
		// Declared outside the try so the finally block can close whatever was opened; a null
		// jsonStr fails at the StringReader constructor with a NullPointerException.
		StringReader reader = null;
		JsonReader jsonReader = null;
		try {
			reader = new StringReader(jsonStr);

			GsonBuilder builder = new GsonBuilder()//
					.registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())//
					.registerTypeAdapter(Class.class, new ClassAdapter());//

			// A null or empty format falls back to the default pattern, so callers can pass null
			// instead of repeating it.
			if (!StringUtil.isNullOrEmpty(longTimeFormat)) {
				builder.setDateFormat(longTimeFormat);
			} else {
				builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			}

			Gson gson = builder.create();

			jsonReader = new JsonReader(reader);
			// The target class decides the result type, which callers then cast.
			return gson.fromJson(jsonReader, clazz);
		} finally {
			// JsonReader.close also closes the StringReader beneath it, so the second close below
			// is harmless; a close failure is only printed and does not replace the result.
			if (null != jsonReader) {
				try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != reader) {
				reader.close();
			}
		}
	}

	/**
	 * 将JSON字符串转化为int数组。
	 * 
	 * @param jsonStr  成员是int的数组的JSON字符串
	 * @return int数组
	 */
	public static int[] intArrayfromJSON(String jsonStr) {
		// The anonymous TypeToken subclass captures the array type for the Type overload, which
		// parses with the default date format.
		Type type = (new TypeToken<int[]>() {
		}).getType();
		return (int[]) fromJSON(jsonStr, type);
	}

	/**
	 * 将JSON字符串转化为String数组。
	 * 
	 * @param jsonStr  成员是string的数组的JSON字符串
	 * @return String数组
	 */
	public static String[] stringArrayfromJSON(String jsonStr) {
		Type type = (new TypeToken<String[]>() {
		}).getType();
		return (String[]) fromJSON(jsonStr, type);
	}

	/**
	 * 将JSON字符串转化为对象。
	 * 
	 * @param jsonStr  JSON字符串
	 * @param type 集合类型
	 * @param longTimeFormat 日期格式
	 * @return 转换结果
	 */
	public static Object fromJSON(String jsonStr, Type type, String longTimeFormat) {
		// Registers only the byte array adapter; Gson's String-based fromJson returns null for a
		// null or empty input rather than throwing.
		GsonBuilder builder = new GsonBuilder().registerTypeAdapter(byte[].class, new ByteArrayToBase64TypeAdapter());

		if (!StringUtil.isNullOrEmpty(longTimeFormat)) {
			builder.setDateFormat(longTimeFormat);
		} else {
			builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}

		Gson gson = builder.create();
		return gson.fromJson(jsonStr, type);
	}
}
