package com.jalrelia.gaia.web.sos;

import com.jalrelia.gaia.biz.services.SysUsersService;

/**
 * PermissionUtils
 * 
 */
public class PermissionUtils {

    /**
     * 验证用户是否拥有一列功能。
     * 
     * @param account      帐号
     * @param featureCodes 需要验证的权限编号，多个值用英文逗号分隔
     * @return             是否拥有
     * @throws Exception    发生异常
     */
    public static boolean userOwnsFeatures(String account, String featureCodes)
            throws Exception {

        int count =
                SysUsersService.getInstance()
                    .countUserOwnsFeatureCodes(
                        account, featureCodes.split(","));

        // This is true only when every comma-separated entry is matched. "A,B" needs a count of 2.
        // Entries are not trimmed. "A," splits to one entry because trailing empty strings are
        // dropped.
        return count == featureCodes.split(",").length;
    }

    /**
     * 验证用户是否拥有列中的某些功能。
     * 
     * @param account      帐号
     * @param featureCodes 需要验证的权限编号，多个值用英文逗号分隔
     * @return              是否拥有其中的某些
     * @throws Exception    发生异常
     */
    public static boolean userOwnsOneOf(String account, String featureCodes)
            throws Exception {

        int count =
                SysUsersService.getInstance()
                    .countUserOwnsFeatureCodes(
                        account, featureCodes.split(","));

        // At least one matching code is enough.
        return count > 0;
    }

}
