/*
 * Collects the settings for one system-view query through fluent setters, each returning this so
 * calls can chain. The parameter map is not stored here but delegated to a replaceable
 * IQueryParametersProvider, which defaults to DefaultQueryParameterProvider. Summary fields are
 * kept in a map keyed by alias name. The system object for viewName is looked up through
 * SysObjectsService and cached by getSysObjects, unless one is injected with setSysObjects.
 */
package com.jalrelia.gaia.biz.sos;

import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.biz.ibatis.RowBoundsEx;
import com.jalrelia.gaia.biz.services.IWhereProvider;
import com.jalrelia.gaia.biz.services.SysObjectsService;
import com.jalrelia.gaia.dal.codeset.DictionaryManager;
import com.jalrelia.gaia.dal.intl.ICodeSetProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemObjectServiceBuilder {
	private String viewName;

	private ICodeSetProvider provider;

	private IWhereProvider whereProvider;

	private String queryCategory;
	
	private RowBoundsEx rowBounds = null;

	private DictionaryManager dictionaryManager;

	private SysObjectsEntity sysObjects = null;

	private boolean needComplier = true;
	
	private boolean appendQueryCondition = true;
	
	
	/**
	 * The map is keyed by alias. ConcurrentHashMap rejects null keys, so appending a field whose
	 * alias is null throws NullPointerException.
	 */
	private Map<String,SummaryField> summaryFields = new ConcurrentHashMap<String, SummaryField>();
	
	private IQueryParametersProvider queryParametersProvider = new DefaultQueryParameterProvider();

	public String getViewName() {
		return viewName;
	}

	public SystemObjectServiceBuilder setViewName(String viewName) {
		this.viewName = viewName;
		return this;
	}

	/**
	 * Returns whatever the current provider holds, which is null with the default provider until
	 * setParameters has run.
	 */
	public Map<String, Object> getParameters() {
		return queryParametersProvider.getQueryParameters();
	}

	/**
	 * Call order matters: setting a new provider with setQueryParametersProvider afterwards loses
	 * the parameters passed here.
	 */
	public SystemObjectServiceBuilder setParameters(Map<String, Object> parameters) {
		this.queryParametersProvider.addParameters(parameters);
		return this;
	}

	public ICodeSetProvider getProvider() {
		return provider;
	}

	public SystemObjectServiceBuilder setProvider(ICodeSetProvider provider) {
		this.provider = provider;
		return this;
	}

	public IWhereProvider getWhereProvider() {
		return whereProvider;
	}

	public SystemObjectServiceBuilder setWhereProvider(IWhereProvider whereProvider) {
		this.whereProvider = whereProvider;
		return this;
	}

	public String getQueryCategory() {
		return queryCategory;
	}

	public SystemObjectServiceBuilder setQueryCategory(String queryCategory) {
		this.queryCategory = queryCategory;
		return this;
	}
	
	public RowBoundsEx getRowBounds() {
		return rowBounds;
	}

	public SystemObjectServiceBuilder setRowBounds(RowBoundsEx rowBounds) {
		this.rowBounds = rowBounds;
		return this;
	}

	public DictionaryManager getDictionaryManager() {
		return dictionaryManager;
	}

	public SystemObjectServiceBuilder setDictionaryManager(DictionaryManager dictionaryManager) {
		this.dictionaryManager = dictionaryManager;
		return this;
	}

	/**
	 * This lookup is uncached, so each call queries SysObjectsService again with objectCode set to
	 * the current viewName.
	 */
	public SysObjectsEntity getSysObjectByCode() throws Exception {
		SysObjectsService sos = new SysObjectsService("SysObjectsBroker");
		Map<String, String> queryArgs = new HashMap<String, String>();
		queryArgs.put("objectCode", viewName);
		return (SysObjectsEntity) sos.getEntity(queryArgs);
	}
	
	/**
	 * The result is cached lazily. A null result is not remembered, so the lookup repeats on the
	 * next call. Changing viewName after the first successful call does not refresh the cached
	 * entity.
	 */
	public SysObjectsEntity getSysObjects() throws Exception{
		if(sysObjects ==null)
			sysObjects = getSysObjectByCode();
		return sysObjects;
	}
	
	public SystemObjectServiceBuilder setSysObjects(SysObjectsEntity sysObjects){
		this.sysObjects = sysObjects;
		return this;
	}
	
	
	public SystemObjectServiceBuilder setNeedComplier(boolean needComplier){
		this.needComplier = needComplier;
		return this;
	}
	
	public boolean isNeedComplier(){
		return this.needComplier;
	}
	
	/**
	 * Pagination is on exactly when row bounds have been set, and a null RowBoundsEx turns it off.
	 */
	public boolean isPaginationEnabled(){
		return null != this.getRowBounds();
	}

	public boolean isAppendQueryCondition() {
		return appendQueryCondition;
	}

	public SystemObjectServiceBuilder setAppendQueryCondition(boolean appendQueryCondition) {
		this.appendQueryCondition = appendQueryCondition;
		return this;
	}
	
	public SystemObjectServiceBuilder setQueryParametersProvider(IQueryParametersProvider queryParametersProvider){
		this.queryParametersProvider = queryParametersProvider;
		return this;
	}
	
	/**
	 * A later field with an alias already present replaces the earlier one.
	 */
	public SystemObjectServiceBuilder appendSummaryFields(SummaryField... fields){
		for(SummaryField field : fields)
			summaryFields.put(field.getAliasName(),field);
		return this;
	}
	
	public SummaryField getSummaryField(String fieldName){
		return this.summaryFields.get(fieldName);
	}
	
	/**
	 * True once any field has been appended; the map has no removal, so it never becomes false
	 * again.
	 */
	public boolean hasSummaryFields(){
		return this.summaryFields.size() > 0;
	}
	
	/**
	 * The array order follows ConcurrentHashMap iteration, not the order in which the fields were
	 * appended.
	 */
	public SummaryField[] getSummaryFields(){
		return this.summaryFields.values().toArray(new SummaryField[0]);
	}
}
