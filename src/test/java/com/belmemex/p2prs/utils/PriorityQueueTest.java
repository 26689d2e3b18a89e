/*
 * Checks that PriorityQueue dequeues lower priority values first and keeps insertion order among
 * equal values. It also checks that rear() gives the last element in that order, and null once the
 * queue is empty.
 */
package com.belmemex.p2prs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PriorityQueueTest
{
	@Test
	public void lowerFirstAndFirstInFirstAmongEquals()
	{
		PriorityQueue queue = new PriorityQueue();
		// middle, tail, head and between equals
		queue.enqueue( "b1", 5 );
		queue.enqueue( "c", 9 );
		queue.enqueue( "b2", 5 );
		queue.enqueue( "a", 1 );
		queue.enqueue( "b3", 5 );
		queue.enqueue( "d", 9 );

		assertEquals( 6, queue.length() );
		// "d" has the same priority 9 as "c" but was enqueued later, so it sits behind it at the
		// rear.
		assertEquals( "d", queue.rear() );
		StringBuffer order = new StringBuffer();
		while( !queue.isEmpty() )
		{
			order.append( queue.dequeue() ).append( ' ' );
		}
		assertEquals( "a b1 b2 b3 c d ", order.toString() );
		assertTrue( queue.rear() == null );
	}
}
