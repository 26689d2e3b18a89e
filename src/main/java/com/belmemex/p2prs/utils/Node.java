/*
 * Doubly linked list node holding an item and an int value, zero by default.
 */
package com.belmemex.p2prs.utils;

final class Node {
	Node next;
	Node prev;
	Object item;
	
	int val;
	
	Node( final Object obj ){
		this( obj, 0 );
	}
	
	Node( final Object obj, final int value ){
		this.next = null;
		this.prev = null;
		
		item = obj;
		val = value;
	}
}
