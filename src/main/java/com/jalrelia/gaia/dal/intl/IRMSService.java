/*
 * Returns the role list and the feature list for a user passed in as an untyped object.
 */
package com.jalrelia.gaia.dal.intl;

import java.util.List;

public interface IRMSService {

	@SuppressWarnings("unchecked")
	public List getUserRoles(Object currentUser);

	@SuppressWarnings("unchecked")
	public List getUserFeatures(Object currentUser);
}
