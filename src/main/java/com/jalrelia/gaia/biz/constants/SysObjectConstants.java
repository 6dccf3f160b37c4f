/*
 * Shared string constants for system objects. They hold database driver names, column type codes,
 * query operators, object type names (query, view, update, delete, property view, search index,
 * Java bean and MongoDB) and query template names. All values are plain strings, so any comparison
 * against them matches on exact text and case.
 */
package com.jalrelia.gaia.biz.constants;

/**
 * @description System object related constants
 */
public final class SysObjectConstants {

    /**
     * Microsoft SQL Server
     */
    public static final String DRIVER_SERVERSQL = "sqlserver";

    /**
     * MySQL
     */
    public static final String DRIVER_MYSQL = "mysql";

    /**
     * Column type codes that describe how a property's value is typed. NESTED marks a property
     * that has a nested definition.
     */
    public static final String DB_TYPE_INT = "INT";
    public static final String DB_TYPE_LONG = "LONG";
    public static final String DB_TYPE_NUMERIC = "NUMERIC";
    public static final String DB_TYPE_DECIMAL = "DECIMAL";
    public static final String DB_TYPE_DATE = "DATE";
    public static final String DB_TYPE_DATETIME = "DATETIME";
    public static final String DB_TYPE_CHAR8_DATE = "CHAR8DATE";
    public static final String DB_TYPE_BOOLEAN = "BOOLEAN";
    public static final String DB_TYPE_NESTED = "NESTED";

    /**
     * Operator names used in query conditions. Some are SQL keywords and others, such as fn,
     * startWith and endWith, are names of this code's own.
     */
    public static final String DB_OPERATOR_IN = "in";
    public static final String DB_OPERATOR_NOT_IN = "not in";
    public static final String DB_OPERATOR_FN = "fn";
    public static final String DB_OPERATOR_LIKE = "like";
    public static final String DB_OPERATOR_START_WITH = "startWith";
    public static final String DB_OPERATOR_END_WITH = "endWith";
    /**
     * Object type names; the esindex, javabean and mongodb entries below extend this set.
     */
    public static final String OBJECT_TYPE_QUERY = "query";
    public static final String OBJECT_TYPE_VIEW = "view";
    public static final String OBJECT_TYPE_UPDATE = "update";
    public static final String OBJECT_TYPE_DELETE = "delete";
    public static final String OBJECT_TYPE_PROPERTY_VIEW = "propertyView";
    /**
     * Elastic Search Query
     */
    public static final String OBJECT_TYPE_ES_INDEX = "esindex";

    /**
     * Java Bean Query
     */
    public static final String OBJECT_TYPE_JAVA_BEAN = "javabean";
    /**
     * MongoDB Query
     */
    public static final String OBJECT_TYPE_MONGODB = "mongodb";
    /**
     * Names of the two query templates, Simple and Advance.
     */
    public static final String QUERY_TEMPLATE_SIMPLE = "Simple";
    public static final String QUERY_TEMPLATE_ADVANCE = "Advance";
}
