/*
 * Binds through JNA to the native library ID_Fpr, exposing one feature-matching function.
 */
package com.jalrelia.gaia.web.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface SS628FingerAPILib extends Library
{
	SS628FingerAPILib FingerMatchLib = Native.loadLibrary("ID_Fpr", SS628FingerAPILib.class);
	int FP_FeatureMatch(byte[] feature1,byte[] feature2,float score);
}
