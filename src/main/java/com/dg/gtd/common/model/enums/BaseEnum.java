/*
 * Lets enums expose a stored integer code through value().
 */
package com.dg.gtd.common.model.enums;

public interface BaseEnum {
	public int value();
}
