/*
 * Runs one data export in the background. A Builder collects the view code, query inputs, export
 * provider, output filename, job record and message receivers, and build() wraps it in a job whose
 * doJob() does the work. doJob() queries the view's rows, looks up the view's object entity, hands
 * both to the export provider, writes the resulting bytes into the temporary upload folder, then
 * marks the job record finished and sends an in-site message; a failure instead marks the record
 * as an error and messages the receivers. If the provider also reports progress, this job
 * registers itself as listener for the length of the export and saves the progress into the same
 * job record. The finally block sets the done flag, closes the result stream and, when enabled,
 * raises a server event carrying the job record.
 */
package com.jalrelia.gaia.web.jobs;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysExportJobsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.services.IWhereProvider;
import com.jalrelia.gaia.biz.services.SysExportJobsService;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.web.codeset.DBQueryCodeSetProvider;
import com.jalrelia.gaia.web.event.IServerEvent;
import com.jalrelia.gaia.web.event.IServerEventHandler;
import com.jalrelia.gaia.web.export.IExportProgress;
import com.jalrelia.gaia.web.export.IExportProvider;
import com.jalrelia.gaia.web.message.MessageCenter;
import com.jalrelia.gaia.web.servlet.ExportResult;
import com.jalrelia.gaia.web.spring.SpringApplicationContextProvider;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.jobs.IJob;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 异步（正常）数据导出任务
 * 
 */
public class AsyncExportJob implements IJob, IExportProgress.IProgressListener {
	/**
	 * Fetched once per job instance, at construction time, from the static Spring context
	 * provider.
	 */
	private final Setting setting = SpringApplicationContextProvider.getSetting();
	private final DictionaryManager dictionaryManager = SpringApplicationContextProvider.getDictionaryManager();
	/**
	 * Set in doJob()'s finally block, so isDone() reports true after either success or failure.
	 */
	private boolean jobDone = false;
	private final Logger logger = Logger.getLogger(AsyncExportJob.class);
	/**
	 * The job reads its inputs straight from the builder it was made from, so changes made to the
	 * builder after build() still reach the job.
	 */
	private final Builder builder;

	// ---------------------------------------------------------------------------------------------------
	/**
	 * 异步数据导出任务的构建器
	 * 
	 */
	public static class Builder {
		// ---------------------------------------------------------------------------------------------------
		// fields
		private String viewCode;
		private Map<String, Object> requestParams;
		private IWhereProvider whereProvider;
		private RowBoundsEx rowBounds;
		private IExportProvider exportProvider;
		private String filename;
		private String jobId;
		/**
		 * Job record that doJob() and updateProcess() change in place and save; both the success
		 * and the error path dereference it, so it must be set.
		 */
		private SysExportJobsEntity jobEnt;
		/**
		 * Receiver ids passed to the message center on both the success and the failure path.
		 */
		private int[] receivers;

		// ---------------------------------------------------------------------------------------------------
		// setters

		public Builder setViewCode(String viewCode) {
			this.viewCode = viewCode;
			return this;
		}

		public Builder setRequestParams(Map<String, Object> requestParams) {
			this.requestParams = requestParams;
			return this;
		}

		public Builder setWhereProvider(IWhereProvider whereProvider) {
			this.whereProvider = whereProvider;
			return this;
		}

		public Builder setRowBounds(RowBoundsEx rowBounds) {
			this.rowBounds = rowBounds;
			return this;
		}

		public Builder setExportProvider(IExportProvider exportProvider) {
			this.exportProvider = exportProvider;
			return this;
		}

		public Builder setFilename(String filename) {
			this.filename = filename;
			return this;
		}

		public Builder setJobId(String jobId) {
			this.jobId = jobId;
			return this;
		}

		public Builder setJobEntity(SysExportJobsEntity jobEnt) {
			this.jobEnt = jobEnt;
			return this;
		}

		public Builder setReceivers(int[] receivers) {
			this.receivers = receivers;
			return this;
		}

