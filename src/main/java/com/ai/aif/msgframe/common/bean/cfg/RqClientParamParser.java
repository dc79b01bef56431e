package com.ai.aif.msgframe.common.bean.cfg;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the &lt;rocketmq&gt; client parameters by type (PRODUCER, HALFPRODUCER), as name to value.
 */
public class RqClientParamParser {
	public static Map<String, HashMap<String, String>> allParamMap = new HashMap<String, HashMap<String, String>>();

	/**
	 * Replaces the held parameters with the &lt;param type= name= value=/&gt; entries of this
	 * element; a null element leaves none.
	 */
	public static void parse(Element rocketmq) {
		Map<String, HashMap<String, String>> params = new HashMap<String, HashMap<String, String>>();
		NodeList list = rocketmq == null ? null : rocketmq.getElementsByTagName("param");
		for (int i = 0; list != null && i < list.getLength(); i++) {
			Element param = (Element) list.item(i);
			params.computeIfAbsent(param.getAttribute("type"), type -> new HashMap<String, String>())
					.put(param.getAttribute("name"), param.getAttribute("value"));
		}
		allParamMap = params;
	}
}
