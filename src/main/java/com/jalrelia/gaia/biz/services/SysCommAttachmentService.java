/*
 * Singleton service bound to "SysCommAttachmentBroker", relying entirely on inherited
 * GAIACommonService behavior.
 */
package com.jalrelia.gaia.biz.services;

public class SysCommAttachmentService extends GAIACommonService {
	
	private static class SingletonHolder{
		private static final SysCommAttachmentService INSTANCE = new SysCommAttachmentService();
	}
	
	private SysCommAttachmentService() {
		super("SysCommAttachmentBroker");
	}

	public static SysCommAttachmentService getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
}
