/*
 * Keys under which BrokerInfo stores each broker's default statement ids. BrokerFactory fills them
 * from defaultStatement attributes, and DefaultBroker reads them.
 */
package com.jalrelia.gaia.dal.brokers;

public class BrokerConstants {
    public static final String DEFAULT_SELECTENTITY_ID = "DEFAULT_SELECTENTITY_ID";
	public static final String DEFAULT_SELECT_ID = "DEFAULT_SELECT_ID";
    public static final String DEFAULT_INSERT_ID = "DEFAULT_INSERT_ID";
    public static final String DEFAULT_UPDATE_ID = "DEFAULT_UPDATE_ID";
    public static final String DEFAULT_DELETE_ID = "DEFAULT_DELETE_ID";
}
