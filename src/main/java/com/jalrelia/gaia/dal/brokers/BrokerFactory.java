/*
 * Keeps one process-wide registry that maps broker ids to BrokerInfo entries.
 * loadBrokerFromConfigFile parses a classpath XML file and registers each /brokers/broker element
 * under its id attribute, using its class attribute and the statement ids from its
 * defaultStatement children. getBroker then looks the id up and gets a new broker bound to the
 * given SqlSession. Loading must come before getBroker, and the map persists across loads, so the
 * brokers from several files add up.
 */
package com.jalrelia.gaia.dal.brokers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 数据操作Broker工厂，单例设计
 */
public class BrokerFactory {
	private static Logger logger = Logger.getLogger(BrokerFactory.class);

	/**
	 * Broker配置表
	 */
	private Map<String, BrokerInfo> mapBrokers = null;

	/**
	 * Lazy holder: the JVM builds INSTANCE only when getInstance first touches this class, and
	 * class initialization runs once even across threads.
	 */
	private static class SingletonHolder {
		private static final BrokerFactory INSTANCE = new BrokerFactory();
	}

	private BrokerFactory() {
		mapBrokers = new ConcurrentHashMap<String, BrokerInfo>();
	}

	/**
	 * 载入数据Broker文件
	 * 
	 * @param configFile
	 *            配置文件地址
	 */
	public void loadBrokerFromConfigFile(String configFile) {
		// Errors are only logged, so a missing or unparsable file leaves the registry unchanged
		// and the caller gets no signal.
		try {
			loadBrokerFromResource(configFile);
		} catch (IOException e) {
			logger.error(e);
		} catch (ParserConfigurationException e) {
			logger.error(e);
		} catch (SAXException e) {
			logger.error(e);
		}
	}

	/**
	 * 载入数据Broker
	 * 
	 * @param resource
	 *            配置文件
	 * @throws IOException
	 *             IO异常，文件无内容或无法访问
	 * @throws ParserConfigurationException
	 *             解析配置时出错
	 * @throws SAXException
	 *             XML文件格式不符合
	 */
	protected void loadBrokerFromResource(String resource)
			throws IOException, ParserConfigurationException, SAXException {

		// The path is resolved on the classpath; if it is not found, the IOException propagates
		// before the try, so there is no stream to close.
		InputStream inputStream = Resources.getResourceAsStream(resource);
		try {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory
				.newInstance();
		domFactory.setNamespaceAware(true); // never forget this!
		// do not resolve external entities or DTDs
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		domFactory.setExpandEntityReferences(false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(inputStream);

		XPathFactory factory = XPathFactory.newInstance();
		XPath xPath = factory.newXPath();

			// Matches only broker elements that are direct children of a root element named
			// brokers.
			XPathExpression expr = xPath.compile("/brokers/broker");

			Object result = expr.evaluate(doc, XPathConstants.NODESET);

			// grab all of the broker nodes
			NodeList nodeList = (NodeList) result;

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);

                // create the broker info
				NamedNodeMap nnm = node.getAttributes();
                // Only the class name is stored here; the class is not loaded until getBroker, so
                // a wrong name fails there rather than during loading.
                BrokerInfo brokerInfo = new BrokerInfo(nnm.getNamedItem("class").getNodeValue());

				String brokerName = nnm.getNamedItem("id").getNodeValue();
				// The first registration wins: a later broker with the same id, in this file or a
				// later one, is skipped along with its defaultStatement children and only logged.
				if (mapBrokers.containsKey(brokerName)) {
					logger.warn("broker '" + brokerName + "' is exist, ignore!");
				} else {
                    logger.debug("broker '" + brokerName + "("+brokerInfo.getClassName()+")' ready to load.");
                    mapBrokers.put(brokerName, brokerInfo);

                    // load default statement
                    NodeList child_list = node.getChildNodes();
                    for(int j=0;j<child_list.getLength();j++){
                        Node child_node = child_list.item(j);

                        if ("defaultStatement".equals(child_node.getNodeName())) {
                            NamedNodeMap nnm_child = child_node.getAttributes();

                            // Each attribute is optional and sets one key, and an absent one
                            // leaves that key unset. If several defaultStatement children give the
                            // same attribute, the last one wins: insertId="a" followed by
                            // insertId="b" deleteId="c" leaves insert b, delete c and the rest
                            // unset.
                            if (null != nnm_child.getNamedItem("selectEntityId"))
                                brokerInfo.setDefaultStatement(BrokerConstants.DEFAULT_SELECTENTITY_ID, nnm_child.getNamedItem("selectEntityId").getNodeValue());

                            if (null != nnm_child.getNamedItem("selectId"))
                                brokerInfo.setDefaultStatement(BrokerConstants.DEFAULT_SELECT_ID, nnm_child.getNamedItem("selectId").getNodeValue());

                            if (null != nnm_child.getNamedItem("insertId"))
                                brokerInfo.setDefaultStatement(BrokerConstants.DEFAULT_INSERT_ID, nnm_child.getNamedItem("insertId").getNodeValue());

                            if (null != nnm_child.getNamedItem("updateId"))
                                brokerInfo.setDefaultStatement(BrokerConstants.DEFAULT_UPDATE_ID, nnm_child.getNamedItem("updateId").getNodeValue());

                            if (null != nnm_child.getNamedItem("deleteId"))
                                brokerInfo.setDefaultStatement(BrokerConstants.DEFAULT_DELETE_ID, nnm_child.getNamedItem("deleteId").getNodeValue());
                        }
                    }
                }
			}

		} catch (XPathExpressionException e) {
			// An XPath compile or evaluation failure is logged, and the method returns normally
			// with nothing registered.
			logger.error(e);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

	}

	/**
	 * 得到工厂方法
	 * 
	 * @return 工厂单例
	 */
	public static BrokerFactory getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 得到Broker
	 * 
	 * @param brokerId
	 *            Broker类型ID
	 * @return Broker数据访问对象
	 * @throws Exception
	 *             不能发现对应数据Broker
	 */
	public AbstractBroker getBroker(SqlSession sqlSession, String brokerId) throws Exception {
		// An unknown id fails with a message naming it; a known id yields a new broker instance on
		// every call.
		if (mapBrokers.containsKey(brokerId))
            try {
		        // Reflection failures from BrokerInfo pass through unchanged, such as an unknown
		        // class or one without an accessible no-argument constructor.
		        return mapBrokers.get(brokerId).getBroker(sqlSession);
            } catch (Exception ex) {
                throw ex;
            }
		else
			throw new Exception("Cannot find broker named: " + brokerId);
	}
}
