/*
 * Serves REST requests for system objects through SysObjectsService, each handler building a new
 * service over "SysObjectsBroker" and catching every exception into a Result's success flag and
 * message. GET returns a sequence value or one entity, optionally passed through
 * SysObjectsConverter for the session user. LIST returns all entities or property copies of them,
 * and EXPORT sends one entity as a JSON attachment. Extra verbs inspect databases, copy an entity,
 * and switch the storage backend. The switch rewrites the "sos.storage.name" setting, can dump
 * every entity to JSON files, and then swaps the storage that StorageManager holds under the
 * broker's storage name.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.brokers.SysObjectsBroker;
import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.helper.SysObjectsHelper;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.biz.vo.SysObjectsVO;
import com.jalrelia.gaia.dal.services.SqlSessionPool;
import com.jalrelia.gaia.dal.storages.IStorage;
import com.jalrelia.gaia.dal.storages.StorageManager;
import com.jalrelia.gaia.web.codeset.DBQueryCodeSetProvider;
import com.jalrelia.gaia.web.sos.SysObjectsConverter;
import com.jalrelia.gaia.web.storages.SysObjectsFileStorage;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.TransactionIsolationLevel;
import org.apache.log4j.Logger;
import org.springframework.beans.BeanUtils;

public class SysObjectsServlet extends RESTServlet {

	private static Logger logger = Logger.getLogger(SysObjectsServlet.class);
	
	
	@Override
	protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
		// Only target "generateId" yields a sequence value from the "seqName" parameter; any other
		// target, including none, reads a single system object.
		if ("generateId".equals(request.getParameter("target"))){
			return doGenerateIDJob(request.getParameter("seqName"));
		}
		return getSystemObject(request);
	}

	
	/**
	 * Fails fast on a null or empty name; on any failure the error is only logged, so the result
	 * carries no message.
	 */
	private Result doGenerateIDJob(String seqName){
		Result result = new Result();
		try{
			if(StringUtil.isNullOrEmpty(seqName)){
				throw new Exception("缺少必要参数");
			}
			// With a mysql driver the sequence is read under READ_COMMITTED isolation, otherwise
			// through the overload without an isolation level; the value is returned as a string
			// under "id".
			result.addParams("id", String.valueOf("mysql".equals(getSetting().getGaiaDriver()) ?
					SysObjectsHelper.getSequenceValue(seqName, TransactionIsolationLevel.READ_COMMITTED) : SysObjectsHelper.getSequenceValue(seqName)));
			result.setSuccess(true);
		}catch(Exception ex){
			result.setSuccess(false);
			logger.error(ex);
		}
		return result;
	}
	
	private Result getSystemObject(HttpServletRequest request){
		Result result = new Result();
		try{
			SysObjectsService service = new SysObjectsService("SysObjectsBroker");
			// The entity is looked up from all request parameters turned into a map.
			SysObjectsEntity soe = (SysObjectsEntity) service.getEntityByRequest(RequestUtil.requestParameterToMap(request));
			// Any non-empty "dontConvert" value, for example "1" or even "false", returns the raw
			// entity as JSON; otherwise it is converted for the session user first.
			if(!StringUtil.isNullOrEmpty(request.getParameter("dontConvert"))){
				result.addParams("entity", toJSON(soe));
			} else {
				SysObjectsConverter converter = new SysObjectsConverter(SessionHelper.getCurrentUser(request));
				result.addParams("entity", toJSON(converter.convert(soe)));
			}
			result.setSuccess(true);			
		}catch(Exception ex){
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
			logger.error("获取系统对象失败", ex);
		}
		return result;
	}	

	
	@Override
	protected Result doUnkwonRESTRequest(String verbName, HttpServletRequest request, HttpServletResponse response) {
		// Extra verbs are matched by name in any case; unmatched verbs fall through to the parent
		// handler.
		if ("test".equalsIgnoreCase(verbName)){
    		Result result = new Result();
    		try{
    			SysObjectsService service = new SysObjectsService("SysObjectsBroker");
    			DBQueryCodeSetProvider provider = new DBQueryCodeSetProvider();
    			// "test" runs the system view named by "viewCode", passing every request parameter
    			// and a DB-query code-set provider, and returns the rows as JSON.
    			result.addParams("list", toJSON(service.querySystemViewByCodeName(request.getParameter("viewCode"),
    							RequestUtil.requestParameterToMap(request), 
    							provider)));
    			result.setSuccess(true);
    		}catch(Exception e){
    			result.setSuccess(false);
    			result.setMessage(e.getMessage());
    		}
    		return result;			
		} else if ("listProviders".equalsIgnoreCase(verbName)){
			Result result = new Result();
			// Lists the names registered in the shared SqlSessionPool; nothing here is caught, so
			// success is set unconditionally.
			result.addParams("list", toJSON(SqlSessionPool.getInstance().getRegistryNames()));
			result.setSuccess(true);
			return result;
		} else if ("listDatabases".equalsIgnoreCase(verbName)){
			Result result = new Result();
			try{
				SysObjectsService service = new SysObjectsService("SysObjectsBroker");
				result.addParams("list", toJSON(service.listDatabases()));
				result.setSuccess(true);
			}catch(Exception ex){
				result.setMessage(ex.getMessage());
				result.setSuccess(false);
			}
			return result;
		} else if ("listObjects".equalsIgnoreCase(verbName)){
			Result result = new Result();
			try{
				SysObjectsService service = new SysObjectsService("SysObjectsBroker");
				// "dbName" selects the database whose objects are listed; "listObjectColumns"
				// below also needs "objectName".
				result.addParams("list", toJSON(service.listDBObjects(request.getParameter("dbName"))));
				result.setSuccess(true);
			}catch(Exception ex){
				result.setMessage(ex.getMessage());
				result.setSuccess(false);
			}
			return result;
		} else if ("listObjectColumns".equalsIgnoreCase(verbName)){
			Result result = new Result();
			try{
				SysObjectsService service = new SysObjectsService("SysObjectsBroker");
				result.addParams("list", toJSON(service.listDBObjectColumnsByName(request.getParameter("dbName"),
						request.getParameter("objectName"))));
				result.setSuccess(true);
			}catch(Exception ex){
				result.setMessage(ex.getMessage());
				result.setSuccess(false);
			}
			return result;
		} else if ("copy".equalsIgnoreCase(verbName)){
			// 复制系统模块
			Result result = new Result();
			try{
				SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
				SysObjectsEntity soe = (SysObjectsEntity) sos.getEntity(request.getParameter("id"));
				// The code and name get a "_copy" suffix and the DIRTY_NEW mark before copy() is
				// taken, so the copy is built from the changed entity; for example code "order"
				// becomes "order_copy".
				soe.setObjectCode(soe.getObjectCode() + "_copy");
				soe.setObjectName(soe.getObjectName() + "_copy");
				soe.setDirty(GAIAEntity.DIRTY_NEW);
				SysObjectsEntity copy = soe.copy();
				// The copy is saved and its id returned so the client can open the new object.
				sos.updateEntity(copy);
				result.addParams("id", copy.getId());
				result.setSuccess(true);
			}catch(Exception ex){
				result.setSuccess(false);
				result.setMessage(ex.getMessage());
			}
			return result;
		}else if ("changeStorage".equalsIgnoreCase(verbName)){
			return changeStoreage(request);
		}
		return super.doUnkwonRESTRequest(verbName, request, response);
	}
	
	// 改变存储后端
	private Result changeStoreage(HttpServletRequest request){
		Result result = new Result();
		try{
			// The backend in force before this request is read first, defaulting to "DB", so a
			// DB-to-FILE move can be detected after the setting is rewritten.
			String currentStorage = this.getSetting().getProperty("sos.storage.name", "DB");
			String storageName = request.getParameter("storageName");
			if(StringUtil.isNullOrEmpty(storageName)){
				throw new InvalidParameterException("缺少必要的参数：storageName");
			}
			// Only "DB" or "FILE", in any case, rewrite the setting; any other value leaves it
			// unchanged, and the running storage is still re-registered below.
			if("DB".equalsIgnoreCase(storageName)){
				this.getSetting().putProperty("sos.storage.name", "DB");
			} else if ("FILE".equalsIgnoreCase(storageName)){
				this.getSetting().putProperty("sos.storage.name", "FILE");
			}
			// Boolean.valueOf is true only for "true" in any case, so "yes" or "1" skips the
			// export.
			boolean syncStorage = StringUtil.isNullOrEmpty(request.getParameter("syncStorage"))?
											false : Boolean.valueOf(request.getParameter("syncStorage"));
			String changedStorage = this.getSetting().getProperty("sos.storage.name", "DB");
			// Export runs only when syncing from DB to FILE; for example current "DB", storageName
			// "file" and syncStorage "true" write each entity to location/objectCode.json, while
			// FILE to DB writes nothing.
			if(syncStorage && "DB".equalsIgnoreCase(currentStorage)
							&& "FILE".equalsIgnoreCase(changedStorage)){
				// 此时是从DB迁移到FILE
				String storagePath = this.getSetting().getProperty("sos.storage.location", "N/A");
				// Without a "sos.storage.location" setting the path is the relative "N/A"; missing
				// directories are created.
				File fileStoragePath = new File(storagePath);
				if(!fileStoragePath.exists()){
					fileStoragePath.mkdirs();
				}
				SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
				List<SysObjectsEntity> listOfObjects = (List<SysObjectsEntity>) sos.getAllObjects(null);
				for(SysObjectsEntity soe : listOfObjects){
					String objectFileName = String.format("%s/%s.json", storagePath, soe.getObjectCode());
					logger.debug(String.format("将导出系统对象：%s至文件系统：%s", soe.getObjectName(), objectFileName));
					// One file per entity, overwriting any file of that name; the finally closes
					// the stream even when serialization or writing throws, and such an exception
					// ends the loop and fails the request.
					FileOutputStream fos = new FileOutputStream(objectFileName);
					try {
						String jsonStr = JSONUtil.toJSON(soe);
						fos.write(jsonStr.getBytes("UTF-8"));
					} finally {
						fos.close();
					}
				}
			}
			// 运行中的存储器随之切换
			IStorage storage = StorageManager.getInstance().getStorage(SysObjectsBroker.STORAGE_NAME);
			// The storage registered under the broker's storage name is removed; a file storage
			// replaces it only for FILE, so switching to DB leaves none registered under that
			// name.
			if(null != storage){
				StorageManager.getInstance().unregisterStorage(storage);
			}
			if("FILE".equalsIgnoreCase(changedStorage)){
				File storageLocation = new File(this.getSetting().getProperty("sos.storage.location", "N/A"));
				StorageManager.getInstance().registerStorage(new SysObjectsFileStorage(storageLocation));
			}
			result.setSuccess(true);		
		}catch(Exception ex){
			logger.error("乾坤大挪移失败", ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	
	@Override
	protected ExportResult doRESTExport(HttpServletRequest request, HttpServletResponse response){
		// Only target "SysObjectsEntity", in any case, is exported here; other targets go to the
		// parent.
		if("SysObjectsEntity".equalsIgnoreCase(request.getParameter("target"))){
			// 导出系统模块
			return doExportSysObjectsEntity(request);
		}
		return super.doRESTExport(request, response);
	}
	
	@Override
	protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
		// Target "listSysViews" returns view-object copies; any other target returns the entities
		// themselves.
		if ("listSysViews".equalsIgnoreCase(request.getParameter("target"))) {
			return listSysViews(request, response);
		} 
		return listSysObjects(request, response);
	}
	
	private Result listSysObjects(HttpServletRequest request, HttpServletResponse response){
		Result result = new Result();
		try{
			SysObjectsService service = new SysObjectsService("SysObjectsBroker");
			// The list is put as objects, not passed through toJSON as in the other handlers.
			result.addParams("list", service.getAllObjects(null));
			result.setSuccess(true);
		}catch(Exception ex){
			logger.error("查询系统对象失败：" + ex.getMessage(), ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	private Result listSysViews(HttpServletRequest request, HttpServletResponse response){
		Result result = new Result();
		try{
			SysObjectsService service = new SysObjectsService("SysObjectsBroker");
			List<SysObjectsVO> listOfVO = new ArrayList<SysObjectsVO>();
			for(SysObjectsEntity soe : (List<SysObjectsEntity>) service.getAllObjects(null)){
				SysObjectsVO vo = new SysObjectsVO();
				// Spring's copyProperties copies each property readable on the entity and writable
				// on the view object under the same name.
				BeanUtils.copyProperties(soe, vo);
				listOfVO.add(vo);
			}
			result.addParams("list", listOfVO);
			result.setSuccess(true);
		}catch(Exception ex){
			logger.error("查询系统对象失败：" + ex.getMessage(), ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
	
	private ExportResult doExportSysObjectsEntity(HttpServletRequest request){
		// Starts as a failure with a generic message, so any path that never reaches
		// setSuccess(true) reports failure.
		ExportResult result = new ExportResult(false, "未知错误");
		try{
			SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
			// Looks up by the whole parameter map; a null result is turned into an error.
			SysObjectsEntity soe = (SysObjectsEntity) sos.getEntity(RequestUtil.requestParameterToMap(request));
			if(null == soe){
				throw new Exception("系统对象不存在");
			}
			String jsonStr = JSONUtil.toJSON(soe);
			// The whole JSON is buffered in memory as UTF-8 bytes, and the attachment is named
			// after the object code, e.g. "order.json".
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(jsonStr.getBytes("UTF-8"));
			result.setStream(baos);
			result.addParams("attachment.name", String.format("%s.json", soe.getObjectCode()));
			result.setSuccess(true);
		}catch(Exception ex){
			logger.error(ex);
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}
}
