package com.jalrelia.util.ios;

import com.google.gson.Gson;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.notnoop.apns.ReconnectPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Logger;

/**
 * 苹果APNs推送（com.notnoop.apns）
 * <p>
 * 每次发送建立一个服务，发送后关闭。连接网关有超时（CONNECT_TIMEOUT、READ_TIMEOUT），网关不可达时抛出异常而不会一直等待。
 * </p>
 */
public class APNs {
	private static final Logger logger = Logger.getLogger(APNs.class);
	/** 连接APNs网关的超时（毫秒） */
	private static final int CONNECT_TIMEOUT = 5000;
	/** 读超时（毫秒），限制SSL握手的等待时间 */
	private static final int READ_TIMEOUT = 5000;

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
		if (null == deviceTokens || deviceTokens.length == 0) {
			logger.warn("iOS device token is empty");
			return;
		}
		if (null == p12file || !new File(p12file).isFile()) {
			throw new Exception("APNs证书文件不存在：" + p12file);
		}
		String gateway = sandBox ? "sandbox" : "production";
		ApnsServiceBuilder builder = APNS.newService().withSSLContext(buildSSLContext(p12file, password))
				.withReconnectPolicy(ReconnectPolicy.Provided.NEVER).withNoErrorDetection();
		if (sandBox) {
			builder.withSandboxDestination();
		} else {
			builder.withProductionDestination();
		}
		String payload = buildPayload(message, title, customFields);
		ApnsService service = builder.build();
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
			service.stop();
		}
	}

	/**
	 * 生成payload：{"aps":{"alert":{"title":标题,"body":内容},"sound":"default"}, 自定义字段...}
	 */
	private static String buildPayload(String message, String title, Map<String, String> customFields) {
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
				if (!"aps".equals(field.getKey())) {
					root.put(field.getKey(), field.getValue());
				}
			}
		}
		return new Gson().toJson(root);
	}

	/**
	 * 用p12证书建立SSLContext（信任JVM默认的CA），其SocketFactory连接时带超时
	 */
	private static SSLContext buildSSLContext(String p12file, String password) throws Exception {
		char[] pwd = null == password ? new char[0] : password.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream is = new FileInputStream(p12file);
		try {
			keyStore.load(is, pwd);
		} catch (Exception ex) {
			throw new Exception("无法读取APNs证书（文件或密码错误）：" + p12file, ex);
		} finally {
			is.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, pwd);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return new TimeoutSSLContext(context);
	}

	/**
	 * 包装SSLContext，其SocketFactory建立的连接带连接超时和读超时（com.notnoop.apns 0.1.6没有超时设置）
	 */
	private static class TimeoutSSLContext extends SSLContext {
		TimeoutSSLContext(final SSLContext context) {
			super(new SSLContextSpi() {
				@Override
				protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
						throws KeyManagementException {
					context.init(km, tm, sr);
				}

				@Override
				protected SSLSocketFactory engineGetSocketFactory() {
					return new TimeoutSSLSocketFactory(context.getSocketFactory());
				}

				@Override
				protected SSLServerSocketFactory engineGetServerSocketFactory() {
					return context.getServerSocketFactory();
				}

				@Override
				protected SSLEngine engineCreateSSLEngine() {
					return context.createSSLEngine();
				}

				@Override
				protected SSLEngine engineCreateSSLEngine(String host, int port) {
					return context.createSSLEngine(host, port);
				}

				@Override
				protected SSLSessionContext engineGetServerSessionContext() {
					return context.getServerSessionContext();
				}

				@Override
				protected SSLSessionContext engineGetClientSessionContext() {
					return context.getClientSessionContext();
				}

				@Override
				protected SSLParameters engineGetDefaultSSLParameters() {
					return context.getDefaultSSLParameters();
				}

				@Override
				protected SSLParameters engineGetSupportedSSLParameters() {
					return context.getSupportedSSLParameters();
				}
			}, context.getProvider(), context.getProtocol());
		}
	}

	/**
	 * 先以连接超时建立TCP连接并设置读超时，再在其上建立SSL连接
	 */
	private static class TimeoutSSLSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory factory;

		TimeoutSSLSocketFactory(SSLSocketFactory factory) {
			this.factory = factory;
		}

		private Socket connect(SocketAddress remote, SocketAddress local, String host, int port) throws IOException {
			Socket socket = new Socket();
			try {
				if (null != local) {
					socket.bind(local);
				}
				socket.connect(remote, CONNECT_TIMEOUT);
				socket.setSoTimeout(READ_TIMEOUT);
			} catch (IOException ex) {
				socket.close();
				throw new IOException("无法在" + CONNECT_TIMEOUT + "毫秒内连接APNs网关 " + host + ":" + port + "：" + ex, ex);
			}
			return factory.createSocket(socket, host, port, true);
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return connect(new InetSocketAddress(host, port), null, host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort), host, port);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return connect(new InetSocketAddress(host, port), null, host.getHostName(), port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort),
					address.getHostName(), port);
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return factory.createSocket(s, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return factory.createSocket();
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return factory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return factory.getSupportedCipherSuites();
		}
	}
}
