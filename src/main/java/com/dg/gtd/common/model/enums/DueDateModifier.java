/*
 * Due-date qualifiers, each with a digit string in public value.
 */
package com.dg.gtd.common.model.enums;

public enum DueDateModifier {
	
	DueBy("0"),
	DueOn("1"),
	DueAfter("2"),
	OptionallyOn("3");

	
	public String value;
	
	DueDateModifier(String value) {
		this.value = value;
	}
	
}