		// ---------------------------------------------------------------------------------------------------
		// build
		public IJob build() {
			// Each build() call wraps the same builder, so jobs built from one builder share its
			// fields and its job record.
			return new AsyncExportJob(this);
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// constructors
	private AsyncExportJob(Builder builder) {
		this.builder = builder;
	}

	// ---------------------------------------------------------------------------------------------------
	@Override
	public void doJob() throws Exception {
		ExportResult er = null;
		// 获得视图数据并导出
		try {
			// Rows come from the system view named by viewCode, filtered through the where
			// provider and paged by rowBounds.
			SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
			DBQueryCodeSetProvider provider = new DBQueryCodeSetProvider();
			List<?> rows = sos.querySystemViewByCodeName(builder.viewCode, builder.requestParams, provider, builder.whereProvider, null, builder.rowBounds, dictionaryManager);

			// 执行导出操作
			Map<String, String> sysObjectQuery = new HashMap<>();
			sysObjectQuery.put("objectCode", builder.viewCode);
			// The view's object entity is looked up by its code so the exporter receives it with
			// the rows and the success message can quote its object name.
			SysObjectsEntity soe = (SysObjectsEntity) sos.getEntityByRequest(sysObjectQuery);
			// 注册事件
			IExportProgress progress = null;
			// Only providers that also implement IExportProgress report progress; the listener is
			// cleared once doExport returns normally.
			if (builder.exportProvider instanceof IExportProgress) {
				progress = (IExportProgress) builder.exportProvider;
				progress.setListener(this);
			}

			er = builder.exportProvider.doExport(soe, rows);
			if (progress != null) progress.setListener(null);
			// A failed result is turned into an exception so the catch block records the error
			// state and sends the failure message with the result's message text.
			if (!er.isSuccess()) {
				throw new Exception("导出失败：" + er.getMessage());
			}

			// 导出成功，写入文件
			String fullName = setting.getTempUploadPath() + File.separator + builder.filename;
			// writeByteArrayToFile creates missing parent folders and overwrites an existing file
			// of that name.
			FileUtils.writeByteArrayToFile(new File(fullName), er.getStream().toByteArray());

			// 导出成功并写入导出结果文件之后，发送站内信通知
			MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE, 0, builder.receivers, "数据导出成功", soe.getObjectName() + "的数据已经成功导出，点击下载。", MessageCenter.MessagePriority.High,
					"gxmis://downloadFile?fileName=" + builder.filename, "导出", builder.jobId, null);

			// 记录导出任务
			builder.jobEnt.setState(SysExportJobsEntity.State.OK.getValue());
			builder.jobEnt.setRemark("导出完成");
			builder.jobEnt.setEndTime(new Date());
			builder.jobEnt.setProgress(1f);
			builder.jobEnt.setDirty(GAIAEntity.DIRTY_MODIFIED);
			SysExportJobsService.getInstance().updateEntity(builder.jobEnt);
		} catch (Exception ex) {
			// Failures from the query, the export, the file write, the success message or the
			// success-state save all land here; if the save below throws, the failure message is
			// not sent and the exception leaves doJob() after the finally block.
			logger.error("执行数据导出任务失败：" + ex.getMessage(), ex);

			// 记录导出任务
			builder.jobEnt.setState(SysExportJobsEntity.State.Error.getValue());
			builder.jobEnt.setRemark(ex.getMessage());
			builder.jobEnt.setEndTime(new Date());
			builder.jobEnt.setDirty(GAIAEntity.DIRTY_MODIFIED);
			SysExportJobsService.getInstance().updateEntity(builder.jobEnt);

			// 发送站内信通知
			MessageCenter.getInstance().sendMessage(MessageCenter.MESSAGE, 0, builder.receivers, "导出失败", ex.getMessage(), MessageCenter.MessagePriority.High, null, "导出失败", builder.jobId, null);
		} finally {
			// stream.close
			jobDone = true;
			// Runs on both paths: the job is marked done, and the export stream is closed only if
			// a result was produced.
			if (er != null)
				er.closeStream();
			// 获取事件通知接口
			try {
				// Event failures are only logged, so they never turn a finished export into a
				// failed one.
				if (setting.isServerEventEnabled()) {
					IServerEventHandler handler = SpringApplicationContextProvider.getApplicationContext().getBean(IServerEventHandler.class);
					handler.doHandler(IServerEvent.EVENT_EXPORT_HAS_RESULT, builder.jobEnt);
				}
			} catch (Exception ex) {
				logger.error("获取事件通知接口失败：" + ex.getMessage() + "，导出结果通知将失效。", ex);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------
	// overrides:
	@Override
	public boolean isDone() {
		return jobDone;
	}

	// ---------------------------------------------------------------------------------------------------
	// implimentation for IProgressListener
	@Override
	public void updateProcess(long step, long total) {
		// A zero total is ignored, since the fraction would be undefined.
		if (total == 0)
			return;
		float precentage = (float) (((double) step) / ((double) total));
		// Only steps divisible by 100 are saved; for example step 300 of 1000 saves remark
		// 300/1000 and progress 0.3, step 301 saves nothing, and step 0 also saves.
		if (step % 100 == 0)
			try {
				// 记录导出任务表
				builder.jobEnt.setRemark(String.format("%d/%d", step, total));
				builder.jobEnt.setState(SysExportJobsEntity.State.Running.getValue());
				builder.jobEnt.setProgress(precentage);
				builder.jobEnt.setDirty(GAIAEntity.DIRTY_MODIFIED);
				SysExportJobsService.getInstance().updateEntity(builder.jobEnt);
			} catch (Exception ex) {
				// Save errors are logged and swallowed, so a progress write never aborts the
				// export.
				logger.error("更新导出任务进度失败：" + ex.getMessage(), ex);
			}
	}

}
