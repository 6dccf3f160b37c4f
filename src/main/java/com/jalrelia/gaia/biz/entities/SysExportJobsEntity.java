/*
 * Data holder for an asynchronous export job: who asked for it, the output file, the export
 * condition and an optional mailbox, together with progress, timing and state. The state is stored
 * as a plain int, and the nested State enum maps names to those ints through getValue.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysExportJobs的实体对象（表sys_export_jobs），异步导出任务
 */

public class SysExportJobsEntity extends GAIAEntity {

	/**
	 * 任务状态
	 */
	public enum State {
		/**
		 * The values are Start 0, Running 1, OK 2 and Error 3; for example,
		 * setState(State.OK.getValue()) stores 2.
		 */
		Start(0), Running(1), OK(2), Error(3);

		private final int value;

		State(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** 任务标识（导出条件的摘要） */
	private String jobId;

	private int userId;

	private String fileName;

	/** 见State */
	private int state;

	private Date startTime;

	private Date endTime;

	/** 0~1 */
	private float progress;

	private String remark;

	private String exportCondition;

	private String mailBox;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getExportCondition() {
		return exportCondition;
	}

	public void setExportCondition(String exportCondition) {
		this.exportCondition = exportCondition;
	}

	public String getMailBox() {
		return mailBox;
	}

	public void setMailBox(String mailBox) {
		this.mailBox = mailBox;
	}
}
