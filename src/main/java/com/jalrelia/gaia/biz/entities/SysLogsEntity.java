/*
 * Data holder for one system log entry: the acting user, a category, a description, four reserve
 * text fields and a time stamp.
 */
package com.jalrelia.gaia.biz.entities;

import java.util.Date;

/**
 *
 * 说明：
 * 	TSysLogs的实体对象（表sys_logs），系统日志
 */

public class SysLogsEntity extends GAIAEntity {

	/** 0为系统 */
	private int userId;

	private String category;

	/** 最长2000 */
	private String description;

	/** 最长20 */
	private String reserve1;

	/** 最长40 */
	private String reserve2;

	/** 最长60 */
	private String reserve3;

	/** 最长230 */
	private String reserve4;

	private Date stamp;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		// The string is stored as given; the length limits noted on the fields are not checked
		// anywhere in this class.
		this.description = description;
	}

	public String getReserve1() {
		return reserve1;
	}

	public void setReserve1(String reserve1) {
		this.reserve1 = reserve1;
	}

	public String getReserve2() {
		return reserve2;
	}

	public void setReserve2(String reserve2) {
		this.reserve2 = reserve2;
	}

	public String getReserve3() {
		return reserve3;
	}

	public void setReserve3(String reserve3) {
		this.reserve3 = reserve3;
	}

	public String getReserve4() {
		return reserve4;
	}

	public void setReserve4(String reserve4) {
		this.reserve4 = reserve4;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}
}
