/*
 * Keeps one process-wide map from channel names to Channel objects, created eagerly with the
 * class. registerChannel and closeChannel throw ChannelException for a duplicate or unknown name,
 * while getChannel just returns null.
 */
package com.jalrelia.gaia.web.notes;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个程序中可以有多个通知频道，比如可以有一个新闻Channel一个状态信息Channel，或者通讯Channel，每个频道并不对应一个话题的子领域，一个话题可能涵盖多个频道
 */
public class NotificationChannel {
    private static NotificationChannel instance = new NotificationChannel();
    private Map<String, Channel> channels = new HashMap<String, Channel>();

    private NotificationChannel() {}

    public static NotificationChannel getInstance(){
        return instance;
    }

    /**
     * 注册一个Channel
     * @throws ChannelException 频道已经存在
     */
    public void registerChannel(String channelName) throws ChannelException {

        if (channels.containsKey(channelName)){
            throw new ChannelException("频道已经存在");
        }else{
            // A newly registered channel starts with an empty news list.
            channels.put(channelName, new Channel());
        }
    }

    /**
     * 关闭一个Channel
     * @throws ChannelException 频道不存在
     */
    public void closeChannel(String channelName) throws ChannelException {
        if (!channels.containsKey(channelName)) {
            throw new ChannelException("频道不存在");
        } else {
            channels.remove(channelName);
        }
    }

    public Channel getChannel(String channelName){
        // Returns null for an unknown name instead of throwing.
        return channels.containsKey(channelName)?channels.get(channelName):null;
    }

    public String[] getChannels(){
        // Returns a snapshot of the names in HashMap order, which has no defined sequence.
        return channels.keySet().toArray(new String[]{});
    }

}
