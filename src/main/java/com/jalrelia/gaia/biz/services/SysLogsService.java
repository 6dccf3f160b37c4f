package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.SysLogsEntity;
import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * 系统日志服务类
 */
public class SysLogsService extends GAIACommonService {
    private static final Logger logger= Logger.getLogger(SysLogsService.class);
    private static class SingletonHolder{
        private static final SysLogsService INSTANCE=new SysLogsService();
    }
    private SysLogsService(){
        super("SysLogsBroker");
    }
    public static SysLogsService getInstance(){
        return SingletonHolder.INSTANCE;
    }
    /**
     * 写日志
     * @param userId 用户id
     * @param category 日志类别
     * @param description 日志内容
     * @param reserve1 日志预留字段
     * @param reserve2 日志预留字段
     * @param reserve3 日志预留字段
     * @param reserve4 日志预留字段
     */
    public void writeLog(int userId,String category, String description, String reserve1, String reserve2, String reserve3, String reserve4){
        // Any failure, including from updateEntity, is only logged here; callers never receive an
        // exception from this method.
        try {
            SysLogsEntity ent = new SysLogsEntity();
            ent.setUserId(userId);
            ent.setCategory(category);
            // Each field goes through StringUtil.cut with its own limit: 2000 for the description,
            // then 20, 40, 60 and 230 for reserve1 to reserve4.
            ent.setDescription(StringUtil.cut(description, 2000));
            ent.setReserve1(StringUtil.cut(reserve1, 20));
            ent.setReserve2(StringUtil.cut(reserve2, 40));
            ent.setReserve3(StringUtil.cut(reserve3, 60));
            ent.setReserve4(StringUtil.cut(reserve4, 230));

            updateEntity(ent);
        }
        catch(Exception ex){
            logger.error(ex);
        }
    }

    public void writeSystemLog(String category,String description){
        // User id 0 is written for entries not tied to a user.
        writeLog(0,category,description,null,null,null,null);
    }

    public void writeSystemLog(String category,String description,String ip){
        writeLog(0,category,description,ip,null,null,null);
    }

    public void writeLog(int userId,String category,String description){
        writeLog(userId,category,description,null,null,null,null);
    }

    /**
     *
     * @param userId
     * @param category
     * @param description
     * @param staffId 工号
     * @param ip 用户的ip地址
     * @param clientType 用户的客户端类型
     */
    public void writeLog(
        int userId,
        String category,
        String description,
        String staffId,
        String ip,
        String clientType){

        // Arguments are reordered on purpose: ip goes to reserve1 (limit 20), staffId to reserve2
        // (limit 40), clientType to reserve3 (limit 60).
        writeLog(userId, category, description, ip, staffId, clientType, null);
    }

    /**
     *
     * @param user
     * @param staffId 工号
     * @param ip 用户的ip地址
     * @param userAgent 用户的客户端的中文描述信息。如：Safari without brower and os
     */
    public void userLogin(SysUsersEntity user,int staffId,String ip,String userAgent){
        // parseInt runs before writeLog's try block, so a non-numeric user id throws
        // NumberFormatException to the caller. Staff id 1024 is stored as "员工编号：1024".
        writeLog(Integer.parseInt(user.getId()), "登录", String.format("账号(%s)成功登录系统", user.getAccount()),
                 String.format("员工编号：%d",staffId), ip, userAgent);
    }

    /**
     *
     * @param user
     * @param staffId 工号
     * @param ip 用户的ip地址
     * @param userAgent 用户的客户端的中文描述信息。如：Safari without brower and os
     */
    public void userLogout(SysUsersEntity user,int staffId,String ip,String userAgent){
        writeLog(Integer.parseInt(user.getId()), "注销", String.format("账号(%s)成功从系统注销", user.getAccount()),
                String.format("员工编号：%d",staffId), ip, userAgent);
    }
}
