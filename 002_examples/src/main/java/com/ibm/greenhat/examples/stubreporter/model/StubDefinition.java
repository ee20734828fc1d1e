package com.ibm.greenhat.examples.stubreporter.model;

import java.util.ArrayList;
import java.util.List;

/** A stub, naming the component and operation it stands in for, with its live instances. */
public class StubDefinition {
	private String component;
	private String operation;
	private String name;
	private String version;
	private final List<StubInstance> instances = new ArrayList<StubInstance>();

	public String getComponent() {
		return component;
	}

	public String getOperation() {
		return operation;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public List<StubInstance> getInstances() {
		return instances;
	}
}
