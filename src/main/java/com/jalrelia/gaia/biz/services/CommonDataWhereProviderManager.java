/*
 * Resolves where-clause providers from a Properties table keyed by "<objectCode>.whereProvider",
 * building a fresh instance by reflection on every call; queryArgs is not consulted.
 */
package com.jalrelia.gaia.biz.services;

import java.util.Map;
import java.util.Properties;

public class CommonDataWhereProviderManager implements IWhereProviderManager {
	
	private final Properties props;
	
	public CommonDataWhereProviderManager(Properties props) {
		this.props = props;
	}

	/*
	 * Instantiates the provider class configured under "<objectCode>.whereProvider", or returns null.
	 */
	@Override
	public IWhereProvider getWhereProvider(String objectCode, Map queryArgs) throws Exception {
		String providerFullName = objectCode + ".whereProvider"; 
		
		IWhereProvider provider = null;
		
		if(props.containsKey(providerFullName)) {	
			String clazzName = props.getProperty(providerFullName);
			
			// Class.forName throws when the configured name is not on the classpath, and
			// newInstance needs an accessible no-arg constructor.
			Class<?> clazz = Class.forName(clazzName);
			provider = (IWhereProvider)clazz.newInstance();
		}
		return provider;
	}
}
