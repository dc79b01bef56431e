/*
 * Adds no state; its class alone marks a destination as a topic for getTopicList.
 */
package com.ai.aif.msgframe.common.bean.cfg;

/**
 * A publish-subscribe destination.
 */
public class Topic extends Destination {

	public Topic(Destinations parent, String name, String belong, String fromCenter, String ruleClass) {
		super(parent, name, belong, fromCenter, ruleClass);
	}
}
