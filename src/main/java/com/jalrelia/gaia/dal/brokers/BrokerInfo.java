/*
 * Holds one broker's class name and default statement ids. It builds a new broker of that class
 * per getBroker call and binds the broker to the session and back to this BrokerInfo, from which
 * the broker reads its default ids.
 */
package com.jalrelia.gaia.dal.brokers;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class BrokerInfo {
    private String className;
    private Map<String, String> defaultStatements = null;
    private static Logger log = Logger.getLogger(BrokerInfo.class);

    public BrokerInfo(String className) {
        this.className = className;
        defaultStatements = new HashMap<String, String>();
    }

    public String getClassName() {
        return className;
    }

    public void setDefaultStatement(String defaultId, String statementId) {
        defaultStatements.put(defaultId,statementId);
    }

    public void clearDefaultStatements() {
        defaultStatements.clear();
    }

    /**
     * Returns null for a key that was never set, for example when the config omitted that
     * attribute.
     */
    public String getDefaultStatement(String defaultId) {
        if (defaultStatements.containsKey(defaultId))
            return defaultStatements.get(defaultId);
        return null;
    }

    protected AbstractBroker createBroker() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class cl = Class.forName(className);

        // Needs an accessible no-argument constructor and a subclass of AbstractBroker; otherwise
        // instantiation or the cast throws.
        return (AbstractBroker)cl.newInstance();
    }

    public synchronized AbstractBroker getBroker(SqlSession sqlSession) throws Exception {
        try{
            AbstractBroker broker = createBroker();

            // The session goes into the broker's ThreadLocal, so only the calling thread sees it.
            broker.setSqlSession(sqlSession);
            broker.setBrokerInfo(this);

            return broker;
	    }
	    catch(Exception ex){
		    throw ex;
	    }
    }
}
