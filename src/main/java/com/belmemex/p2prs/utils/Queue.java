package com.belmemex.p2prs.utils;

import com.belmemex.icelog.Logger;

/**
 * FIFO list. enqueue adds at tl, dequeue removes at hd, and a walk from hd follows prev links.
 */
public class Queue {

	/** Pointer to the first item in the queue */
	protected Node hd;
	
	/** Pointer to the last item in the queue */
	protected Node tl;

	public Queue() {
		tl = null;
		hd = null;
	}

	public synchronized void enqueue( final Object item ) {
		// Create a new Node to hold this item
		
		final Node node = new Node(item);
	
		// Insert this new Node at the end of the queue
		// so that it will be the last to be dequeued
		node.next = tl;
		node.prev = null;

		// Link the former last node to the new one
		if (tl != null) {
			// The old tail takes the new node as its prev, which keeps the hd-to-tl chain running
			// through prev.
			tl.prev = node;
		}
		tl = node;

		// Is the new node the only node in the queue ?
		if (hd == null) {
			hd = tl;
		}
	}

	public synchronized Object dequeue() {
		
		// An empty queue yields null, which cannot be told apart from a null item that was
		// enqueued.
		if (hd == null){
			Logger.warning( this, 
			      "Attempting to dequeue the front of an empty queue" 
			);
			
			return null;
		}

		// We have something to dequeue. The first node in the
		// queue is the item at the hd of the queue, so
		// remove the first node from the list and return
		// its value:
		final Object temp = hd.item;
		
		// hd.prev is the next-oldest item. Clearing next below drops the link back to the removed
		// node.
		hd = hd.prev;

		// Is the queue empty?
		if (hd == null) {
			tl = null;
		} else {
			hd.next = null;
		}
		
		return temp;
	}
	
	/**
	 * if reference to the object exists, return true
	 * @param item - object to look for
	 * @return true - if object exist
	 */
	public synchronized boolean find(Object item){		
		for( Node ptr = hd; ptr != null; ptr = ptr.prev ){
			// equals is called on the stored item, not on the argument, so a null item in the
			// queue makes this throw NullPointerException.
			if(ptr.item.equals(item)){
				return true;
			}
		}
		
		return false;		
	}

	public Object front() {
		// We can only examine the first item in the queue
		// if the queue is not empty
		
		if (hd == null) {
			Logger.error( this, 
			      "Attempting to examine the FRONT of an empty queue" 
			);
			
			return null;
		}
		
		return hd.item;
	}

	public Object rear() {
		// We can only examine the last item in the queue
		// if the queue is not empty
		if (tl == null) {
			Logger.error(this, "Attempting to examine the REAR of an empty queue");
			
			return null;
		}
		  
		return tl.item;
	}

	/**
	 * Walks the whole list, so the cost grows with the queue size.
	 */
	public synchronized int length() {
		int len = 0;
		Node ptr = hd;
		while (ptr != null) {
			ptr = ptr.prev;
			len++;
		}
		return len;
	}

	public boolean isEmpty() {

		if (hd == null)
			return true;
		else
			return false;
	}

	public synchronized void dump() {
		Node ptr = hd;
		while (ptr != null) {
			Logger.trace(this, "Item: " + ptr.item.toString());
			ptr = ptr.prev;
		}
	}
}
