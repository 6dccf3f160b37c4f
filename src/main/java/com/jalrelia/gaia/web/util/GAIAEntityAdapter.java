/*
 * Gson serializer that first serializes the whole object with a fixed date format and Base64 byte
 * arrays. It then adds an extra member for each declared field marked with FieldMapping: the
 * field's code translated into its dictionary display name, or the annotation's default when the
 * value is null or has no entry. A translation error is logged and that member is left out, so
 * serialization itself does not fail.
 */
package com.jalrelia.gaia.web.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.jalrelia.gaia.biz.annotations.FieldMapping;
import com.jalrelia.gaia.dal.codeset.Dictionary;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.dal.entities.ICodeData;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

import org.apache.log4j.Logger;

/**
 * 实体JSON序列化适配器
 */
public class GAIAEntityAdapter<T> implements JsonSerializer<T> {

	private static final Logger logger = Logger
			.getLogger(GAIAEntityAdapter.class);

	private DictionaryManager dm;

	public GAIAEntityAdapter(DictionaryManager dm) {
		this.dm = dm;
	}

	@Override
	public JsonElement serialize(T obj, Type type,
			JsonSerializationContext context) {
		// 与JSONUtil.toJSONExtension相同的日期格式和字节数组转换
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.registerTypeAdapter(byte[].class, new JSONUtil.ByteArrayToBase64TypeAdapter()).create();
		JsonObject jsonObject = (JsonObject) gson.toJsonTree(obj, type);
		// Only fields declared on the runtime class are examined, so inherited fields marked with
		// FieldMapping get no alias member.
		Field[] fields = obj.getClass().getDeclaredFields();
		if (null != fields) {
			for (Field field : fields) {
				FieldMapping fm = field.getAnnotation(FieldMapping.class);
				Object value = null;
				try {
					field.setAccessible(true);
					// If reading the field fails, value stays null and the field gets the
					// annotation's default.
					value = field.get(obj);
				} catch (Exception ex) {
					logger.error("获取属性值失败", ex);
				}

				if (null != fm) {
					try {
						if (null == value) {
							// The alias member is added next to the normally serialized field;
							// e.g. field status=1 with alias statusName gives both "status":1 and
							// "statusName" set to the dictionary name.
							jsonObject.add(fm.alias(),
									context.serialize(fm.defaultValue()));
						} else {
							if (null == dm) {
								throw new Exception("字典管理器未指定");
							}

							Dictionary dict = dm
									.getDictionary(fm.dictionary(), true);
							// Codes are matched by toString; a null dictionary throws here, the
							// error is logged below, and the alias member is skipped.
							ICodeData cd = dict.lookup(value.toString());
							if (null == cd) {
								jsonObject.add(fm.alias(),
										context.serialize(fm.defaultValue()));
							} else {
								jsonObject.add(fm.alias(),
										context.serialize(cd.getName()));
							}
						}
					} catch (Exception e) {
						logger.error("翻译时出错", e);
					}
				}
			}
		}
		return jsonObject;
	}

}
