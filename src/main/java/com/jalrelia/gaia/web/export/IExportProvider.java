package com.jalrelia.gaia.web.export;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.web.servlet.ExportResult;

import java.util.List;

/**
 * 导出接口<br/>
 */
public interface IExportProvider {
	
	/**
	 * 导出
	 * @param data  待导出的数据
	 * @return
	 */
	ExportResult doExport(SysObjectsEntity objectEntity, List<?> data);
	
	/**
	 * 获取导出文件扩展名<br/>
	 * 例如：XLS/CSV
	 * @return
	 */
	String getFileExtension();

}
