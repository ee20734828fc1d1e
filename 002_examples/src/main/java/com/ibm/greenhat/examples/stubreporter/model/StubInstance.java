/*
 * One live instance of a StubDefinition, carrying only its status.
 */
package com.ibm.greenhat.examples.stubreporter.model;

public class StubInstance {
	private String status;

	public String getStatus() {
		return status;
	}
}
