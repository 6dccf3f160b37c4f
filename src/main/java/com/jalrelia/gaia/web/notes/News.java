/*
 * A plain holder for one news item: company scope, title, content and date.
 */
package com.jalrelia.gaia.web.notes;

import java.util.Date;

/**
 * 频道中的一条新闻
 */
public class News {

	/** 所属公司，0表示不限公司 */
	private int companyId;

	/** 标题 */
	private String title;

	/** 内容 */
	private String content;

	/** 日期 */
	private Date date;

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns the stored Date reference itself, so changes made through it alter this item.
	 */
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
