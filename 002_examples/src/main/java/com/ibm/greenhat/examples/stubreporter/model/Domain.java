package com.ibm.greenhat.examples.stubreporter.model;

import java.util.ArrayList;
import java.util.List;

/** A domain of the control panel; domains of the same name are equal. */
public class Domain {
	private String name;
	private final List<Environment> environments = new ArrayList<Environment>();

	public String getName() {
		return name;
	}

	public List<Environment> getEnvironments() {
		return environments;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Domain && ((Domain) other).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
