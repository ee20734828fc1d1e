/*
 * Describes one command-line option: its short and long identifier, its description, whether it is
 * required, and whether it is a switch that takes no value. It also carries the value parsed for
 * it.
 */
package com.ibm.greenhat.examples.util;

public class Argument {

	private final String shortIdentifier;
	private final String longIdentifier;
	private final String description;
	private final boolean isRequired;
	/**
	 * Null until a value is parsed. A switch that was given gets an empty string, so null here
	 * means the option was absent.
	 */
	private String value;
	private boolean isSwitch;

	public Argument(String shortIdentifier, String longIdentifier,
			String description, boolean isSwitch, boolean isRequired) {
		this.shortIdentifier = shortIdentifier;
		this.longIdentifier = longIdentifier;
		this.description = description;
		this.isSwitch = isSwitch;
		this.isRequired = isRequired;
	}

	public String getShortIdentifier() {
		return shortIdentifier;
	}

	public String getLongIdentifier() {
		return longIdentifier;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSwitch() {
		return isSwitch;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
