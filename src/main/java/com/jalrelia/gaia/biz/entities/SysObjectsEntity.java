/*
 * Holds the definition of one data object together with three child lists: property definitions,
 * queries and query groups. Besides plain accessors, it filters queries by category, builds a
 * detached copy whose every record is marked new, and drops children flagged as deleted. It also
 * answers questions over the property list: primary keys, lookup by name, summary fields and sort
 * order. The dirty flag and its DIRTY_NEW and DIRTY_DELETED values come from GAIAEntity and drive
 * both copy and mergeChanges.
 */
package com.jalrelia.gaia.biz.entities;

import com.jalrelia.gaia.biz.sos.SummaryFieldSetting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.beanutils.BeanUtils;

/**
 *
 * 说明：
 * 	TSysObjects的实体对象
 */

public class SysObjectsEntity extends GAIAEntity {

	private String objectCode;

	private String objectType;

	private String objectName;

	private String objectDesc;

	private String systemObject;

	private String dbName;

	private String objectDefine;

	private boolean enableNoLock;

	private String queryPanelScript;

	private boolean replaceLookupField;
	private String dbVender;

	/**
	 * When this list is non-empty, hasSummaryFields answers true without looking at properties.
	 */
	private List<SummaryFieldSetting> summaryExpressions;

	private String lastModified;

	/**
	 * Each list may be null. copy, mergeChanges, sortProperties, hasAfterBuiltProp and
	 * getPrimaryKeyFields skip a null list, and getQueriesByCategory returns null, while
	 * getPropertyByPropName and the property scan in hasSummaryFields expect properties to be set.
	 */
	private List<SysObjectPropsEntity> properties;
	private List<SysObjectQueryEntity> queries;
	private List<SysObjectQueryGroupEntity> queryGroups;

	public String getObjectCode() {
		return objectCode;
	}

