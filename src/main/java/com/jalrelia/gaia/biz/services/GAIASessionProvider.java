/*
 * Builds the MyBatis SqlSessionFactory for the business layer. Building first registers broker
 * definitions from a classpath XML with BrokerFactory. It then reads the MyBatis configuration as
 * UTF-8 and builds the factory with the supplied properties.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.session.ThreadSafetySessionProvider;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.log4j.Logger;

public class GAIASessionProvider extends ThreadSafetySessionProvider {

	/**
	 * create a new SqlSession-Factory with prop.
	 * @param prop
	 */
	public GAIASessionProvider(Properties prop) {
		super(prop);
	}

	private static Logger logger = Logger.getLogger(GAIASessionProvider.class);
	
	protected SqlSessionFactory buildFactory(Properties prop) {
		//关联业务层与BrokerFactory相关配置。
		BrokerFactory.getInstance().loadBrokerFromConfigFile("com/jalrelia/gaia/biz/config/brokers.xml");
		String resource="com/jalrelia/gaia/biz/config/batis.xml";
		Reader reader = null;
		try {
			// The charset is set on Resources globally, before the reader is opened.
			Resources.setCharset(Charset.forName("UTF-8"));
			reader = Resources.getResourceAsReader(resource);
			
		} catch (IOException e) {
			logger.error(e);
		}
		// In MyBatis, properties passed to build override same-named properties declared inside
		// the configuration file.
		return new SqlSessionFactoryBuilder().build(reader, prop);
	}

}
