/*
 * Keeps a process-wide map of storages keyed by getUniqueName, reached through a singleton that is
 * created on first use.
 */
package com.jalrelia.gaia.dal.storages;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理多个存储点，此类是线程安全的，可以调用在多线程环境
 */
public class StorageManager {
	private ConcurrentHashMap<String, IStorage> managedStorage = new ConcurrentHashMap<String, IStorage>();

	private StorageManager() {

	}

	private static class SingletonHolder {
		private static final StorageManager INSTANCE = new StorageManager();
	}

	public static StorageManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public void registerStorage(IStorage storage) throws StorageAlreayExists {
		// A second storage under a name already present is refused with an exception instead of
		// replacing the first.
		if (managedStorage.containsKey(storage.getUniqueName())) {
			throw new StorageAlreayExists(storage.getUniqueName());
		}
		managedStorage.put(storage.getUniqueName(), storage);
	}

	public void unregisterStorage(IStorage storage) {
		// Removes by name, so whatever storage is registered under this one's name is removed, not
		// only this instance.
		managedStorage.remove(storage.getUniqueName());
	}

	@SuppressWarnings("unchecked")
	public IStorage getStorage(String storageName) {
		// Returns null for a name that is not registered.
		if (managedStorage.containsKey(storageName)) {
			return managedStorage.get(storageName);
		}
		return null;
	}

}
