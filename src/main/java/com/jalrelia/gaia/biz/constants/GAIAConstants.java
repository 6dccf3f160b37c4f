/*
 * Holds one constant, the provider name "GAIA.biz".
 */
package com.jalrelia.gaia.biz.constants;

/**
 * @description 系统常量
 */
public class GAIAConstants {

    public final static String PROVIDER_GAIA = "GAIA.biz";
}
