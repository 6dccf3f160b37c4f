/*
 * Base for entities whose dirty flag drives persistence: isNewOne is true only for DIRTY_NEW, and
 * resetDirty returns the entity and its child collections to DIRTY_CLEAN after a save. Child
 * collections are found by reflection as non-null GAIAList fields marked @GAIAChildren. The scan
 * covers every class from the concrete one up to, but not including, BaseEntity.
 */
package com.jalrelia.gaia.biz.entities;

import com.jalrelia.gaia.biz.annotations.GAIAChildren;
import com.jalrelia.gaia.dal.entities.BaseEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * 说明：
 * 	GAIA实体的基类，以dirty记录实体的状态：
 * 	0 新增（默认）；1 干净（已保存或刚读取）；2 已修改；9 已删除。
 * 	保存时以dirty判断插入还是更新：dirty为0插入，其余更新。
 */
public abstract class GAIAEntity extends BaseEntity {

	private static final long serialVersionUID = -4172957339615824318L;
	private static final Logger logger = Logger.getLogger(GAIAEntity.class);

	public static final int DIRTY_NEW = 0;
	public static final int DIRTY_CLEAN = 1;
	public static final int DIRTY_MODIFIED = 2;
	public static final int DIRTY_DELETED = 9;

	private int dirty = DIRTY_NEW;

	public int getDirty() {
		return dirty;
	}

	public void setDirty(int dirty) {
		this.dirty = dirty;
	}

	/**
	 * 保存后调用，实体回到干净状态；@GAIAChildren子实体随之保存过，
	 * 其中已删除(9)的移出集合，其余同样回到干净状态
	 */
	public void resetDirty() {
		this.dirty = DIRTY_CLEAN;
		for (GAIAList child : getGAIAChildren()) {
			Iterator<GAIAEntity> itr = child.iterator();
			while (itr.hasNext()) {
				GAIAEntity ent = itr.next();
				if (null == ent || ent.getDirty() == DIRTY_DELETED) {
					// Iterator.remove drops null and deleted children in place without a
					// ConcurrentModificationException.
					itr.remove();
				} else {
					// The recursion also cleans grandchildren and their deleted entries.
					ent.resetDirty();
				}
			}
		}
	}

	/**
	 * 只有dirty为0的实体是新的（插入），2为修改、9为删除，均不是新记录
	 */
	@Override
	public boolean isNewOne() {
		return getDirty() == DIRTY_NEW;
	}

	/**
	 * id的整数值，id为空时返回0
	 */
	public int getIntId() {
		String id = getId();
		if (id == null || id.trim().isEmpty()) {
			return 0;
		}
		// Only surrounding whitespace is trimmed: " 42 " gives 42, while "4a" throws
		// NumberFormatException.
		return Integer.parseInt(id.trim());
	}

	/**
	 * 以@GAIAChildren标记的子实体集合，从不返回null，也不含null元素
	 */
	public List<GAIAList> getGAIAChildren() {
		List<GAIAList> children = new ArrayList<GAIAList>();
		// Subclass fields are collected first, then each superclass in turn; BaseEntity's own
		// fields are never scanned.
		for (Class<?> clazz = getClass(); clazz != null && clazz != BaseEntity.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.getAnnotation(GAIAChildren.class) == null
						|| !GAIAList.class.isAssignableFrom(field.getType())) {
					continue;
				}
				try {
					// This is needed because child fields are private.
					field.setAccessible(true);
					GAIAList child = (GAIAList) field.get(this);
					if (child != null) {
						children.add(child);
					}
				} catch (IllegalAccessException e) {
					logger.error("读取子实体集合失败：" + field.getName(), e);
				}
			}
		}
		return children;
	}
}
