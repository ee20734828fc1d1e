/*
 * Pairs an item with a sequence number and a time, and drains a ledger deque from its head.
 */
package com.ibm.greenhat.metric.client.util;

import java.util.Deque;

public class Numbered<T> 
{
	public final int num;
	public final T item;
	public final long now;
	
	Numbered(int num, T item, long now)
    {
	    this.num = num;
	    this.item = item;
	    this.now = now;
    }
	public static <T> void clearTo(Deque<Numbered<T>> ledger, int num, Visitor<Numbered<T>> visitor)
	{
		Numbered<T> sent;
		// Stops at the first entry numbered above num, so lower entries behind it stay.
		while ((sent = ledger.peekFirst()) != null && sent.num <= num)
		{
			ledger.removeFirstOccurrence(sent);
			if (visitor != null)
				visitor.visit(sent);
		}
	}
	public static <T> void clearTo(Deque<Numbered<T>> ledger, int num)
	{
		clearTo(ledger, num, null);
	}
}
