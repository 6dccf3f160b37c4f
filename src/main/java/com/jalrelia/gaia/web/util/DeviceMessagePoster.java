/*
 * Pushes a title and message to every device registered for a user. Android devices go through
 * MiPush and iOS devices through APNs, with credentials read from the Setting's properties for
 * each device. Devices are handled one at a time. The first failure, including an unknown device
 * type, is logged and rethrown, so later devices receive nothing.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.biz.entities.SysUserDevicesEntity;
import com.jalrelia.gaia.biz.services.SysUserDevicesService;
import com.jalrelia.util.android.MiPush;
import com.jalrelia.util.ios.APNs;

import org.apache.log4j.Logger;

public class DeviceMessagePoster {
	private static final Logger logger = Logger.getLogger(DeviceMessagePoster.class);
	
	/**
	 * 向用户设备发送推送
	 * @param userId
	 * @param title
	 * @param message
	 * @throws Exception
	 */
	public static void sendMessageToUserDevices(Setting setting, int userId, String title, String message) throws Exception {
		
		for(SysUserDevicesEntity deviceEnt: SysUserDevicesService.getInstance().getUserDevices(String.valueOf(userId))) {
			try {
				if(deviceEnt.isAndroid()) {
					String packageName = setting.getAllProperties().getProperty("mipush.packageName");
					String appSecretKey = setting.getAllProperties().getProperty("mipush.appSecretKey");
					
					MiPush.sendMessageToDevice(packageName, appSecretKey, new String[]{deviceEnt.getDeviceToken()}, message, title, false);
				}
				else if(deviceEnt.isIOS()) {
					// apns.sandbox defaults to false, so the production gateway is used unless the
					// property reads true, compared case-insensitively by Boolean.valueOf.
					boolean sandBox = Boolean.valueOf(setting.getAllProperties().getProperty("apns.sandbox", "false"));
					String p12file = setting.getAllProperties().getProperty("ios.p12");
					String p12password = setting.getAllProperties().getProperty("ios.p12.password");
					APNs.sendMessageToDevice(p12file, p12password, new String[]{deviceEnt.getDeviceToken()}, message, title, sandBox);
				}
				else {
					throw new Exception("未知设备类型");
				}
			}
			catch(Exception ex) {
				logger.error(ex);
				// Rethrowing ends the loop, so a failure on one device stops delivery to the rest.
				throw ex; 
			}
		}
		
		
	}
}
