/*
 * A named environment within a Domain; its components list starts empty and is returned itself,
 * not a copy.
 */
package com.ibm.greenhat.examples.stubreporter.model;

import java.util.ArrayList;
import java.util.List;

public class Environment {
	private String name;
	private final List<Component> components = new ArrayList<Component>();

	public String getName() {
		return name;
	}

	public List<Component> getComponents() {
		return components;
	}
}
