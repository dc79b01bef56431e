package com.ai.aif.msgframe.common.bean.cfg;

/**
 * A subject that callers send to: a Queue or a Topic.
 */
public abstract class Destination implements Cloneable {
	private final Destinations parent;
	private String name;
	private final String belong;
	private final String fromCenter;
	private final String ruleClass;

	protected Destination(Destinations parent, String name, String belong, String fromCenter, String ruleClass) {
		this.parent = parent;
		this.name = name;
		this.belong = belong;
		this.fromCenter = fromCenter;
		this.ruleClass = ruleClass;
	}

	public Destinations getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The center whose clusters carry this destination.
	 */
	public String getBelong() {
		return belong;
	}

	public String getFromCenter() {
		return fromCenter;
	}

	public String getRuleClass() {
		return ruleClass;
	}

	/**
	 * A copy with the same settings, so renaming it leaves this configured destination as it is.
	 */
	@Override
	public Destination clone() {
		try {
			return (Destination) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
