/*
 * Carries the account data meant to be handed out: identity, status, staff and organization ids,
 * contact details and the four spare fields. fromEntity builds one from a SysUsersEntity field by
 * field, so the password, app credentials, remark and stamp never reach it.
 */
package com.jalrelia.gaia.biz.vo;

import com.jalrelia.gaia.biz.entities.SysUsersEntity;

import java.io.Serializable;

/**
 *
 * 说明：
 * 	用户的视图对象，不含口令等敏感信息
 */

public class SysUsersVO implements Serializable {

	private String id;

	private String account;

	private String name;

	/**
	 * Same int codes as the SysUsersEntity.STATUS_ constants, copied directly.
	 */
	private int status;

	private int staffId;

	private int orgId;

	private String phone;

	private String email;

	private String ext1;

	private String ext2;

	private String ext3;

	private String ext4;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStaffId() {
		return staffId;
	}

	public void setStaffId(int staffId) {
		this.staffId = staffId;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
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

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	public String getExt4() {
		return ext4;
	}

	public void setExt4(String ext4) {
		this.ext4 = ext4;
	}

	public static SysUsersVO fromEntity(SysUsersEntity ent) {
		// A null entity gives a null view instead of an exception, so callers mapping a lookup
		// that found nothing must still check the result.
		if (null == ent) {
			return null;
		}
		SysUsersVO vo = new SysUsersVO();
		// Each field is copied one by one. A field present in both classes but not listed here
		// stays at its default in the view.
		vo.setId(ent.getId());
		vo.setAccount(ent.getAccount());
		vo.setName(ent.getName());
		vo.setStatus(ent.getStatus());
		vo.setStaffId(ent.getStaffId());
		vo.setOrgId(ent.getOrgId());
		vo.setPhone(ent.getPhone());
		vo.setEmail(ent.getEmail());
		vo.setExt1(ent.getExt1());
		vo.setExt2(ent.getExt2());
		vo.setExt3(ent.getExt3());
		vo.setExt4(ent.getExt4());
		return vo;
	}
}
