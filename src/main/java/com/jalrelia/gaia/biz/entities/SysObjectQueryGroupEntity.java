/*
 * Holds one query group of an object definition: an int object id, a group name and two relation
 * strings, with no logic of its own. SysObjectsEntity keeps these in its queryGroups list, copying
 * them in copy and dropping deleted ones in mergeChanges.
 */
package com.jalrelia.gaia.biz.entities;

/**
 *
 * 说明：
 * 	TSysObjectQueryGroups的实体对象
 */

public class SysObjectQueryGroupEntity extends GAIAEntity {
	private int objectId;

	private String groupName;

	private String groupInnerRelation;

	private String groupRelation;

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupInnerRelation() {
		return groupInnerRelation;
	}

	public void setGroupInnerRelation(String groupInnerRelation) {
		this.groupInnerRelation = groupInnerRelation;
	}

	public String getGroupRelation() {
		return groupRelation;
	}

	public void setGroupRelation(String groupRelation) {
		this.groupRelation = groupRelation;
	}

}
