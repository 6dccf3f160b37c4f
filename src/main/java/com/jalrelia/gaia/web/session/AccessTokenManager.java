/*
 * Issues, checks and revokes access tokens kept in a cache obtained from the Spring-provided
 * DictionaryManager. register stores a new random token under "access_token." plus the token, with
 * a two-hour expiry. valid looks the token up and on success resets that expiry, and unregister
 * deletes it. A token therefore stays alive as long as it is checked at least once per TTL. The
 * single instance is created lazily on the first getInstance call.
 */
package com.jalrelia.gaia.web.session;

import com.jalrelia.gaia.dal.caching.ICachingItem;
import com.jalrelia.gaia.dal.caching.ICachingManager;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.web.spring.SpringApplicationContextProvider;
import com.jalrelia.util.EncryptionUtility;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * access_token管理器
 * 
 */
public final class AccessTokenManager {

    /** 缓存对象，用于存储access_token */
    private ICachingManager<ICachingItem<String>> cachingManager;

    /** access_token有效期(秒)，默认2个小时 */
    private int accessTokenTTL = 7200;

    private final Logger logger = Logger.getLogger(AccessTokenManager.class);

    /**
     * 静态类，实现延迟加载式的单例模式
     */
    private static class SingletonHolder {

        /** 唯一实例*/
        private static final AccessTokenManager INSTANCE =
                new AccessTokenManager();
    }

    /**
     * 应用Spring上下文，初始化缓存
     */
    private synchronized void initCaching() {

        DictionaryManager dictionaryManager =
                SpringApplicationContextProvider.getDictionaryManager();
        this.cachingManager = dictionaryManager.getCachingManager();
    }

    /**
     * 私有的构造函数，用于保证单例模式
     */
    private AccessTokenManager() {
        // The Spring context must already be available when getInstance is first called, because
        // the cache is fetched only here; if this throws, the holder class fails to initialise.
        initCaching();
    }

    /**
     * 获取AccessTokenManager唯一实例
     * 
     * @return AccessTokenManager唯一实例
     */
    public static AccessTokenManager getInstance() {

        return SingletonHolder.INSTANCE;
    }

    /**
     * 注册一个新的access_token             
     * 
     * @return 新的access_token
     */
    public String register() {

        // The token is the SHA-1 digest of a random UUID's text, so it carries no user data.
        String accessToken =
                EncryptionUtility.getSHA1Str(UUID.randomUUID()
                        .toString()
                        .getBytes());

        ICachingItem<String> item =
                cachingManager.buildCaching(this.buildKey(accessToken));

        item.setData(accessToken);
        // The expiry is given in seconds, 7200 by default, which is two hours from registration.
        item.setExpired(this.accessTokenTTL);
        this.cachingManager.putCaching(item);

        if (this.logger.isDebugEnabled()) {

            // token本身不写入日志
            this.logger.debug("put," + this.buildKey("***"));
        }

        return accessToken;
    }

    /**
     * 验证给定access_token是否有效，如果有效的话，会自动延长有效期 
     * 
     * @param accessToken access_token
     * @return true - 有效，false - 无效
     */
    public boolean valid(String accessToken) {

        if (this.logger.isDebugEnabled()) {

            this.logger.debug("get," + this.buildKey("***"));
        }

        ICachingItem<String> item =
                this.cachingManager.getCaching(this.buildKey(accessToken));

        if (item == null) {

            if (this.logger.isDebugEnabled()) {

                this.logger.debug("get, " + this.buildKey("***")
                        + " is null!");
            }

            // A missing entry covers a token that was never issued, has expired, or was
            // unregistered.
            return false;
        }

        // Each successful check restarts the full TTL and writes the item back: a token checked 1
        // hour 50 minutes after registration lives another 2 hours from that moment.
        item.setExpired(this.accessTokenTTL);
        this.cachingManager.putCaching(item);
        return true;
    }

    /**
     * 在缓存中注销access_token
     * 
     * @param accessToken 当前的access_token。
     */
    public void unregister(String accessToken) {

        this.cachingManager.remove(this.buildKey(accessToken));
    }

    /**
     * 生成缓存KEY。
     * 
     * @param accessToken 当前的access_token。
     * 
     * @return                         缓存KEY
     */
    private String buildKey(String accessToken) {

        // All token entries share this prefix; token "abc" maps to key "access_token.abc".
        return "access_token." + accessToken;
    }

}
