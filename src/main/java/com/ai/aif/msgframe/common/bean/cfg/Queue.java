/*
 * Adds no state; its class alone marks a destination as a queue for getQueueList.
 */
package com.ai.aif.msgframe.common.bean.cfg;

/**
 * A point-to-point destination.
 */
public class Queue extends Destination {

	public Queue(Destinations parent, String name, String belong, String fromCenter, String ruleClass) {
		super(parent, name, belong, fromCenter, ruleClass);
	}
}
