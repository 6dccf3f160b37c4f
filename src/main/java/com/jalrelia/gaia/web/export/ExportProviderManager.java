/*
 * Reads a provider class name from the key "<objectCode>.exportProvider" in the given Properties
 * and creates a new instance by reflection on every call.
 */
package com.jalrelia.gaia.web.export;

import java.util.Properties;

/**
 * 导出管理器<br/>
 * 负责加载指定的Export Provider
 *
 */
public class ExportProviderManager {
	
	private final Properties props;
	
	public ExportProviderManager(Properties props){
		this.props = props;
	}
	
	/**
	 * 获取导出Provider<br/>
	 *<pre>
	 *导出提供者配置格式如下：
	 *格式为：objectCode.exportProvider=ProviderClassName
	 *例如：
	 *sys.users.exportProvider=com.example.export.SysUsersExport
	 *</pre>
	 * @param objectCode
	 * @return 未配置时返回null
	 */
	public IExportProvider getExportProvider(String objectCode) throws Exception{
		String providerKey = objectCode+".exportProvider";
		IExportProvider provider = null;
		// An unconfigured code gives null. A class that is configured but cannot be loaded,
		// created or cast throws instead.
		if(props.containsKey(providerKey)){
			String clazzName = props.getProperty(providerKey);
			provider = (IExportProvider)Class.forName(clazzName).newInstance();
		}
		
		return provider;
	}

}
