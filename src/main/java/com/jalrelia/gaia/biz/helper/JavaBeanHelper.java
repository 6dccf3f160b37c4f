/*
 * Instantiates the class named by the system object's systemObject value by reflection and
 * delegates the listing to it, building a new instance on each call.
 */
package com.jalrelia.gaia.biz.helper;

import com.jalrelia.gaia.biz.beans.IJavaBeanQuery;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.sos.SystemObjectServiceBuilder;

import java.util.List;

public class JavaBeanHelper {
	public static List<?> query(SysObjectsEntity soe, SystemObjectServiceBuilder builder) throws Exception {
		// The named class needs a no-argument constructor and must implement IJavaBeanQuery, or
		// the call throws to the caller.
		IJavaBeanQuery query = (IJavaBeanQuery) Class.forName(soe.getSystemObject()).newInstance();
		return query.list(soe, builder);
	}
}
