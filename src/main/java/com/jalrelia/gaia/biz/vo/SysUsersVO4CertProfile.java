/*
 * A flat view that joins a user's account, name, staff id and contacts with the ids and names of
 * the organization and company they belong to. It has accessors only. Whatever fills it must
 * supply orgName and companyName itself, since nothing here looks them up.
 */
package com.jalrelia.gaia.biz.vo;

import java.io.Serializable;

/**
 *
 * 说明：
 * 	用户的证书资料视图（账号、员工与所属组织、公司）
 */

public class SysUsersVO4CertProfile implements Serializable {

	/**
	 * Id as text, matching SysUsersVO.id.
	 */
	private String id;

	private String account;

	private String name;

	private int staffId;

	private String phone;

	private String email;

	private int orgId;

	private String orgName;

	/**
	 * Held separately from orgId; it is an int, so it is 0 when unset.
	 */
	private int companyId;

	private String companyName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStaffId() {
		return staffId;
	}

	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
