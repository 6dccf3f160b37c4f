/*
 * Describes one summary column by its alias, its SQL expression, its Java type and an optional
 * group field. It also has a value slot that is filled in later. The static build methods set the
 * type, alias, expression and group field in one call. The value (null) and rowCountField (false)
 * keep their defaults until they are set separately.
 */
package com.jalrelia.gaia.biz.sos;

public class SummaryField<T> {
	
	private String aliasName;
	
	private String expression;
	
	private Class<T> type;
	
	private Object value = null;
	
	private boolean rowCountField = false;
	
	private String groupField;
	
	public SummaryField(){
	}
	
	public String getAliasName(){
		return this.aliasName;
	}
	public void setAliasName(String aliasName){
		this.aliasName = aliasName;
	}
	public String getExpression(){
		return this.expression;
	}
	public void setExpression(String expression){
		this.expression = expression;
	}
	public void setType(Class<T> type){
		this.type = type;
	}
	public Class<T> getType(){
		return this.type;
	}
	public void setValue(Object value){
		this.value = value;
	}
	public boolean isRowCountField(){
		return this.rowCountField;
	}
	public void setRowCountField(boolean rowCountField){
		this.rowCountField = rowCountField;
	}
	/**
	 * This method declares its own T, which shadows the class's T, so the cast uses the argument
	 * class rather than the stored type. It throws ClassCastException if the value is of another
	 * class, and returns null while no value has been set.
	 */
	public <T> T getValue(Class<T> type){
		return type.cast(this.value);
	}
	
	public static <T> SummaryField<T> build(Class<T> t,String aliasName,String expression){
		
		SummaryField<T> field = new SummaryField<T>();
		field.setType(t);
		field.setAliasName(aliasName);
		field.setExpression(expression);
		// The three-argument form leaves the field ungrouped by setting a null group field
		// explicitly.
		field.setGroupField(null);
		return field;
	}
	
	public static <T> SummaryField<T> build(Class<T> t,String aliasName,String expression,String groupField){		
		
		SummaryField<T> field = new SummaryField<T>();
		field.setType(t);
		field.setAliasName(aliasName);
		field.setExpression(expression);
		field.setGroupField(groupField);
		return field;
	}
	public String getGroupField() {
		return groupField;
	}
	public void setGroupField(String groupField) {
		this.groupField = groupField;
	}
	
	
}
