package com.jalrelia.gaia.web.servlet2;

/**
 * 这个异常应该在没有找到方法的时候抛出。
 */
public class NoSuchTargetException extends Exception {
}
