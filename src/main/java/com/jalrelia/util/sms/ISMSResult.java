/*
 * Callback contract that reports whether an SMS send succeeded, with reply fields read via the key
 * constants.
 */
package com.jalrelia.util.sms;

import java.util.Map;

public interface ISMSResult {
    String ALI_RESULT_KEY_CODE = "Code";        // 状态码
    String ALI_RESULT_KEY_MESSAGE = "Message";  // 状态码的描述
    String ALI_RESULT_KEY_BIZ_ID = "BizId";     // 发送回执ID
    String ALI_RESULT_KEY_REQUEST_ID = "RequestId";     // 请求ID

    void onResult(boolean sendOK, Map<String, String> returnParams);
}
