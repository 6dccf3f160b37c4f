package com.jalrelia.gaia.web.permission;

/**
 * @desc: Permissions 定义权限
 */
public final class Permissions {

    /**
     * 允许登录
     */
    public static final String ACTION_ALLOW_TO_LOGIN = "action.allow.login";
}
