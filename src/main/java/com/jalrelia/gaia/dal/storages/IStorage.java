package com.jalrelia.gaia.dal.storages;

import java.util.List;

/**
 * 数据存储抽象
 */
public interface IStorage<T> {
	/**
	 * 获取唯一的名字
	 */
	String getUniqueName();

	/**
	 * 列出符合条件的所有对象
	 * 
	 * @param criteria
	 * @throws Exception 
	 */
	List<T> listObjects(Object criteria) throws Exception;
	
	/**
	 * 获得特定的对象
	 * 
	 * @param name
	 * @throws Exception
	 */
	T getObject(Object name) throws Exception;

	/**
	 * 保存存储的对象
	 * 
	 * @param object
	 * @throws Exception
	 */
	void saveObject(T object) throws Exception;
	
	/**
	 * StorageManager keys storages by getUniqueName, so that name must not change while the
	 * storage is registered.
	 */
	void removeObject(T object) throws Exception;

}
