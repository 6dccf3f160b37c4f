/*
 * Keeps an in-memory cache of system-object definitions read from the .json files of one
 * directory, keyed by the object code inside each file, and serves it through IStorage. The
 * constructor starts a daemon thread running SOSFolderWatchRunner, which blocks on a WatchService
 * and calls reloadObjects on any directory change, and then performs the first load. reloadObjects
 * is synchronized and is the only code touching the timestamp map, so watcher reloads and save or
 * remove reloads never interleave. Readers use the concurrent cache without locking. Saves write a
 * .json file and removals rename it to .deleted, each followed by a reload and a line in
 * change.log.
 */
package com.jalrelia.gaia.web.storages;

import com.google.common.collect.Maps;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.dal.storages.IStorage;
import com.jalrelia.gaia.web.util.JSONUtil;
import com.jalrelia.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class SysObjectsFileStorage implements IStorage<SysObjectsEntity> {
	/**
	 * Non-static so that run can call the enclosing storage's reloadObjects.
	 */
	public class SOSFolderWatchRunner implements Runnable {
		private final Logger logger = Logger.getLogger(SOSFolderWatchRunner.class);

		private final Path folderLocation;
		private final WatchService watcher;
		private final Map<WatchKey, Path> watchList = Maps
			.newHashMap();

		public SOSFolderWatchRunner(File folderLocation) throws IOException {
			this.folderLocation = folderLocation.toPath();
			watcher = FileSystems.getDefault().newWatchService();
			WatchKey watchKey = this.folderLocation.register(watcher,
					StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE,
					StandardWatchEventKinds.ENTRY_MODIFY);
			watchList.put(watchKey, this.folderLocation);
		}

		@SuppressWarnings("unchecked")
		private <T> WatchEvent<T> cast(WatchEvent<?> event) {
			return (WatchEvent<T>) event;
		}

		@Override
		public void run() {			
			try {
				logger.debug("启动目录监视线程");
				keepWatch();
			} catch (Exception ex) {
				logger.error("目录监视器异常退出",ex);
			} finally {
				logger.info("目录监视器退出");
			}
		}

		private void keepWatch() throws Exception {
			while (true) {
				WatchKey key;
				try {
					key = watcher.take();
				} catch (InterruptedException ex) {
					logger.error("监视线程异常",ex);
					return;
				}

				Path dir = watchList.get(key);
				if (dir == null) {
					logger.warn("WatchKey not recognized!!");
					continue;
				}

				for (WatchEvent<?> event : key.pollEvents()) {
					@SuppressWarnings("rawtypes")
					WatchEvent.Kind kind = event.kind();

					// OVERFLOW carries no file name, so it is skipped.
					if (kind == StandardWatchEventKinds.OVERFLOW) {
						continue;
					}

					if(logger.isDebugEnabled()){
						WatchEvent<Path> ev = cast(event);
						Path name = ev.context();
						Path child = dir.resolve(name);
						logger.debug(String.format("系统对象文件发生变化：%s: %s\n",event.kind().name(),child));
					}

					// one reload covers all pending events of this key
					logger.debug("系统对象存放目录发生变化，发送通知");				
					// Any directory change lands here, including change.log appends and .deleted
					// renames. The reload is cheap because unchanged .json files are skipped by
					// timestamp.
					reloadObjects();
					break;
				}

				// reset must be called before this key can be signalled again. It returns false
				// once the directory can no longer be watched.
				boolean valid = key.reset();
				if (!valid) {
					throw new Exception("重置监测状态失败，监测线程将终止");
				}
			}
		}
	}
	
	private final static Logger logger = Logger.getLogger(SysObjectsFileStorage.class);

	private final File fileLocation;
	/**
	 * Concurrent so that listObjects and getObject can read while a reload writes.
	 */
	private Map<String, SysObjectsEntity> loadedSysObjects = Maps.newConcurrentMap();

	/**
	 * Last-modified time for each file base name, as of that file's last successful parse.
	 */
	private final Map<String, Long> fileLastModifiedis = Maps.newHashMap();

	public SysObjectsFileStorage(File fileLocation) {
		this.fileLocation=fileLocation;
		try {
			// If creating the watcher throws IOException, the initial load below is skipped too,
			// so the cache stays empty until a save or remove triggers a reload.
			Thread dirWatchThread=new Thread(new SOSFolderWatchRunner(fileLocation));
			dirWatchThread.setDaemon(true);
			dirWatchThread.start();
			reloadObjects();
		} catch ( IOException ex) {
			logger.error("启动系统对象目录监视线程失败",ex);
		}
	}

	@Override
	public String getUniqueName() {
		return "SysObjectsEntity";
	}

	@Override
	public List<SysObjectsEntity> listObjects(Object queryParams) throws Exception {
		List<SysObjectsEntity> objects = new ArrayList<>();
		// Returns a new list, so later reloads do not change it, though it holds the same entity
		// objects as the cache.
		objects.addAll(loadedSysObjects.values());
		return objects;
	}

	@Override
	public SysObjectsEntity getObject(Object queryParams) throws Exception {
		String objectCode=null;
		// A Map is used only if it has an objectCode key; otherwise the argument's own text is the
		// code. A null argument or a null objectCode value therefore throws NullPointerException.
		if(queryParams instanceof Map && ((Map)queryParams).containsKey("objectCode")){
			objectCode=((Map)queryParams).get("objectCode").toString();
		}else{
			objectCode = queryParams.toString();
		}
		return loadObjectByCode(objectCode);
	}

	synchronized void reloadObjects() {
		File[] files = fileLocation.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".json");
			}
		});

		// A null listing, as for a missing or unreadable directory, leaves both maps untouched.
		if(null!=files) {
			SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Set<String> fileNames = new HashSet<String>();
			for (File file:files){
				logger.debug("load file from:" + file);
				if (!file.isFile()) continue;
				try {
					String sysObjectName = FilenameUtils.removeExtension(file.getName());
					// The name is recorded before parsing, so a file that fails to parse is not
					// treated as deleted and keeps any entity loaded earlier.
					fileNames.add(sysObjectName);

					Long lastModified;
					if (!fileLastModifiedis.containsKey(sysObjectName)) {
						// No stored timestamp equals -1, so a file that has not been recorded yet
						// is loaded.
						lastModified = -1L;
					} else {
						lastModified = fileLastModifiedis.get(sysObjectName);
					}

					// For example, a recorded 1500 and a current 1500 skip the file; any other
					// value reloads it.
					if (file.lastModified() == lastModified) {
						logger.debug("ignore unchange file");
						continue;
					}

					SysObjectsEntity soe = loadSysObjectsFromFile(file);
					loadedSysObjects.put(soe.getObjectCode(), soe);

					// Recorded only after a successful parse, so a failing file is retried on
					// every reload.
					fileLastModifiedis.put(sysObjectName, file.lastModified());
					soe.setLastModified(sdfLong.format(new Date(file.lastModified())));
					logger.debug(soe.getObjectCode() + " loaded");
				} catch (Exception ex){
					logger.error(String.format("加载文件:%s失败",file.getName()),ex);
				}
			}
			// 定义文件已删除的系统对象（按代码保存为文件名）不再提供
			for (String sysObjectName : new ArrayList<String>(fileLastModifiedis.keySet())) {
				if (!fileNames.contains(sysObjectName)) {
					fileLastModifiedis.remove(sysObjectName);
					// Matches a cache key only when the file base name equals the object code, as
					// saveObject names its files.
					loadedSysObjects.remove(sysObjectName);
				}
			}
		}
	}

	private SysObjectsEntity loadObjectByCode(String objectCode) throws Exception {
		// An unknown code throws instead of returning null.
		if(!loadedSysObjects.containsKey(objectCode)){
			throw new Exception("系统对象不存在："+objectCode);
		}
		return loadedSysObjects.get(objectCode);
	}

	private SysObjectsEntity loadSysObjectsFromFile(File file) throws FileNotFoundException, IOException, 
		UnsupportedEncodingException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			int size = fis.available();
			byte b[] = new byte[size];
			fis.read(b);

			String jsonStr = new String(b, "UTF-8");
			SysObjectsEntity soe=(SysObjectsEntity)JSONUtil.fromJSON(jsonStr, SysObjectsEntity.class);
			soe.sortProperties();
			return soe;
		} finally {
			if(null!=fis) fis.close();
		}
	}

	@Override
	public void saveObject(SysObjectsEntity soe) throws Exception {
		String fileName = String.format("%s/%s.json", fileLocation.getPath(), soe.getObjectCode());
		logger.debug("save to:" + fileName);

		FileOutputStream fos = null;
		try{
			// The change.log line is written before the data file, so it is recorded even if the
			// write then fails.
			FileUtil.appendText(fileLocation.getPath()+File.separator+"change.log", fileName+"\n", "UTF-8");
			fos=new FileOutputStream(fileName);
			soe.mergeChanges();
			soe.sortProperties();
			String jsonStr = JSONUtil.toJSON(soe,true);
			fos.write(jsonStr.getBytes("UTF-8"));
			// Reloads at once, so the cache reflects the save without waiting for the watcher
			// thread.
			reloadObjects();
		}finally{
			if(null!=fos) fos.close();
		}
	}

	@Override
	public void removeObject(SysObjectsEntity soe) {
		String fileName = String.format("%s/%s.json", fileLocation.getPath(), soe.getObjectCode());
		String deletedFileName=String.format("%s/%s.deleted", fileLocation.getPath(), soe.getObjectCode());

		File file=new File(fileName);
		if(logger.isDebugEnabled()) {
			logger.debug("准备删除系统对象文件定义：" + fileName);
			logger.debug("删除文件将被另存为：" + deletedFileName);
		}
		// Renaming keeps the content but takes the file out of the .json filter, so the reload
		// below drops the object.
		boolean deleted = file.renameTo(new File(deletedFileName));
		if (deleted) {
			try {
				FileUtil.appendText(fileLocation.getPath()+File.separator+"change.log", "#delete SysObject file:" + fileName + "\n", "UTF-8");
			} catch (Exception ex) {
				// A logging failure is only logged, so the removal still completes.
				logger.error("record SysObject remove log failed!");
			}

			logger.debug(fileName + "，已被成功删除为：" + deletedFileName);
		} else {
			logger.debug(fileName + ", 删除失败。");
		}

		reloadObjects();
	}

}
