/*
 * Common base for the load-balance strategies; it declares no members of its own.
 */
package com.ai.aif.msgframe.route.loadbalance;

public abstract class AbstractStrategy implements ILoadBalanceStrategy {

}
