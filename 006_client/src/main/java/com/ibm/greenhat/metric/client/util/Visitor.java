/*
 * Callback taking one value, as used when clearTo removes ledger entries.
 */
package com.ibm.greenhat.metric.client.util;

public interface Visitor<T> 
{
	void visit(T value);
}
