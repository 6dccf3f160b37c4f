/*
 * An ArrayList of child entities whose getDelta picks out the ones a save must touch.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * 说明：
 * 	子实体集合，getDelta()返回需要保存的子实体（dirty为0、2或9）
 */
public class GAIAList extends ArrayList<GAIAEntity> {

	private static final long serialVersionUID = 2419585512749176806L;

	public GAIAList() {
		super();
	}

	public GAIAList(Collection<? extends GAIAEntity> c) {
		super(c);
	}

	/**
	 * 新增、修改和删除的子实体
	 */
	public List<GAIAEntity> getDelta() {
		List<GAIAEntity> delta = new ArrayList<GAIAEntity>();
		// Null entries and clean ones (dirty 1) are skipped, as is any other unlisted dirty value.
		// Order is kept, so [new, clean, deleted] yields [new, deleted].
		for (GAIAEntity ent : this) {
			if (ent == null) {
				continue;
			}
			int dirty = ent.getDirty();
			if (dirty == GAIAEntity.DIRTY_NEW || dirty == GAIAEntity.DIRTY_MODIFIED
					|| dirty == GAIAEntity.DIRTY_DELETED) {
				delta.add(ent);
			}
		}
		return delta;
	}
}
