package com.ibm.greenhat.examples.stubreporter.model;

import java.util.ArrayList;
import java.util.List;

/** A component, with the stubs of the component itself and its operations. */
public class Component {
	private final List<StubDefinition> stubs = new ArrayList<StubDefinition>();
	private final List<Operation> operations = new ArrayList<Operation>();

	public List<StubDefinition> getStubs() {
		return stubs;
	}

	public List<Operation> getOperations() {
		return operations;
	}
}
