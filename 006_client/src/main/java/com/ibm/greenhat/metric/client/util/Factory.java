package com.ibm.greenhat.metric.client.util;

/**
 * Each call should yield a new object, not a shared one.
 */
public interface Factory<T> 
{
	
	/**
	 * Create a fresh instance on demand.
	 * @return A new instance.
	 */
    T newInstance();

}
