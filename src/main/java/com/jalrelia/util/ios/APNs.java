/*
 * Sends one alert payload to a list of iOS device tokens through APNs using the notnoop library,
 * with a new service for each call. The seven-argument method checks the tokens and the
 * certificate file, builds an SSLContext from the PKCS12 certificate in buildSSLContext, and picks
 * the sandbox or production gateway. It then renders the JSON once in buildPayload and pushes that
 * same payload to each token in array order. The six-argument overload forwards with no custom
 * fields.
 */
package com.jalrelia.util.ios;

import com.google.gson.Gson;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.notnoop.apns.ReconnectPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * 苹果APNs推送（com.notnoop.apns）
 * <p>
 * 每次发送建立一个服务，发送后关闭；网关不可达时抛出异常。
 * </p>
 */
public class APNs {
	private static final Logger logger = Logger.getLogger(APNs.class);

	/**
	 * 向iOS设备发送推送消息
	 * 
	 * @param p12file
	 *            p12证书文件路径
	 * @param password
	 *            p12证书密码
	 * @param deviceTokens
	 *            设备token
	 * @param message
	 *            消息内容
	 * @param title
	 *            消息标题
	 * @param sandBox
	 *            是否使用沙盒网关
	 * @throws Exception
	 *             证书错误或网关不可达
	 */
	public static void sendMessageToDevice(String p12file, String password, String[] deviceTokens, String message,
			String title, boolean sandBox) throws Exception {
		sendMessageToDevice(p12file, password, deviceTokens, message, title, sandBox, null);
	}

	/**
	 * 向iOS设备发送推送消息
	 * 
	 * @param p12file
	 *            p12证书文件路径
	 * @param password
	 *            p12证书密码
	 * @param deviceTokens
	 *            设备token
	 * @param message
	 *            消息内容
	 * @param title
	 *            消息标题
	 * @param sandBox
	 *            是否使用沙盒网关
	 * @param customFields
	 *            自定义字段，放在payload的根上（与aps并列）
	 * @throws Exception
	 *             证书错误或网关不可达
	 */
	public static void sendMessageToDevice(String p12file, String password, String[] deviceTokens, String message,
			String title, boolean sandBox, Map<String, String> customFields) throws Exception {
		// A null or empty token array is not an error: it only logs and returns, before the
		// certificate file is checked at all.
		if (null == deviceTokens || deviceTokens.length == 0) {
			logger.warn("iOS device token is empty");
			return;
		}
		// Checking the path here gives a readable exception that names the file, instead of a
		// FileNotFoundException thrown later from buildSSLContext.
		if (null == p12file || !new File(p12file).isFile()) {
			throw new Exception("APNs证书文件不存在：" + p12file);
		}
		// Used only as a label in the debug log and in the wrapped error message.
		String gateway = sandBox ? "sandbox" : "production";
		// The service is configured with the NEVER reconnect policy and with error detection
		// turned off; the destination is chosen on the next lines.
		ApnsServiceBuilder builder = APNS.newService().withSSLContext(buildSSLContext(p12file, password))
				.withReconnectPolicy(ReconnectPolicy.Provided.NEVER).withNoErrorDetection();
		if (sandBox) {
			builder.withSandboxDestination();
		} else {
			builder.withProductionDestination();
		}
		// Built once, before the service, and shared by every token.
		String payload = buildPayload(message, title, customFields);
		ApnsService service = builder.build();
		// A failure on one token stops the loop, so later tokens are not pushed while earlier ones
		// already were.
		try {
			for (String deviceToken : deviceTokens) {
				service.push(deviceToken, payload);
				if (logger.isDebugEnabled()) {
					logger.debug("APNs(" + gateway + ") pushed to " + deviceToken + ": " + payload);
				}
			}
		} catch (Exception ex) {
			throw new Exception("APNs(" + gateway + ")推送失败：" + ex.getMessage(), ex);
		} finally {
			// Runs on success and on failure, so every call stops the service it built.
			service.stop();
		}
	}

	/**
	 * 生成payload：{"aps":{"alert":{"title":标题,"body":内容},"sound":"default"}, 自定义字段...}
	 */
	private static String buildPayload(String message, String title, Map<String, String> customFields) {
		// LinkedHashMap keeps insertion order, so Gson writes title before body, and aps before
		// any custom field.
		Map<String, Object> alert = new LinkedHashMap<String, Object>();
		if (null != title) {
			alert.put("title", title);
		}
		alert.put("body", message);
		Map<String, Object> aps = new LinkedHashMap<String, Object>();
		aps.put("alert", alert);
		aps.put("sound", "default");
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		root.put("aps", aps);
		if (null != customFields) {
			for (Map.Entry<String, String> field : customFields.entrySet()) {
				// A custom key named aps is skipped so it cannot replace the alert block; for
				// example, {aps:x, orderId:7} adds only orderId beside aps.
				if (!"aps".equals(field.getKey())) {
					root.put(field.getKey(), field.getValue());
				}
			}
		}
		return new Gson().toJson(root);
	}

	/**
	 * 用p12证书建立SSLContext（信任JVM默认的CA）
	 */
	private static SSLContext buildSSLContext(String p12file, String password) throws Exception {
		// A null password becomes an empty char array, which both opens the keystore and unlocks
		// its key.
		char[] pwd = null == password ? new char[0] : password.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream is = new FileInputStream(p12file);
		try {
			keyStore.load(is, pwd);
		} catch (Exception ex) {
			// Any load failure, such as a wrong password or a bad file, becomes one exception that
			// names the file and keeps the cause.
			throw new Exception("无法读取APNs证书（文件或密码错误）：" + p12file, ex);
		} finally {
			is.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, pwd);
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom lets the JDK pick its default source of randomness.
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}
}
