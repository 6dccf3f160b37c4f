/*
 * Gives lazily created single access to a service bound to "TempAttachmentsBroker"; the instance
 * is made on the first getInstance call and adds nothing beyond the inherited operations.
 */
package com.jalrelia.gaia.biz.services;

import org.apache.log4j.Logger;

/**
 * 临时附件管理
 */
public class TempAttachmentsService extends GAIACommonService {
	private final static Logger logger = Logger
			.getLogger(TempAttachmentsService.class);
	private static TempAttachmentsService instance;

	private TempAttachmentsService() {
		super("TempAttachmentsBroker");
	}
	
	public static TempAttachmentsService getInstance() {
		if (instance == null) {
			instance = new TempAttachmentsService();
		}
		return instance;
	}
}
