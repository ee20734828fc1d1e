/*
 * An operation of a Component; getStubs returns its own mutable list, not a copy.
 */
package com.ibm.greenhat.examples.stubreporter.model;

import java.util.ArrayList;
import java.util.List;

public class Operation {
	private final List<StubDefinition> stubs = new ArrayList<StubDefinition>();

	public List<StubDefinition> getStubs() {
		return stubs;
	}
}
