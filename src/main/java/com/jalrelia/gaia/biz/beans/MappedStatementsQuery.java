/*
 * Lists the MyBatis statements registered in the "GAIA.biz" session configuration as rows of id,
 * namespace, name and command type. Statements are copied into a TreeMap keyed by id, so rows come
 * out sorted by id. The rows are then filtered by the optional namespace and keyword parameters.
 * When the builder carries a RowBoundsEx, the total count of matching rows is written back to it
 * before the requested page is cut out.
 */
package com.jalrelia.gaia.biz.beans;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.services.SqlSessionPool;
import com.jalrelia.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.ibatis.mapping.MappedStatement;

/**
 * javabean类型的系统对象：列出GAIA.biz已加载的MyBatis语句（id、namespace、name、commandType），
 * 参数namespace（等于）与keyword（id中包含）为过滤条件，按id排序，以builder的分页参数分页并回填总行数。
 */
public class MappedStatementsQuery implements IJavaBeanQuery {

	@Override
	public List<?> list(SysObjectsEntity sos, SystemObjectServiceBuilder sosb) throws Exception {
		// Parameters may be null; both filters then stay null and every statement is listed.
		Map<String, Object> parameters = sosb.getParameters();
		String namespace = null == parameters || null == parameters.get("namespace") ? null : parameters.get("namespace").toString();
		String keyword = null == parameters || null == parameters.get("keyword") ? null : parameters.get("keyword").toString();

		// 同一语句以短名与全名各登记一次，按全名去重
		TreeMap<String, MappedStatement> statements = new TreeMap<String, MappedStatement>();
		ISqlSessionProvider provider = SqlSessionPool.getInstance().queryProvider("GAIA.biz");
		try {
			for (Object value : provider.getSqlSession().getConfiguration().getMappedStatements()) {
				// 两个namespace中同名的短名登记为歧义占位对象，跳过
				if (value instanceof MappedStatement) {
					statements.put(((MappedStatement) value).getId(), (MappedStatement) value);
				}
			}
		} finally {
			// Closing in finally releases the session even when reading the configuration throws.
			provider.closeSqlSession();
		}

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (MappedStatement ms : statements.values()) {
			// The namespace is everything before the last dot, so "a.b.UserMapper.select" gives
			// namespace "a.b.UserMapper" and name "select". An id without a dot gets namespace ""
			// and the whole id as its name.
			int dot = ms.getId().lastIndexOf('.');
			String ns = dot == -1 ? "" : ms.getId().substring(0, dot);
			if (!StringUtil.isNullOrEmpty(namespace) && !namespace.equals(ns)) {
				continue;
			}
			// The keyword is a case-sensitive substring match on the full id; the namespace filter
			// above needs an exact match.
			if (!StringUtil.isNullOrEmpty(keyword) && ms.getId().indexOf(keyword) == -1) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", ms.getId());
			row.put("namespace", ns);
			row.put("name", ms.getId().substring(dot + 1));
			row.put("commandType", String.valueOf(ms.getSqlCommandType()));
			rows.add(row);
		}

		RowBoundsEx rowBounds = sosb.getRowBounds();
		if (null == rowBounds) {
			return rows;
		}
		rowBounds.setRowCount(rows.size());
		// An offset past the end clamps to an empty page: with 25 rows, offset 20 and limit 10
		// give rows 20 to 24, while offset 30 gives none.
		int from = Math.min(rowBounds.getOffset(), rows.size());
		return new ArrayList<Map<String, Object>>(rows.subList(from, Math.min(from + rowBounds.getLimit(), rows.size())));
	}
}
