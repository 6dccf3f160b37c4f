/*
 * Serves dictionaries by name from a caching manager, building them through a code set manager
 * factory on a miss or a forced reload. getDictionary checks the cache first. Otherwise,
 * buildDictionary fetches the entries and reads the caching options from the request parameters,
 * and registerDictionary stores the result only if it is cachable. The caching manager must be set
 * before any call that touches the cache, and the factory must be set before any build.
 */
package com.jalrelia.gaia.dal.codeset;

import com.jalrelia.gaia.dal.caching.ICachingItem;
import com.jalrelia.gaia.dal.caching.ICachingManager;
import com.jalrelia.gaia.dal.entities.ICodeData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DictionaryManager {
    
    private static Logger logger = Logger.getLogger(DictionaryManager.class);

    private ICodeSetManagerFactory factory;
    
    private ICachingManager cachingManager;
    
    public void initialize() throws DictionaryException {
        
    }
    
    public void registerDictionary(Dictionary dictionary) {
        // Non-cachable dictionaries are never stored, so each request made with createIsNotExist
        // rebuilds them.
        if (dictionary.isCachable()) {
            ICachingItem cachingItem = cachingManager.getCaching(dictionary.getName());
            // An existing cache item keeps its own expiry; only a newly built item takes the
            // dictionary's caching time.
            if (null == cachingItem) {
                cachingItem = cachingManager.buildCaching(dictionary.getName());
                cachingItem.setExpired(dictionary.getCachingTime());
            }
            cachingItem.setData(dictionary);
            
            logger.debug(String.format("缓存字典：%s", dictionary.getName()));
            cachingManager.putCaching(cachingItem);
        }
        else
            logger.debug(String.format("字典：'%s'已被设置为不缓存", dictionary.getName()));
    }

    public void unregisterDictionary(String dictionaryName) {
        cachingManager.remove(dictionaryName);
    }
    

    public Dictionary getDictionary(String dictionaryName, boolean createIsNotExist) throws Exception {
        return getDictionary(dictionaryName, createIsNotExist, null);
    }
    
    @SuppressWarnings("unchecked")
    public Dictionary getDictionary(String dictionaryName, boolean createIsNotExist, Map parameters) throws Exception {
        Dictionary dictionary = null;
        // A reload is forced only when the parameters hold a "reload" value whose string form
        // equals "true" ignoring case, such as Boolean.TRUE or "TRUE".
        boolean forceReloadDictionary = parameters != null && parameters.containsKey("reload") &&
                "true".equalsIgnoreCase(parameters.get("reload").toString());
        ICachingItem<Dictionary> cachingItem = cachingManager.getCaching(dictionaryName);
        // A forced reload bypasses the cache even when an item exists, and the rebuilt dictionary
        // replaces that item's data if it is cachable.
        if (null != cachingItem && !forceReloadDictionary) {
            logger.debug(String.format("返回缓存的字典：%s，ttl:%d", dictionaryName, cachingItem.timeToLive()));
            return cachingItem.getData();
        }
        else if (createIsNotExist || forceReloadDictionary) {
            if (logger.isDebugEnabled())
                logger.debug(String.format("字典：%s，不存在创建之", dictionaryName));
            dictionary = buildDictionary(dictionaryName, parameters);
            registerDictionary(dictionary);
        }
        
        return dictionary;
    }
    
    @SuppressWarnings("unchecked")
    private Dictionary buildDictionary(String dictionaryName, Map queryArgs) throws Exception {
        // Copies the query arguments so that the provider and the option reads below use a map
        // separate from the caller's.
        Map parameters = new HashMap();
        if (queryArgs != null)
            parameters.putAll(queryArgs);
        // A fresh code set manager is obtained from the factory on every build.
        List<ICodeData> list = factory.buildCodeSetManager().getCodeSetByName(dictionaryName, parameters);        
        
        /**
         * define cache option to decide whether to cache this dictionary or not and cache life time
         */
        boolean cachable = false;
        // The defaults are not cached and a caching time of 20.
        int cachingTime = 20;
        if (parameters.containsKey("cachable"))
            cachable = (Boolean)parameters.get("cachable");
        if (parameters.containsKey("cachingTime")) {
            // A cachingTime that is not an Integer is logged, and the default of 20 is kept.
            try {
                cachingTime = (Integer)parameters.get("cachingTime");
            }
            catch (Exception ex) {
                logger.error("get cachingTime parameter failed", ex);
            }
        }
        
        // A null list from the provider becomes a DictionaryException, while an empty list still
        // builds an empty dictionary.
        if (list == null)
            throw new DictionaryException(String.format("Build dictionary '%s' was failed!", dictionaryName));
        
        if (logger.isDebugEnabled()) {
            if (cachable)
                logger.debug(String.format("字典'(%s)'将被缓存(%s)秒", dictionaryName, cachingTime));
            else
                logger.debug(String.format("不缓存字典'(%s)'", dictionaryName));
        }
        
        return new Dictionary(dictionaryName, list, cachable, cachingTime);
    }

    public ICodeSetManagerFactory getFactory() {
        return factory;
    }

    public void setFactory(ICodeSetManagerFactory factory) {
        this.factory = factory;
    }

    public void clear() {
        if (logger.isDebugEnabled())
            logger.debug("clear dictiontionManager's cache, implement: " + cachingManager);
        cachingManager.clear();
    }

    public ICachingManager getCachingManager() {
        return cachingManager;
    }

    public void setCachingManager(ICachingManager cachingManager) {
        this.cachingManager = cachingManager;
    }
    
    public long getCount() {
    	return cachingManager.getCount();
    }
}
