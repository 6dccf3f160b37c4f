/*
 * JNA binding to the native ARITH_LIB library, loaded once when the interface is initialized,
 * exposing a fingerprint template match.
 */
package com.jalrelia.gaia.web.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface FingerAPILib extends Library {
	/**
	 * If the native library cannot be loaded, the first use of this interface fails.
	 */
	public static FingerAPILib FingerMatchLib = Native.loadLibrary("ARITH_LIB",FingerAPILib.class);
	/*template1:指纹模板1
	template2:指纹模板2
	template_size:模板的大小
	score:匹配分数 */
    public int UserMatch(byte[] template1, byte[] template2, int template_size, int[] score);
}
