/*
 * Runs a paged MongoDB find for a system object: the entity supplies the database and collection
 * names, documents are decoded into the given class through a POJO codec, and request parameters
 * become a filter. query opens and closes its own client on each call and gets the filter from
 * buildFilter. buildFilter asks buildCondition for one Bson per configured query whose variable is
 * present, then groups and chains the results. The row bounds, either the builder's or a new first
 * page of default size, supply skip and limit and then receive the total match count.
 */
package com.jalrelia.gaia.biz.helper;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.jalrelia.gaia.biz.entities.SysObjectQueryEntity;
import com.jalrelia.gaia.biz.entities.SysObjectQueryGroupEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;
import com.jalrelia.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class MongoDBHelper {
	private static final Logger logger = Logger.getLogger(MongoDBHelper.class);

	public static <T> List<T> query(String connectionString, SysObjectsEntity soe,
			SystemObjectServiceBuilder builder, Class<T> clazz) throws ParseException {
		// Create a CodecRegistry containing the PojoCodecProvider instance
		CodecProvider pojoCodecProvider = PojoCodecProvider.builder().automatic(true).build();
		// Default codecs are listed first, so built-in types keep their usual encoding and other
		// classes fall to the automatic POJO codec.
		CodecRegistry pojoCodecRegistry = CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
				CodecRegistries.fromProviders(pojoCodecProvider));

		List<T> list = new ArrayList<>();
		// try-with-resources closes the client when the method returns or throws, and the list is
		// filled before that happens.
		try (MongoClient mongoClient = MongoClients.create(connectionString)) {
			MongoDatabase database = mongoClient.getDatabase(soe.getDbName())
					.withCodecRegistry(pojoCodecRegistry);
			MongoCollection<T> collection = database.getCollection(soe.getSystemObject(), clazz);
			RowBoundsEx rowBounds = builder.getRowBounds() != null ? builder.getRowBounds()
					: new RowBoundsEx(0, RowBoundsEx.DEFAULT_PAGE_SIZE);
			Bson filter = buildFilter(soe, builder);
			// Skip is the page offset, pageIndex times pageSize, and limit is the page size; page
			// 2 at 20 per page skips 40 rows and reads at most 20.
			collection.find(filter).skip(rowBounds.getOffset()).limit(rowBounds.getLimit()).into(list);
			// The count runs the same filter without skip or limit, so rowCount holds every match;
			// when the builder supplied the bounds, the caller reads the count there.
			rowBounds.setRowCount((int) collection.countDocuments(filter));
		}
		return list;
	}

	/**
	 * 请求参数中提供了变量名的查询条件转为字段上的过滤条件；同SQL一样，组内条件以组内关系（默认OR）连接，组间以组间关系（默认AND）连接
	 */
	private static Bson buildFilter(SysObjectsEntity soe, SystemObjectServiceBuilder builder) throws ParseException {
		// An empty filter matches every document and is returned as-is when there are no
		// parameters or no queries for the category.
		Bson filter = Filters.empty();
		Map<String, Object> params = builder.getParameters();
		List<SysObjectQueryEntity> queries = soe.getQueriesByCategory(builder.getQueryCategory());
		if (null == params || null == queries) {
			return filter;
		}
		// Group settings are keyed by name, so a later group with the same name replaces an
		// earlier one.
		Map<String, SysObjectQueryGroupEntity> groups = new HashMap<>();
		if (null != soe.getQueryGroups()) {
			for (SysObjectQueryGroupEntity group : soe.getQueryGroups()) {
				groups.put(group.getGroupName(), group);
			}
		}
		// LinkedHashMap keeps groups in the order of their first condition, which sets the order
		// in which the groups are chained below.
		Map<String, List<Bson>> conditions = new LinkedHashMap<>();
		for (SysObjectQueryEntity query : queries) {
			// A query is used only when its variable name is a key in the parameters, even if the
			// value is null, and it names a field.
			if (!params.containsKey(query.getVarName()) || StringUtil.isNullOrEmpty(query.getFieldName())) {
				continue;
			}
			Bson condition = buildCondition(query, params.get(query.getVarName()));
			if (null == condition) {
				logger.warn("MongoDB不支持的查询条件，变量名：" + query.getVarName());
				continue;
			}
			if (!conditions.containsKey(query.getGroupName())) {
				conditions.put(query.getGroupName(), new ArrayList<Bson>());
			}
			conditions.get(query.getGroupName()).add(condition);
		}
		boolean first = true;
		for (Map.Entry<String, List<Bson>> entry : conditions.entrySet()) {
			SysObjectQueryGroupEntity group = groups.get(entry.getKey());
			// A group with no settings, or with an inner relation other than AND, joins its
			// conditions with OR.
			Bson groupFilter = null != group && "AND".equalsIgnoreCase(group.getGroupInnerRelation()) ?
					Filters.and(entry.getValue()) : Filters.or(entry.getValue());
			// The first group is taken as-is, so its own groupRelation is never read; each later
			// group joins the running filter with OR only if its relation says OR. Groups A,
			// B(OR), C(default) give and(or(A, B), C).
			if (first) {
				filter = groupFilter;
			} else {
				filter = null != group && "OR".equalsIgnoreCase(group.getGroupRelation()) ?
						Filters.or(filter, groupFilter) : Filters.and(filter, groupFilter);
			}
			first = false;
		}
		return filter;
	}

	private static Bson buildCondition(SysObjectQueryEntity query, Object value) throws ParseException {
		String field = query.getFieldName();
		// A missing operator means equality; named operators compare ignoring case, while the
		// switch below matches the trimmed text exactly.
		String operator = null == query.getVarOperator() ? "=" : query.getVarOperator().trim();
		if (null != value && ("in".equalsIgnoreCase(operator) || "not in".equalsIgnoreCase(operator))) {
			// An array is used element by element, and any other value is split on commas without
			// trimming, so "a,b" gives [a, b]; with a null value, in and not in fall through to
			// the switch and yield null.
			List<Object> values = Arrays.asList(value.getClass().isArray() ? (Object[]) value : value.toString().split(","));
			return "in".equalsIgnoreCase(operator) ? Filters.in(field, values) : Filters.nin(field, values);
		}
		// A null value becomes empty text, so a like on null becomes the pattern %% and matches
		// any string.
		String text = null == value ? "" : value.toString();
		// Text that already holds a % is used unchanged as the pattern; otherwise the operator
		// adds the wildcards, so startWith "ab" becomes ab%.
		boolean wildcard = text.indexOf('%') != -1;
		if ("like".equalsIgnoreCase(operator) || "charindex".equalsIgnoreCase(operator)) {
			return Filters.regex(field, likeToRegex(wildcard ? text : "%" + text + "%"));
		} else if ("startWith".equalsIgnoreCase(operator)) {
			return Filters.regex(field, likeToRegex(wildcard ? text : text + "%"));
		} else if ("endWith".equalsIgnoreCase(operator)) {
			return Filters.regex(field, likeToRegex(wildcard ? text : "%" + text));
		}
		// Date variables are parsed from yyyyMMdd text, and text that does not parse throws
		// ParseException out of query.
		if ("date".equalsIgnoreCase(query.getVarType()) && null != value) {
			value = new SimpleDateFormat("yyyyMMdd").parse(text);
		}
		switch (operator) {
		case "=":
			return Filters.eq(field, value);
		case "<>":
		case "!=":
			return Filters.ne(field, value);
		case ">":
			return Filters.gt(field, value);
		case ">=":
			return Filters.gte(field, value);
		case "<":
			return Filters.lt(field, value);
		case "<=":
			return Filters.lte(field, value);
		// Any other operator gives null, which buildFilter logs and skips.
		default:
			return null;
		}
	}

	/** like的%和_转为正则表达式 */
	private static String likeToRegex(String pattern) {
		// Anchors at both ends so the whole value must match, as in LIKE, and quotes every other
		// character so that regex symbols match literally; a_c% becomes ^\Qa\E.\Qc\E.*$.
		StringBuilder regex = new StringBuilder("^");
		for (char ch : pattern.toCharArray()) {
			regex.append('%' == ch ? ".*" : '_' == ch ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return regex.append("$").toString();
	}
}
