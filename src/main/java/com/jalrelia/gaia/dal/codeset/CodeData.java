/*
 * Holds one code entry: a key, a display name, sort and seek strings, and an untyped map of raw
 * values that getData reads by name.
 */
package com.jalrelia.gaia.dal.codeset;

import com.jalrelia.gaia.dal.entities.ICodeData;

import java.io.Serializable;
import java.util.Map;

public class CodeData implements ICodeData, Serializable {
	private static final long serialVersionUID = -3858636845064654130L;

	private String key;
	
	private String name;
	private String sort;
	private String seek;
	
	private Map rawData;

	public Map getRawData() {
		return rawData;
	}

	public void setRawData(Map rawData) {
		this.rawData = rawData;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getSeek() {
		return seek;
	}

	public void setSeek(String seek) {
		this.seek = seek;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public boolean matchKey(String searchKey) {
		// A null searchKey gives false; otherwise the keys must be equal, so an entry whose key is
		// null never matches.
		return searchKey != null ? searchKey.equals(key) : false;
	}

	public Object getData(String key) {
		// Returns null when there is no map, when the name is absent, or when the name maps to
		// null.
		if (rawData != null && rawData.containsKey(key)) {
			return rawData.get(key);
		} else {
			return null;
		}
		
	}

}
