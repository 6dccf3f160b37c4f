/*
 * FreeMarker method that parses an XML string from a template into a DOM and returns it wrapped as
 * a node model, so templates can walk elements and attributes by name.
 */
package com.jalrelia.gaia.web.util;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 供数据视图模板解析XML的方法，在模板中名为xmlParser：
 * <pre>
 * &lt;#assign doc = xmlParser(row.xmlField)&gt;
 * ${doc.root.item.@name}     （root为XML的根元素名）
 * </pre>
 * 参数为空时返回空（模板中以??判断）。
 */
public class XMLParserModel implements TemplateMethodModelEx {

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		// Zero or two arguments stop template rendering with this exception.
		if (arguments.size() != 1) {
			throw new TemplateModelException("xmlParser需要一个参数：XML字符串");
		}
		Object xml = DeepUnwrap.unwrap((TemplateModel) arguments.get(0));
		// A string of only whitespace also counts as blank.
		if (xml == null || xml.toString().trim().isEmpty()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// 禁止解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws ParserConfigurationException when the parser does not know a
			// feature; the catch below turns that into a TemplateModelException, the same as a
			// parse error.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
			// simplify merges adjacent text nodes and drops comments and processing instructions,
			// so that lookups by name in templates are not split by them.
			NodeModel.simplify(doc);
			return NodeModel.wrap(doc);
		} catch (Exception ex) {
			throw new TemplateModelException("解析XML失败：" + ex.getMessage(), ex);
		}
	}
}
