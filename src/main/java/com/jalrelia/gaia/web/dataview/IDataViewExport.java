package com.jalrelia.gaia.web.dataview;

import com.jalrelia.gaia.web.servlet.ExportResult;

import javax.servlet.http.HttpServletRequest;

/***
 * DataView 导出接口，所有的dataview需要导出时，都必须实现此接口
 */
public interface IDataViewExport {

	/**
	 * 导出
	 * @param objectCode 数据标识，如果dataview:用dataview，如果是sql:用sqlName
	 * @return ExportResult
	 */
	ExportResult export(String objectCode, HttpServletRequest request) throws Exception;
	
}
