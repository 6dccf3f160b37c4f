/*
 * Stand-in for the Xiaomi push SDK (com.xiaomi.xmpush.server), NOT the real one.
 * The SDK is on no public registry; this class only has the members GAIA's MiPush calls.
 * It chooses nothing but a flag that Sender records with each message it is asked to send.
 */
package com.xiaomi.xmpush.server;

public class Constants {
	private static volatile boolean sandbox = false;

	/** 使用测试（沙盒）环境 */
	public static void useSandbox() {
		sandbox = true;
	}

	/** 使用正式环境 */
	public static void useOfficial() {
		sandbox = false;
	}

	/** stand-in only: true after useSandbox(), false after useOfficial() */
	public static boolean isSandbox() {
		return sandbox;
	}
}
