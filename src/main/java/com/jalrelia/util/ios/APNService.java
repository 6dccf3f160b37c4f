/*
 * Caches APNs push services keyed by certificate path, password and sandbox flag. Each combination
 * is built once and the same instance is returned afterwards, through a lazily created singleton.
 */
package com.jalrelia.util.ios;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * APNS服务，已废弃，请使用APNs替代
 */
@Deprecated
public class APNService {
	/*
	 * 维护了一个apns服务列表，在多推送服务下能够一定程度地避免并发时对同一服务重复进行连接建立操作 使用ConcurrentHashMap来保障并发时的线程安全
	 */
	private Map<String, ApnsService> apnsServices = new ConcurrentHashMap<String, ApnsService>();

	/**
	 * 单例模式
	 *
	 */
	private static class SingletonHolder {
		/**
		 * Created when getInstance first loads the holder class.
		 */
		private static final APNService INSTANCE = new APNService();
	}

	public static APNService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 获取apns服务
	 * 
	 * @param p12file
	 *            p12文件路径
	 * @param password
	 *            p12密码
	 * @param sandBox
	 *            是否在沙盒中
	 * @return apns服务
	 * @throws Exception
	 *             APNS服务异常
	 */
	public synchronized ApnsService getApnsService(String p12file, String password, boolean sandBox) throws Exception {
		ApnsService service = null;
		// The same path and password with sandbox true and with sandbox false give two keys, and
		// so two services.
		String serviceKey = String.format("p12=%s;pwd=%s;sandbox=%s;", p12file, password, sandBox);
		// The method lock makes the lookup and the insert one step, so two threads asking for a
		// new key build only one service.
		if (apnsServices.containsKey(serviceKey)) {
			service = apnsServices.get(serviceKey);
		} else {
			service = this.buildService(p12file, password, sandBox);
			apnsServices.put(serviceKey, service);
		}
		return service;
	}

	private ApnsService buildService(String p12file, String password, boolean sandBox) throws Exception {
		ApnsService service = null;
		if (sandBox) {
			// Both branches build a queued, non-blocking service without error detection; they
			// differ only in the sandbox or production destination.
			service = APNS.newService().withCert(p12file, password).asNonBlocking().withSandboxDestination().withNoErrorDetection().asQueued().build();
		} else {
			service = APNS.newService().withCert(p12file, password).asNonBlocking().withProductionDestination().withNoErrorDetection().asQueued().build();
		}
		return service;
	}
}
