/*
 * Checked exception whose message is the name of a storage that is already registered.
 */
package com.jalrelia.gaia.dal.storages;

public class StorageAlreayExists extends Exception {
	private static final long serialVersionUID = 7073953235743562106L;

	public StorageAlreayExists(String uniqueName) {
		super(uniqueName);
	}

}
