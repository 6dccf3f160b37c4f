/*
 * Delivers one message to a list of receiver ids over any mix of channels chosen by bit flags: a
 * stored message record with one receiver row per id, one queue entry per id, and a push to each
 * receiver's iOS and Android devices. The single instance is created lazily on the first
 * getInstance call. Its constructor reads the Setting from the Spring context, so that context
 * must be ready before the first call. Every sendMessage overload fills defaults and ends in the
 * ten-argument version, which tests each flag in turn. clearMessage only hands its arguments to
 * the messages service.
 */
package com.jalrelia.gaia.web.message;

import com.jalrelia.gaia.biz.entities.SysMessageQueueEntity;
import com.jalrelia.gaia.biz.entities.SysMessagesEntity;
import com.jalrelia.gaia.biz.entities.SysMessagesReceiversEntity;
import com.jalrelia.gaia.biz.entities.SysUserDevicesEntity;
import com.jalrelia.gaia.biz.services.SysMessageQueueService;
import com.jalrelia.gaia.biz.services.SysMessagesService;
import com.jalrelia.gaia.biz.services.SysUserDevicesService;
import com.jalrelia.gaia.web.spring.SpringApplicationContextProvider;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.EncryptionUtility;
import com.jalrelia.util.SmartPhoneMessagePusher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 消息中心
 */
public class MessageCenter {

    /**
     * 消息优先级
     */
    public enum MessagePriority{
        /**
         * The int value is what gets written as the stored message priority; the name is used only
         * by toString.
         */
        Low(-1, "低"),
        Normal(0, "普通"),
        High(1, "高"),
        Urgency(2, "紧急");;

        private final int value;
        private final String name;

        MessagePriority(int value, String name){
            this.value = value;
            this.name = name;
        }

        @Override
        public String toString(){
            // Normal, for example, prints as "0=普通".
            return String.format("%d=%s", value, name);
        }
    }

    /**
     * 消息发送目标
     * */
    public static final int MESSAGE = 0b0100;//4
    /**
     * Each target is a separate bit, so targets combine with bitwise or; for example MESSAGE |
     * MESSAGE_SMART_PHONE = 6 stores the message and pushes to phones but writes no queue entries.
     */
    public static final int MESSAGE_QUEUE = 0b0001;//1
    public static final int MESSAGE_SMART_PHONE = 0b0010;//2
    public static final int MESSAGE_IM = 0b1000;//8


    /**
     * Used for device token warnings and for push failures, which are logged instead of thrown.
     */
    private static final Logger logger = Logger.getLogger(MessageCenter.class);

    /**
     * 推送服务开启单例
     */
    private static class SingletonHolder {
        /**
         * The JVM initializes this holder only on its first use and only once, so the constructor
         * runs once and concurrent first callers all get the same instance. If the constructor
         * throws, that class initialization fails and later getInstance calls fail too.
         */
        private static final MessageCenter INSTANCE = new MessageCenter();
    }

    /**
     * 推送服务SDK
     */
    private SmartPhoneMessagePusher pusher ;

    /**
     * Builds the push client once from settings; every later send reuses it.
     */
    private MessageCenter() {
        Setting setting = SpringApplicationContextProvider.getSetting();

        boolean androidInSandBox = true; //true 沙盒
        boolean iosInSandBox = true; //true 沙盒
        String p12file = "";
        String p12pwd = "";
        String packageName = "";
        String appSecretKey = "";
        // Both sandbox flags default to "true" when the property is missing, and Boolean.valueOf
        // gives true only for the text "true" in any case, so any other value selects production.
        iosInSandBox = Boolean.valueOf(setting.getProperty("apns.sandbox", "true"));
        // The certificate path, its password and the MiPush package and key have no defaults and
        // reach the builder exactly as read, null when the property is unset.
        p12file = setting.getProperty("ios.p12");
        p12pwd = setting.getProperty("ios.p12.password");
        packageName = setting.getProperty("mipush.packageName");
        appSecretKey = setting.getProperty("mipush.appSecretKey");
        androidInSandBox = Boolean.valueOf(setting.getProperty("mipush.sandbox","true"));

        // Both platforms are configured on one builder, so a single pusher handles both iOS and
        // Android tokens.
        SmartPhoneMessagePusher.MessagePusherBuilder builder = SmartPhoneMessagePusher.getBuilder();
        builder.setP12file(p12file).setP12pwd(p12pwd).setIosInSandBox(iosInSandBox);
        builder.setMiPushPackageName(packageName).setMiPushSecretKey(appSecretKey).setAndroidInSandBox(androidInSandBox);

        pusher = builder.build();
    }

