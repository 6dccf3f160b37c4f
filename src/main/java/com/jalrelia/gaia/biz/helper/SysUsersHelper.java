/*
 * Turns a false result from the user service's feature check into a NotEnoughPermissions carrying
 * the account and feature code.
 */
package com.jalrelia.gaia.biz.helper;

import com.jalrelia.gaia.biz.exceptions.NotEnoughPermissions;
import com.jalrelia.gaia.biz.services.SysUsersService;

public class SysUsersHelper {
	public void checkPermission(String account, String featureCode) throws Exception {
		if (!SysUsersService.getInstance().userHasFeatureCode(account, featureCode))
			throw new NotEnoughPermissions(account, featureCode);
	}
}
