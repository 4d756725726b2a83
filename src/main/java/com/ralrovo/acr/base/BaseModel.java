/*
 * Mutable holder for a single int value, initially 0.
 */
package com.ralrovo.acr.base;

public class BaseModel {
	 private int value;

	public int getValue() {
		return this.value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
