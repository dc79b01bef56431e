/*
 * Holds the attributes of the <destinations> element, where the parser reads an absent value as 0,
 * together with a live list that the parser appends queues and topics to. The typed views filter
 * that list by runtime class.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.util.ArrayList;
import java.util.List;

/**
 * The configured destinations and the send settings they share.
 */
public class Destinations {
	private final MfConfig parentCfg;
	/**
	 * DefaultDestinationRule raises 0 to 1, so an unset number still gives one real queue, NAME_0.
	 */
	private final int number;
	private final int timeout;
	private final int resendtimes;
	private final int resenddelay;
	private final List<Destination> destination = new ArrayList<Destination>();

	public Destinations(MfConfig parentCfg, int number, int timeout, int resendtimes, int resenddelay) {
		this.parentCfg = parentCfg;
		this.number = number;
		this.timeout = timeout;
		this.resendtimes = resendtimes;
		this.resenddelay = resenddelay;
	}

	public MfConfig getParentCfg() {
		return parentCfg;
	}

	/**
	 * How many real queues each destination is spread over.
	 */
	public int getNumber() {
		return number;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getResendtimes() {
		return resendtimes;
	}

	public int getResenddelay() {
		return resenddelay;
	}

	/**
	 * Queues and topics in file order.
	 */
	public List<Destination> getDestination() {
		return destination;
	}

	public List<Queue> getQueueList() {
		return listOf(Queue.class);
	}

	public List<Topic> getTopicList() {
		return listOf(Topic.class);
	}

	/**
	 * Keeps file order and builds a new list on every call, so adding to the result leaves the
	 * configured destinations unchanged.
	 */
	private <T extends Destination> List<T> listOf(Class<T> kind) {
		List<T> list = new ArrayList<T>();
		for (Destination each : destination) {
			if (kind.isInstance(each)) {
				list.add(kind.cast(each));
			}
		}
		return list;
	}
}