    public static MessageCenter getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * 通过选择的渠道发送消息, 后面4个参数为空。
     * @param where MESSAGE MESSAGE_QUEUE MESSAGE_SMART_PHONE MESSAGE_IM 可以随意组合，这里不再赘述。
     * @param sender 0 为系统消息，其他为用户发出的消息
     * @param receivers 接收者
     * @param title 标题
     * @param message 消息
     */
    public void sendMessage(int where,
                            int sender,
                            final int[] receivers,
                            String title,
                            String message) throws Exception{
        // Passes null action, source and reference; the next overload then supplies Normal
        // priority and no custom fields.
        sendMessage(where, sender, receivers, title, message, null, null, null);
    }

    /**
     * 通过选择的渠道发送消息, 后面4个参数是消息的属性。
     * @param where MESSAGE MESSAGE_QUEUE MESSAGE_SMART_PHONE MESSAGE_IM 可以随意组合，这里不再赘述。
     * @param sender 0 为系统消息，其他为用户发出的消息
     * @param receivers 接收者
     * @param title 标题
     * @param message 消息
     * @param action 任务: 系统消息用到：任务可以是定金支付，计划通过，计划完成等
     * @param source 来源:   SYSTEM，BIZ_PROJECT_EVENT, BIZ_BUILD_REPORT 等
     * @param sourceRefrense 来源引用:  sourceid 等信息
     */
    public void sendMessage(int where,
                            int sender,
                            final int[] receivers,
                            String title,
                            String message,
                            String action,
                            String source,
                            String sourceRefrense) throws Exception{
        // Uses Normal priority and no custom fields.
        sendMessage(where, sender, receivers, title, message, MessagePriority.Normal, action, source, sourceRefrense, null);
    }


    /**
     * 通过选择的渠道发送消息, 后面4个参数是消息的属性。
     *
     * @param where MESSAGE MESSAGE_QUEUE MESSAGE_SMART_PHONE MESSAGE_IM 可以随意组合，这里不再赘述。
     * @param sender 0 为系统消息，其他为用户发出的消息
     * @param receivers 接收者
     * @param title 标题
     * @param message 消息
     * @param action 任务: 系统消息用到：任务可以是定金支付，计划通过，计划完成等
     * @param source 来源:   SYSTEM，BIZ_PROJECT_EVENT, BIZ_BUILD_REPORT 等
     * @param sourceRefrense 来源引用:  sourceid 等信息
     * @param customFields 自定义字段：仅对SMART_PHONE有效
     */

    public void sendMessage(int where,
                            int sender,
                            final int[] receivers,
                            String title,
                            String message,
                            String action,
                            String source,
                            String sourceRefrense,
                            Map<String, String> customFields) throws Exception{
        // Same as the previous overload, but the custom fields are forwarded to the phone push.
        sendMessage(where, sender, receivers, title, message, MessagePriority.Normal, action, source, sourceRefrense, customFields);

    }

    /**
     *
     * @param where MESSAGE MESSAGE_QUEUE MESSAGE_SMART_PHONE MESSAGE_IM 可以随意组合，这里不再赘述。
     * @param sender 0 为系统消息，其他为用户发出的消息
     * @param receivers 接收者
     * @param title 标题
     * @param message 消息
     * @param priority 消息优先级： 仅对MESSAGE 有效
     * @param action 任务: 系统消息用到：任务可以是定金支付，计划通过，计划完成等
     * @param source 来源:   SYSTEM，BIZ_PROJECT_EVENT, BIZ_BUILD_REPORT 等
     * @param sourceRefrense 来源引用:  sourceid 等信息
     * @param customFields 自定义字段：仅对SMART_PHONE有效
     */

