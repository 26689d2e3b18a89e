package com.belmemex.p2prs.utils;

/**
 * Queue ordered by priority: a lower value is dequeued first, and items of equal value leave in
 * the order they came.
 */
public class PriorityQueue extends Queue
{
	public synchronized void enqueue( final Object item, final int priority )
	{
		final Node node = new Node( item, priority );

		// Walk from hd past every node of lower or equal value, so equal values keep their order.
		Node ptr = hd;
		while( ptr != null && ptr.val <= priority )
		{
			ptr = ptr.prev;
		}

		if( ptr == null )
		{
			// Goes last: link it at tl.
			node.next = tl;
			node.prev = null;

			if( tl != null )
			{
				tl.prev = node;
			}
			tl = node;

			if( hd == null )
			{
				hd = node;
			}
		}
		else
		{
			// Goes just ahead of ptr, i.e. between ptr and ptr.next.
			node.prev = ptr;
			node.next = ptr.next;

			if( ptr.next != null )
			{
				ptr.next.prev = node;
			}
			else
			{
				hd = node;
			}
			ptr.next = node;
		}
	}
}
