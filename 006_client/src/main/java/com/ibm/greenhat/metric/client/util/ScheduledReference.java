package com.ibm.greenhat.metric.client.util;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link AtomicReference} combined with a reference to a {@link Future} that can be cancelled
 * to prevent scheduled submissions, given that the atomic reference has been mutated in some other
 * way immediately prior to a scheduled submission.
 * 
 */
public class ScheduledReference<T>
{
	/**
	 * Slot 0 holds the value, slot 1 the pending future. The array is replaced whole, so both
	 * change together.
	 */
	private final AtomicReference<Object[]> state = new AtomicReference<Object[]>(new Object[2]);

	public T get() 
	{
		return value(state.get());
	}
	@SuppressWarnings("unchecked")
	private T value(Object[] obj) 
	{
		return (T) obj[0];
	}
	private T set(Object value, Future<?> scheduled)
	{
		// Any replacement cancels the previously recorded future without interrupting it;
		// scheduled() also clears the value.
		final Object[] obj = state.getAndSet(new Object[]{ value, scheduled });
		if (obj[1] != null)
			((Future<?>) obj[1]).cancel(false);
		return value(obj);
	}
	public T set(T value)
	{
		return set(value, null);
	}
	public T scheduled(Future<?> scheduled)
	{
		return set(null, scheduled);
	}
}
