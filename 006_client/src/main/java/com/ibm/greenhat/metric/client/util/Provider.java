package com.ibm.greenhat.metric.client.util;

/**
 * Unlike Factory, this may return null instead of creating an instance.
 */
public interface Provider<T> 
{
	/**
	 * Get an instance, if one is available.
	 * @return The instance, or {@code null} if no instance is currently available.
	 */
	T get();
}
