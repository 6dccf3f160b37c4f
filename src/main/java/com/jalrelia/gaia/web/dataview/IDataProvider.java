package com.jalrelia.gaia.web.dataview;

import javax.servlet.http.HttpServletRequest;

/**
 * 这个接口，是用于配置在dataview、dataform、treeview的objectCode属性值
 * 的一个实现类，这个类，需要继承自此接口
 */
public interface IDataProvider {
	/**
	 * 查询指定条件的数据
	 * @param objectCode 指定DataView对象的ObjectCode
	 * @param request HTTPServletRequest参数对象
	 * @return 返回查询的对象
	 */
	Object queryData(String objectCode, HttpServletRequest request) throws Exception;
}
