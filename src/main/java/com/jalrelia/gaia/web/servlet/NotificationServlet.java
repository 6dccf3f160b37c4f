/*
 * Serves notification news from NotificationChannel as JSON under "news", chosen by the "channel"
 * parameter and optionally narrowed by "companyId". With no channel or "*", it returns the channel
 * list. "birthday", "positive" and "labor" pass the company id to the channel, while "all" merges
 * several named channels and filters them here. Any other name returns that channel's news
 * unfiltered.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.web.notes.Channel;
import com.jalrelia.gaia.web.notes.News;
import com.jalrelia.gaia.web.notes.NotificationChannel;
import com.jalrelia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class NotificationServlet extends RESTServlet {

    private static Logger logger = Logger.getLogger(NotificationServlet.class);


    @Override
    protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
        Result result = new Result();

        // Zero means no company filter; a malformed companyId is logged and left at zero rather
        // than failing the request.
        int companyId = 0;

        try {
            if (!StringUtil.isNullOrEmpty(request.getParameter("companyId"))) {
                companyId = Integer.valueOf(request.getParameter("companyId"));
            }
        } catch (Exception ex) {
            logger.warn("获取查询中的公司编号有误", ex);
        }

        // An empty or absent channel parameter is treated the same as "*".
        String channelName = StringUtil.isNullOrEmpty(request.getParameter("channel"))?"*":request.getParameter("channel");

        if ("*".equals(channelName)) {
            result.setSuccess(true);
            result.addParams("news", toJSON(NotificationChannel.getInstance().getChannels()));
        } else if ("birthday".equals(channelName)) {
            result.setSuccess(true);
            result.addParams("news", toJSON(NotificationChannel.getInstance().getChannel("birthday").getNews(companyId)));
        } else if ("positive".equals(channelName)) {
            result.setSuccess(true);
            result.addParams("news", toJSON(NotificationChannel.getInstance().getChannel("positive").getNews(companyId)));
        } else if ("labor".equals(channelName)) {
            result.setSuccess(true);
            result.addParams("news", toJSON(NotificationChannel.getInstance().getChannel("labor").getNews(companyId)));
        } else if ("all".equals(channelName)) {
            // Without a "channels" value nothing is added and success is never set.
            if (!StringUtil.isNullOrEmpty(request.getParameter("channels"))) {
                // Example: "birthday,labor" is split into two names, each looked up separately.
                String[] channels = request.getParameter("channels").split(",");
                List<News> newsList = new ArrayList<News>();
                for (String channel : channels) {
                    Channel foundChannel = NotificationChannel.getInstance().getChannel(channel);
                    // 跳过不存在的频道
                    if (foundChannel == null) {
                        continue;
                    }
                    News[] newsArray = foundChannel.getNews();
                    for (News news : newsArray) {
                        // Example: with companyId 0 every news item is kept; with 7, only items
                        // whose company id is 7 are kept.
                        if (companyId == 0 || news.getCompanyId() == companyId) {
                            newsList.add(news);
                        }
                    }
                }
                result.setSuccess(true);
                result.addParams("news", toJSON(newsList));
            }
        } else {
            Channel channel = NotificationChannel.getInstance().getChannel(channelName);
            if (channel != null) {
                result.setSuccess(true);
                // This branch ignores companyId and returns all of the channel's news.
                result.addParams("news", toJSON(channel.getNews()));
            } else {
                result.setMessage("频道不存在");
                result.setSuccess(false);
            }
        }

        return result;
    }
}