	public void setObjectCode(String objectCode) {
		this.objectCode = objectCode;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectDesc() {
		return objectDesc;
	}

	public void setObjectDesc(String objectDesc) {
		this.objectDesc = objectDesc;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getObjectDefine() {
		return objectDefine;
	}

	public void setObjectDefine(String objectDefine) {
		this.objectDefine = objectDefine;
	}

	public List<SysObjectPropsEntity> getProperties() {
		return properties;
	}

	public void setProperties(List<SysObjectPropsEntity> properties) {
		this.properties = properties;
	}

	/**
	 * @return the systemObject
	 */
	public String getSystemObject() {
		return systemObject;
	}

	/**
	 * @param systemObject the systemObject to set
	 */
	public void setSystemObject(String systemObject) {
		this.systemObject = systemObject;
	}

	public List<SysObjectQueryEntity> getQueries() {
		return queries;
	}

	public void setQueries(List<SysObjectQueryEntity> queries) {
		this.queries = queries;
	}

	/**
	 * Returns a new list of the queries whose category matches ignoring case, or all of them when
	 * category is null. It returns null only when queries itself is null. Example: category SEARCH
	 * matches a query with category search.
	 */
	public List<SysObjectQueryEntity> getQueriesByCategory(String category) {
		if (this.queries == null)
			return null;
		List<SysObjectQueryEntity> result = new ArrayList<SysObjectQueryEntity>();
		for (SysObjectQueryEntity query : queries)
			if (category == null || category.equalsIgnoreCase(query.getCategory()))
				result.add(query);
		return result;
	}

	public List<SysObjectQueryGroupEntity> getQueryGroups() {
		return queryGroups;
	}

	public void setQueryGroups(List<SysObjectQueryGroupEntity> queryGroups) {
		this.queryGroups = queryGroups;
	}

	/**
	 * BeanUtils.copyProperties copies through getters and setters, so the copy at first shares
	 * this object's child lists. The three blocks below then replace properties, queries and
	 * queryGroups with new lists of copied records, each marked DIRTY_NEW, and a property's nested
	 * entity is copied as well.
	 */
	public SysObjectsEntity copy() throws Exception {
		SysObjectsEntity copy = new SysObjectsEntity();
		BeanUtils.copyProperties(copy, this);
		// Set after copyProperties, which would otherwise carry the source's dirty flag over
		// through getDirty and setDirty.
		copy.setDirty(DIRTY_NEW);

		if (this.properties != null) {
			copy.properties = new ArrayList<SysObjectPropsEntity>();
			for (SysObjectPropsEntity sope : this.properties) {
				SysObjectPropsEntity sopeClone = new SysObjectPropsEntity();
				BeanUtils.copyProperties(sopeClone, sope);
				sopeClone.setDirty(DIRTY_NEW);
				if (null != sope.getNested()) {
					SysObjectNestedEntity soneClone = new SysObjectNestedEntity();
					BeanUtils.copyProperties(soneClone, sope.getNested());
					soneClone.setDirty(DIRTY_NEW);
					sopeClone.setNested(soneClone);
				}
				copy.properties.add(sopeClone);
			}
		}
		if (this.queries != null) {
			copy.queries = new ArrayList<SysObjectQueryEntity>();
			for (SysObjectQueryEntity soqe : this.queries) {
				SysObjectQueryEntity soqeCloe = new SysObjectQueryEntity();
				BeanUtils.copyProperties(soqeCloe, soqe);
				soqeCloe.setDirty(DIRTY_NEW);
				copy.queries.add(soqeCloe);
			}
		}
		if (this.queryGroups != null) {
			copy.queryGroups = new ArrayList<SysObjectQueryGroupEntity>();
			for (SysObjectQueryGroupEntity soqge : this.queryGroups) {
				SysObjectQueryGroupEntity soqgeClone = new SysObjectQueryGroupEntity();
				BeanUtils.copyProperties(soqgeClone, soqge);
				soqgeClone.setDirty(DIRTY_NEW);
				copy.queryGroups.add(soqgeClone);
			}
		}
		return copy;
	}

	/**
	 * True once any property is a lookup whose translate action runs after build; false for a null
	 * or empty list.
	 */
	public boolean hasAfterBuiltProp() {
		if (null == this.properties)
			return false;
		for (SysObjectPropsEntity prop : this.properties) {
			if (prop.isLookup() && prop.isAfterBuiltTranslateAction())
				return true;
		}

		return false;
	}

	/**
	 * Removes, in place, every child in the three lists whose dirty flag is DIRTY_DELETED. Using
	 * Iterator.remove avoids ConcurrentModificationException during the loop. The flags of the
	 * remaining children are left unchanged.
	 */
	public void mergeChanges() {
		if (properties != null) {
			Iterator<SysObjectPropsEntity> itrProp = properties.iterator();
			while (itrProp.hasNext()) {
				SysObjectPropsEntity prop = itrProp.next();
				if (prop.getDirty() == DIRTY_DELETED)
					itrProp.remove();
			}
		}
		if (queries != null) {
			Iterator<SysObjectQueryEntity> itrQuery = queries.iterator();
			while (itrQuery.hasNext()) {
				SysObjectQueryEntity query = itrQuery.next();
				if (query.getDirty() == DIRTY_DELETED)
					itrQuery.remove();
			}
		}
		if (queryGroups != null) {
			Iterator<SysObjectQueryGroupEntity> itrGroup = queryGroups.iterator();
			while (itrGroup.hasNext()) {
				SysObjectQueryGroupEntity group = itrGroup.next();
				if (group.getDirty() == DIRTY_DELETED)
					itrGroup.remove();
			}
		}
	}

	/**
	 * Never returns null: it gives an empty Vector when there are no properties, and otherwise the
	 * pk properties in list order.
	 */
	public Collection<SysObjectPropsEntity> getPrimaryKeyFields() {
		Collection<SysObjectPropsEntity> collectionOfPK = new Vector<SysObjectPropsEntity>();
		if (null != this.properties) {
			for (SysObjectPropsEntity prop : this.properties) {
				if (prop.isPk()) {
					collectionOfPK.add(prop);
				}
			}
		}
		return collectionOfPK;
	}

	/**
	 * Sorts the list in place by ascending sort value, and Collections.sort is stable, so equal
	 * values keep their order. Example: sorts 3 and 1 give 3-1=2, which places the sort-1 property
	 * first.
	 */
	public void sortProperties() {
		if (properties != null) {
			Collections.sort(properties, new Comparator<SysObjectPropsEntity>() {
				@Override
				public int compare(SysObjectPropsEntity p1, SysObjectPropsEntity p2) {
					return p1.getSort() - p2.getSort();
				}
			});
		}
	}

	/**
	 * Returns the first property whose propName equals the argument exactly, else null; properties
	 * and propName must both be non-null.
	 */
	public SysObjectPropsEntity getPropertyByPropName(String propName) {
		for (SysObjectPropsEntity prop : this.properties) {
			if (propName.equals(prop.getPropName())) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * @return the enableNoLock
	 */
	public boolean isEnableNoLock() {
		return enableNoLock;
	}

	/**
	 * 是否设置了以不锁方式读取
	 *
	 * @param enableNoLock the enableNoLock to set
	 */
	public void setEnableNoLock(boolean enableNoLock) {
		this.enableNoLock = enableNoLock;
	}

	/**
	 * A non-empty summaryExpressions list alone is enough; otherwise the answer is whether any
	 * property is a summary field.
	 */
	public boolean hasSummaryFields() {
		if (this.summaryExpressions != null && !this.summaryExpressions.isEmpty())
			return true;
		boolean hasSummaryFields = false;
		for (SysObjectPropsEntity prop : this.properties) {
			if (prop.isSummaryField()) {
				hasSummaryFields = true;
				break;
			}
		}
		return hasSummaryFields;
	}

	/**
	 * @return the queryPanelScript
	 */
	public String getQueryPanelScript() {
		return queryPanelScript;
	}

	/**
	 * @param queryPanelScript the queryPanelScript to set
	 */
	public void setQueryPanelScript(String queryPanelScript) {
		this.queryPanelScript = queryPanelScript;
	}

	/**
	 * @return the lastModified
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public List<SummaryFieldSetting> getSummaryExpressions() {
		return summaryExpressions;
	}

	public void setSummaryExpressions(List<SummaryFieldSetting> summaryExpressions) {
		this.summaryExpressions = summaryExpressions;
	}

	public boolean isReplaceLookupField() {
		return replaceLookupField;
	}

	public void setReplaceLookupField(boolean replaceLookupField) {
		this.replaceLookupField = replaceLookupField;
	}

	public String getDbVender() {
		return dbVender;
	}

	public void setDbVender(String dbVender) {
		this.dbVender = dbVender;
	}

}
