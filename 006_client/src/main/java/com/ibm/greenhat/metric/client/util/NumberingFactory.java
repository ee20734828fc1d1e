/*
 * Numbers items from an atomic counter starting at 1; set and decrement shift where the next
 * number resumes.
 */
package com.ibm.greenhat.metric.client.util;

import java.util.concurrent.atomic.AtomicInteger;

public class NumberingFactory<T> 
{
	private final AtomicInteger number = new AtomicInteger();
	
	public Numbered<T> next(T item, long now)
	{
		return new Numbered<T>(number.incrementAndGet(), item, now);
	}
	public void set(int value)
	{
		number.set(value);
	}
	public void decrement(int value)
	{
		number.addAndGet(-value);
	}
}
