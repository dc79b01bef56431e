/*
 * Parses the whole document with DOM, builds the root MfConfig, and then fills centers, clusters,
 * destinations, persistence and producer properties in that order. It also hands <rocketmq> to
 * RqClientParamParser, which replaces that class's static map on every parse. Most lookups use
 * getElementsByTagName, which searches every depth, so <center> or <cluster> elements count
 * wherever they sit. Queues and topics, by contrast, are read only as direct children of the first
 * <destinations>.
 */
package com.ai.aif.msgframe.common.bean.parser;

import com.ai.aif.msgframe.common.bean.cfg.Center;
import com.ai.aif.msgframe.common.bean.cfg.Cluster;
import com.ai.aif.msgframe.common.bean.cfg.Destinations;
import com.ai.aif.msgframe.common.bean.cfg.MfConfig;
import com.ai.aif.msgframe.common.bean.cfg.PersistenceCfg;
import com.ai.aif.msgframe.common.bean.cfg.PropertiesCfg;
import com.ai.aif.msgframe.common.bean.cfg.Queue;
import com.ai.aif.msgframe.common.bean.cfg.RqClientParamParser;
import com.ai.aif.msgframe.common.bean.cfg.Topic;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.util.MsgUtil;

import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads msgframe-config.xml into an MfConfig. A missing or empty attribute reads as null, 0 or
 * false.
 */
public class MfConfigXmlParser {

	/**
	 * Reads the file at this path, or else the classpath resource of that name.
	 */
	public MfConfig initConfigFile(String path) throws Exception {
		InputStream is = MsgUtil.openFileOrResource(path);
		// A path that is neither a readable file nor a classpath resource stops here with
		// MsgFrameClientException.
		if (is == null) {
			throw new MsgFrameClientException("找不到配置文件：" + path);
		}
		// Try-with-resources closes the stream even when parsing throws.
		try (InputStream in = is) {
			return initConfigFile(in);
		}
	}

	public MfConfig initConfigFile(InputStream is) throws Exception {
		// Malformed XML fails here with the parser's exception, before anything is built.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		MfConfig cfg = new MfConfig(attr(root, "centerName"), bool(root, "log4x"), attr(root, "prodInjection"),
				attr(root, "transactionCheckListener"));
		for (Element center : elements(root, "center")) {
			// A repeated center name replaces the earlier entry.
			cfg.getCenterList().put(attr(center, "name"), new Center(attr(center, "containClusters")));
		}
		for (Element cluster : elements(root, "cluster")) {
			String url = attr(cluster, "url");
			cfg.getClusterList().put(attr(cluster, "name"), new Cluster(cfg, attr(cluster, "name"), attr(cluster, "type"),
					Arrays.asList(url == null ? new String[0] : url.split(";"))));
		}
		// Without <destinations>, dests is null, every number reads 0 and the list stays empty,
		// but a Destinations object is still set.
		Element dests = first(root, "destinations");
		Destinations destinations = new Destinations(cfg, num(dests, "number"), num(dests, "timeout"),
				num(dests, "resendtimes"), num(dests, "resenddelay"));
		// Walks direct children only. Text and comment nodes are skipped by the name check, which
		// is also why the cast to Element holds.
		for (Node node = dests == null ? null : dests.getFirstChild(); node != null; node = node.getNextSibling()) {
			if ("queue".equals(node.getNodeName())) {
				Element e = (Element) node;
				destinations.getDestination().add(new Queue(destinations, attr(e, "name"), attr(e, "belong"),
						attr(e, "fromCenter"), attr(e, "ruleClass")));
			} else if ("topic".equals(node.getNodeName())) {
				Element e = (Element) node;
				destinations.getDestination().add(new Topic(destinations, attr(e, "name"), attr(e, "belong"),
						attr(e, "fromCenter"), attr(e, "ruleClass")));
			}
		}
		cfg.setDestinations(destinations);
		Element exception = first(root, "exceptionPersistence");
		Element dataSource = first(root, "dataSource");
		// Missing sections leave flags false and strings null rather than leaving any of the
		// objects null.
		cfg.setPersistence(new PersistenceCfg(new PersistenceCfg.LogPersistence(bool(first(root, "logPersistence"), "enable")),
				new PersistenceCfg.ExceptionPersistence(bool(exception, "enable"), attr(exception, "type"),
						attr(exception, "producerExceptionClass")),
				new PersistenceCfg.DataSource(attr(dataSource, "driver"), attr(dataSource, "url"),
						attr(dataSource, "username"), attr(dataSource, "password"))));
		PropertiesCfg properties = new PropertiesCfg();
		// elements(null) returns an empty array, so without <producer> the properties stay empty.
		for (Element property : elements(first(root, "producer"), "property")) {
			// Each property needs a non-blank name and value. Properties is a Hashtable and throws
			// NullPointerException on the null that attr returns for a blank one.
			properties.getPrducerProperties().setProperty(attr(property, "name"), attr(property, "value"));
		}
		cfg.setProperties(properties);
		// Runs on every parse, so a file without <rocketmq> leaves the static parameter map empty.
		RqClientParamParser.parse(first(root, "rocketmq"));
		return cfg;
	}

	/**
	 * getElementsByTagName matches descendants at any depth, in document order. A null parent
	 * gives an empty array.
	 */
	private static Element[] elements(Element parent, String tag) {
		NodeList list = parent == null ? null : parent.getElementsByTagName(tag);
		Element[] elements = new Element[list == null ? 0 : list.getLength()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = (Element) list.item(i);
		}
		return elements;
	}

	/**
	 * Returns the first match in document order, or null when there is none or when the parent is
	 * null.
	 */
	private static Element first(Element parent, String tag) {
		Element[] elements = elements(parent, tag);
		return elements.length == 0 ? null : elements[0];
	}

	private static String attr(Element element, String name) {
		// DOM returns "" for an absent attribute, so absent, empty and blank values all become
		// null. Present values come back trimmed.
		if (element == null || element.getAttribute(name).trim().isEmpty()) {
			return null;
		}
		return element.getAttribute(name).trim();
	}

	private static int num(Element element, String name) {
		String value = attr(element, name);
		// Because of the trim, " 3 " reads as 3. Non-numeric text throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value);
	}

	private static boolean bool(Element element, String name) {
		// Boolean.parseBoolean returns false for null, and only "true" in any letter case gives
		// true, so "yes" reads false.
		return Boolean.parseBoolean(attr(element, name));
	}
}
