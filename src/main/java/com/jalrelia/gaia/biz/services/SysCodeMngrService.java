/*
 * Service bound by default to "SysCodeMngrBroker"; the public constructor lets it run against
 * another broker name, with inherited behavior unchanged.
 */
package com.jalrelia.gaia.biz.services;

public class SysCodeMngrService extends GAIACommonService {

	private static class SingletonHolder{
		private static final SysCodeMngrService INSTANCE = new SysCodeMngrService();
	}
	
	private SysCodeMngrService() {
		super("SysCodeMngrBroker");
	}
	
	public SysCodeMngrService(String brokerName) {
		super(brokerName);
	}
	public static SysCodeMngrService getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
}
