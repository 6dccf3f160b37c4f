package com.jalrelia.gaia.web.event;

/**
 * 服务器触发事件接口
 */
public interface IServerEvent {
	
	//用户登录成功事件
	String EVENT_LOGIN_SUCCEED = "auth.login.succeed";
	//当导出结果返回时触发该事件
	String EVENT_EXPORT_HAS_RESULT = "data.export.result";
	
	/**
	 * 事件触发回调
	 * @param eventName
	 * @param eventArgs
	 * @throws Exception
	 */
	void doEvent(String eventName, Object eventArgs) throws Exception;

}
