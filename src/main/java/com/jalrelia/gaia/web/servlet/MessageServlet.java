/*
 * Exposes the current user's messages through RESTServlet's list and put hooks, choosing the
 * action by the "target" request parameter. List requests return the user's message queue, the
 * unread messages, or by default all messages addressed to the user. Put requests mark messages
 * read by id or by source reference, or send a new message through MessageCenter. The user always
 * comes from SessionHelper, and each action turns any exception into a Result with success false
 * and the exception's message.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.biz.services.SysMessageQueueService;
import com.jalrelia.gaia.biz.services.SysMessagesService;
import com.jalrelia.gaia.web.annotation.TargetDesc;
import com.jalrelia.gaia.web.message.MessageCenter;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageServlet extends RESTServlet {
    /**
     * The TargetDesc annotations describe each accepted target value, and the constants hold the
     * strings compared against "target".
     */
    @TargetDesc("列出未读消息(sys_messages)")
    private static final String TARGET_LIST_UNREAD_MESSAGE = "unreadMessage";

    @TargetDesc("列出队列消息(sys_messages_queue)")
    private static final String TARGET_LIST_QUEUE = "queue";

    @TargetDesc("根据消息来源标识消息已读(sys_messages)")
    private static final String TARGET_PUT_READ_MESSAGE_WITH_SOURCE = "readMessageWithSource";

    @TargetDesc("根据消息编号标识消息已读(sys_messages)")
    private static final String TARGET_PUT_READ_MESSAGE = "readMessage";

    @TargetDesc("发送信息给指定的收件人")
    private static final String TARGET_PUT_POST_MESSAGE = "postMessage";

    @Override
    protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
        if (TARGET_LIST_QUEUE.equals(request.getParameter("target"))) {
            return queryMessageQueue(request);
        }
        if (TARGET_LIST_UNREAD_MESSAGE.equals(request.getParameter("target"))) {
            return queryUnreadMessage(request);
        }
        // A missing or unknown target falls through to the full message list rather than an error.
        return queryMessage(request);
    }

    private Result queryMessageQueue(HttpServletRequest request) {
        Result result = new Result();
        try {
            // The user id is passed to peekMessages as a string, and the returned messages are
            // serialized to JSON under "list".
            result.addParams("list", toJSON(SysMessageQueueService.getInstance().peekMessages(SessionHelper.getCurrentUser(request).getId())));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }

    private Result queryMessage(HttpServletRequest request) {
        Result result = new Result();
        try {
            result.addParams("list", toJSON(SysMessagesService.getInstance().GetMessagesToUser(SessionHelper.getCurrentUser(request).getId())));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }

    private Result queryUnreadMessage(HttpServletRequest request) {
        Result result = new Result();
        try {
            String userId = SessionHelper.getCurrentUser(request).getId();

            result.addParams("list", toJSON(SysMessagesService.getInstance().getUnreadMessagesToUser(userId)));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }


    @Override
    protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
        if (TARGET_PUT_READ_MESSAGE.equals(request.getParameter("target"))) {
            return readMessage(request);
        }
        if (TARGET_PUT_READ_MESSAGE_WITH_SOURCE.equals(request.getParameter("target"))) {
            return readMessageWithSource(request);
        }
        if (TARGET_PUT_POST_MESSAGE.equals(request.getParameter("target"))) {
            return postMessage(request);
        }
        // Unmatched targets are left to RESTServlet's default handling.
        return super.doRESTPut(request, response);
    }

    private Result postMessage(HttpServletRequest request) {
        Result result = new Result();
        try {
            String strReceivers = request.getParameter("receivers");
            String title = request.getParameter("title");
            String message = request.getParameter("message");

            // Only receivers is required; title and message are passed on even when null.
            if (StringUtil.isNullOrEmpty(strReceivers)) {
                throw new Exception("缺少必要参数");
            }

            SysUsersEntity currentUser = SessionHelper.getCurrentUser(request);
            // The session user id is a string, so a non-numeric id throws here and is reported as
            // the result message.
            int userId = Integer.valueOf(currentUser.getId());

            // Example: "3,5,8" is handed to RequestUtil with "," as the separator, and the
            // resulting ids become the receivers passed to MessageCenter.
            int[] receivers = RequestUtil.convertCommaStringToIntArray(strReceivers, ",");

            MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE, userId, receivers, title, message);

            result.setSuccess(true);
        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }

        return result;
    }

    private Result readMessage(HttpServletRequest request) {
        Result result = new Result();
        try {
            if (StringUtil.isNullOrEmpty(request.getParameter("messageId"))) {
                throw new Exception("缺少必要的参数");
            }

            // Both ids are parsed before the service call, so a messageId of "abc" fails with
            // NumberFormatException and nothing is marked read.
            int userId = Integer.parseInt(SessionHelper.getCurrentUser(request).getId());
            int messageId = Integer.parseInt(request.getParameter("messageId"));

            SysMessagesService.getInstance().readMessage(userId, messageId);

            result.setSuccess(true);

        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }

    private Result readMessageWithSource(HttpServletRequest request) {
        Result result = new Result();
        try {
            // Both source and sourceRef must be non-empty; if either is missing, the request ends
            // before the user is looked up.
            if (StringUtil.isNullOrEmpty(request.getParameter("source"))
                    || StringUtil.isNullOrEmpty(request.getParameter("sourceRef"))) {
                throw new Exception("缺少必要的参数");
            }

            int userId = Integer.parseInt(SessionHelper.getCurrentUser(request).getId());
            String source = request.getParameter("source");
            String sourceReference = request.getParameter("sourceRef");

            SysMessagesService.getInstance().readMessageWithSource(userId, source, sourceReference);

            result.setSuccess(true);

        } catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }
}
