/*
 * Records the broker name, entity class and service class for generic entity maintenance, and
 * builds a new service object on each createService call by passing the broker name to the service
 * constructor.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.dal.services.AbstractCommonService;

/**
 * 通用实体维护的映射信息：实体名对应的Broker、实体类与服务类。
 * 服务类须有以Broker名称为参数的公共构造函数。
 */
public class EntityInfo {

	private final String broker;
	private final Class<?> entity;
	private final Class<?> service;

	/**
	 * @param broker Broker名称
	 * @param entity 实体类
	 * @param service 服务类，AbstractCommonService的子类
	 */
	public EntityInfo(String broker, Class<?> entity, Class<?> service) {
		this.broker = broker;
		this.entity = entity;
		this.service = service;
	}

	/**
	 * 以Broker名称创建服务实例
	 */
	public AbstractCommonService createService() throws Exception {
		// Reflection throws NoSuchMethodException if there is no public String constructor and
		// ClassCastException if the class is not an AbstractCommonService; exceptions from the
		// constructor come wrapped in InvocationTargetException.
		return (AbstractCommonService) service.getConstructor(String.class).newInstance(broker);
	}

	/**
	 * 实体类
	 */
	public Class<?> getClassInfo() {
		return entity;
	}

	@Override
	public String toString() {
		return String.format("EntityInfo[broker=%s, entity=%s, service=%s]", broker,
				entity == null ? null : entity.getName(), service == null ? null : service.getName());
	}
}
