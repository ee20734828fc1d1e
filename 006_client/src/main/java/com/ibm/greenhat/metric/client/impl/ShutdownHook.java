package com.ibm.greenhat.metric.client.impl;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * For use with {@link Runnable}s that should be executed on application shutdown, but might already have been
 * executed based on normal application flow.
 * 
 */
abstract class ShutdownHook implements Runnable 
{
	private static final AtomicInteger count = new AtomicInteger();
	private volatile Thread thread;
	
	ShutdownHook(String name)
	{
		Runtime.getRuntime().addShutdownHook(thread = new Thread(this, name + "ShutdownHook-" + count.incrementAndGet()));
	}
	void cancel()
	{
		// Read the volatile field once so the null check and the removal act on the same thread.
		Thread t = thread;
		if (t != null)
		{
			// Cleared before removal, so a second cancel does nothing.
			thread = null;
			try 
			{
				Runtime.getRuntime().removeShutdownHook(t);
			} 
			catch (IllegalStateException e) 
			{
				// ok, JVM already tearing down
			}
		}
	}
}
