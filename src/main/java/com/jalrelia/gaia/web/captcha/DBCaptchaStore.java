/*
 * Captcha store for the captcha library that keeps each captcha as a database row through the
 * SysCaptchaService singleton, keyed by the captcha key. storeCaptcha serializes the captcha to
 * JSON and saves its concrete class name beside it. getCaptcha uses that class name to rebuild the
 * object. Lifecycle, enumeration and size operations do nothing or return fixed values.
 */
package com.jalrelia.gaia.web.captcha;

import com.octo.captcha.Captcha;
import com.octo.captcha.service.CaptchaServiceException;
import com.octo.captcha.service.captchastore.CaptchaStore;
import com.jalrelia.gaia.biz.entities.SysCaptchaEntity;
import com.jalrelia.gaia.biz.services.SysCaptchaService;
import com.jalrelia.gaia.web.util.JSONUtil;

import java.util.Collection;
import java.util.Locale;

import org.apache.log4j.Logger;

/*
 * 常规验证码存储器, 将captcha以数据库形式保存
 */
public class DBCaptchaStore implements  CaptchaStore{
	private static final Logger logger = Logger.getLogger(DBCaptchaStore.class);
	@Override
	public void cleanAndShutdown() {
		//do nothing;
	}

	@Override
	public void empty() {
		//do nothing;
	}

	@Override
	public Captcha getCaptcha(String key) throws CaptchaServiceException {
        try{
        	SysCaptchaEntity ent =  SysCaptchaService.getInstance().getCaptchaByKey(key);
        	if ( null == ent){
        		// A missing key is raised as an error rather than returned as null, so the caller
        		// gets a CaptchaServiceException.
        		throw new Exception(String.format("%s doesn't exist", key));
        	}
        	// Deserializes with the class name saved by storeCaptcha; if that class cannot be
        	// loaded, Class.forName throws, and the failure surfaces as a CaptchaServiceException.
        	Captcha captcha = (Captcha) JSONUtil.fromJSON(ent.getCaptcha(), Class.forName(ent.getCaptchaClass())) ;
        	logger.debug(captcha);
        	return captcha;
        }  
		catch(Exception ex){
			logger.error("store captcha failed", ex);
    		throw new CaptchaServiceException(ex) ;
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Collection getKeys() {
		// Key enumeration is not supported: callers get null, not an empty collection.
		return null;
	}

	@Override
	public Locale getLocale(String key) throws CaptchaServiceException {
		// The locale is not stored, so every key reports the China locale whatever was passed to
		// storeCaptcha.
		return Locale.CHINA;
	}

	@Override
	public int getSize() {
		// Reports zero whatever the table holds.
		return 0;
	}

	@Override
	public boolean hasCaptcha(String key) {
		try{
        	return SysCaptchaService.getInstance().hasCaptcha(key) ;
		}
		catch(Exception ex){
			logger.error("has captcha failed", ex);	
        	// Lookup failures are logged and reported as absent.
        	return false ;
		}
	}

	@Override
	public void initAndStart() {
		//do nothing;
	}

	@Override
	public boolean removeCaptcha(String key) {
		try{
			SysCaptchaService.getInstance().removeCaptchaByKey(key);
			// True only means the service call did not throw; it does not confirm that a row
			// existed.
			return true ;
		}
		catch(Exception ex){
			logger.error("remove captcha failed", ex);	
        	return false ;
		}		
	}

	@Override
	public void storeCaptcha(String key, Captcha captcha)
			throws CaptchaServiceException {
		try{
        	// Reuses the row already stored under this key so the update applies to it; otherwise
        	// a new entity is created with only its key set.
        	SysCaptchaEntity ent =  SysCaptchaService.getInstance().getCaptchaByKey(key);
        	if ( null == ent){
        		ent = new SysCaptchaEntity() ;
        		ent.setKey(key);
        	}
        	ent.setCaptcha(JSONUtil.toJSON(captcha));
        	// The class name is stored so getCaptcha knows which type to rebuild from the JSON.
        	ent.setCaptchaClass(captcha.getClass().getName());
        	SysCaptchaService.getInstance().updateEntity(ent) ;
		}
		catch(Exception ex){
			logger.error("store captcha failed", ex);
    		throw new CaptchaServiceException(ex) ;
		}
	}

	@Override
	public void storeCaptcha(String key, Captcha captcha, Locale locale)
			throws CaptchaServiceException {
        // The locale argument is dropped; see getLocale.
        this.storeCaptcha(key, captcha) ;
	}

}