    public void sendMessage(int where,
                            int sender,
                            final int[] receivers,
                            String title,
                            String message,
                            MessagePriority priority,
                            String action,
                            String source,
                            String sourceRefrense,
                            Map<String, String> customFields) throws Exception {
        // Flags are tested independently, in the order stored message, queue, phone. An exception
        // from the first two propagates and skips the later channels, while phone errors are
        // caught per receiver. receivers must not be null; an empty array stores a message with no
        // receiver rows and sends nothing else.
        if((where& MESSAGE)==MESSAGE){
            // One message record is shared by all receivers. The message text goes into both
            // message and body, with fixed lifetime -1 and category 0.
            SysMessagesEntity msgEnt = new SysMessagesEntity();
            msgEnt.setTitle(title);
            msgEnt.setMessage(message);
            msgEnt.setBody(message);
            msgEnt.setLifetime(-1);
            // priority must be non-null whenever the MESSAGE bit is set, because its value is read
            // here.
            msgEnt.setPriority(priority.value);
            msgEnt.setCategory(0);
            msgEnt.setAction(action);
            msgEnt.setSource(source);
            msgEnt.setSourceRef(sourceRefrense);
            msgEnt.setSender(sender);
            for(int receiver: receivers){
                SysMessagesReceiversEntity receiverEnt = new SysMessagesReceiversEntity();
                receiverEnt.setReceiverId(receiver);
                // Every receiver row starts in state 0.
                receiverEnt.setState(0);
                msgEnt.getReceivers().add(receiverEnt);
            }
            // Saved once, after all receiver rows are attached, so the record and its rows are
            // handed to the service together.
            SysMessagesService.getInstance().updateEntity(msgEnt);
        }
        if((where&MESSAGE_QUEUE)==MESSAGE_QUEUE){
            // Each receiver gets its own queue entry, saved separately. A failure partway through
            // leaves the earlier entries saved and then propagates.
            for(int receiver: receivers){
                SysMessageQueueEntity queue = new SysMessageQueueEntity();
                queue.setContent(message);
                // The key is the MD5 of the current Date text, the receiver, the title and the
                // message; for receiver 42, title "T" and message "M" the hashed text is the date
                // string followed by "42TM". Date.toString stops at whole seconds, so the same
                // receiver, title and message within one second give the same key.
                String key = EncryptionUtility.getMD5Str(String.format("%s%d%s%s",new Date().toString(),receiver,title,message).getBytes());
                queue.setKey(key);
                queue.setReceiver(String.valueOf(receiver));
                // The title is stored in the entry's source field, and only the message text
                // becomes the content.
                queue.setSource(title);
                queue.setState(0);
                SysMessageQueueService.getInstance().updateEntity(queue);
            }
        }
        if((where&MESSAGE_SMART_PHONE)==MESSAGE_SMART_PHONE) {
            // When the caller passes a map, that same map is used, so after the call it holds the
            // action, source and sourceRefrense keys, which may be null.
            Map<String, String> smartPhoneFields = customFields;
            if(smartPhoneFields==null){
                smartPhoneFields = new HashMap<String, String>();
            }
            smartPhoneFields.put("action", action);
            smartPhoneFields.put("source",source);
            smartPhoneFields.put("sourceRefrense",sourceRefrense);
            // Every receiver is handled in its own try block, so a failure for one receiver is
            // logged and the loop goes on with the next.
            for (int receiver : receivers) {
                try {
                    List<String> iosDevices = new ArrayList<String>();
                    List<String> androidDevices = new ArrayList<String>();

                    for (SysUserDevicesEntity deviceEnt : SysUserDevicesService.getInstance().getUserDevices(String.valueOf(receiver))) {
                        // Empty tokens are logged with the row id and left out rather than pushed.
                        if (deviceEnt.getDeviceToken().length() <= 0) {
                            logger.warn("device token is illegal, db-id is: " + deviceEnt.getId());
                        } else {
                            if (deviceEnt.isIOS()) {
                                // indexOf keeps each platform list free of duplicates, so a token
                                // registered twice gets one push.
                                if (iosDevices.indexOf(deviceEnt.getDeviceToken()) != -1) {
                                    logger.warn("iOS device token is already exist, " + deviceEnt.getDeviceToken());
                                } else {
                                    iosDevices.add(deviceEnt.getDeviceToken());
                                }
                            } else if (deviceEnt.isAndroid()) {
                                if (androidDevices.indexOf(deviceEnt.getDeviceToken()) != -1) {
                                    logger.warn("Android device token is already exist, " + deviceEnt.getDeviceToken());
                                } else {
                                    androidDevices.add(deviceEnt.getDeviceToken());
                                }
                            } else {
                                // An unknown device type ends this receiver's push before anything
                                // is sent, even for tokens already collected. The exception is
                                // caught below.
                                throw new Exception(String.format("尚未定义的设备类型，id: %s type: %s", deviceEnt.getId(), deviceEnt.getDeviceType()));
                            }
                        }
                    }
                    // One call per receiver carries both lists; either list may be empty.
                    pusher.sendThroughSmartPhone(title, message, iosDevices, androidDevices, smartPhoneFields);
                }catch (Exception ex){
                    // The error is only logged, so callers of sendMessage never see phone push
                    // failures.
                    logger.error(ex);
                }
            }
        }
    }



    /**
     * 设置已解决的消息
     */
    public void clearMessage(String source, String sourceRef) throws Exception{
        // Passes source and sourceRef unchanged to the messages service.
        SysMessagesService.getInstance().clearOldMessage(source,sourceRef);
    }

}
