/*
 * Declares controls for managing worker threads: start, timed join, release, priority, and a
 * byte-sized working-thread limit whose default is one.
 */
package com.belmemex.p2prs.utils;

public interface IRunnableManager {
	
	   public final static int DEFAULT_MAX_WORKING_THREADS_NUMBER = 1;
	   
	   abstract public void start();

		abstract public void join(long millis) 
		   throws InterruptedException;
		
		abstract public void release();
		 	
		abstract public void setPriority(int newPriority);
		 	
		abstract public byte getMaxWorkingThreads();
		 	
		abstract public boolean setMaxWorkingThreads(byte count);	   
}
