/*
 * Base for a task that runs on its own Thread, whose subclass run loop pauses through waiting and
 * is woken early or shut down from other threads. The control flags are volatile and shared
 * between the worker and its callers: release clears keepWaiting and notifies, while destruct
 * clears all flags, releases, and then stops the thread. The thread is either created by the named
 * constructor and started with start(), or created and started in one step by start(String).
 */
package com.belmemex.p2prs.utils;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2ptl.destructive.IDestructive;

public abstract class ThreadManager
   implements  IDestructive, Runnable{

	    public static final int INFINITE = 0;
	    
	    public static final int SM_IN_MH = 60;
	    
	    public static final int SEC_IN_MIN = 60;
	    
	    protected ThreadManager(){
	    }

	    protected ThreadManager( final String name ) {
	    	
	    	RSErrMessage.throwNullPointerException( name );

	    	// The Thread runs this object's run method, so the subclass body executes on that
	    	// thread.
	    	this.thread = new Thread( this, name );
			threadName = thread.getName();
	    }

	protected void start(){
	    RSErrMessage.throwIllegalStateException( thread );
	    
	    thread.start();
	}
	
	/**
	 * Creates and starts a new thread only when none exists yet; if one is present,
	 * RSErrMessage.throwIllegalStateException is called first.
	 */
	protected void start( final String threadName ){
	    RSErrMessage.throwNullPointerException( threadName );
	    
	    if( thread != null )	
	    	RSErrMessage.throwIllegalStateException();

	    
    	this.thread = new Thread( this, threadName );
		this.threadName = thread.getName();
	    	
	    thread.start();
	}

	public void join( final long millis ) 
	  throws InterruptedException{
		
		if( thread != null )
			thread.join( millis );
	}

	/**
	 * destructor of class
	 */
	public void destruct(){
		Logger.trace( this,  
           new StringBuffer( "{ DTOR: " )
                  .append( threadName )
                  .toString() 
        );

		// Flags are cleared before release, so a loop checking keepRunning can exit and a pending
		// waiting call skips its wait.
		isReady = false;
	    keepRunning = false;
	    keepWaiting = false;
		
		release();
		
		// The thread gets up to 505 ms to finish, then another 505 ms after an interrupt, before
		// stop is used.
		if( thread != null )
			stop(MAX_MS_TO_FINISH_THREAD);

	    Logger.trace( this,  
	               new StringBuffer( "} DTOR: " )
		                 .append( threadName )
		                 .toString()
		        ); 
	}
	
	public abstract void run();

	/**
	 * 
	 * @param mwt
	 * @throws InterruptedException
	 */
	protected void waiting( final long mwt )
	   throws InterruptedException{
		
		// keepWaiting is false when a release arrived since the last wait, so this call returns at
		// once.
		if( keepWaiting ){
		    Logger.trace( this,
		    		 new StringBuffer( "Waiting for " )
		    		           .append( mwt/MILLIS_IN_SEC/SEC_IN_MIN )
		    		           .append( " min." ) 
		    		   .toString()
		    );
	
		    synchronized( this ){
		        // isWaiting is set and keepWaiting read again inside the monitor, so a release
		        // that came after the check above skips the wait, and a later one's notifyAll
		        // either finds the thread waiting or runs after wait returns.
		        isReady = true;
		        isWaiting = true;
		        if( keepWaiting ) this.wait( mwt );
		        isWaiting = false;
		    }
		    
		    Logger.trace( this, "Working ... " ); 
		    
		}else
		    Logger.trace( this, 
		    		new StringBuffer( 
		    		      "Waiting's skipped due to keep_waiting: " )
		    		          .append( keepWaiting )
		    		  .toString()
		    );
		    
		// Rearmed after every call, so one release cancels only the current or next wait, not
		// later ones.
		keepWaiting = true;
	}

	/**
	 * release()
	 */
	public void release(){		
		// Retries notifyAll up to 3 times while the worker still reports isWaiting, yielding
		// between tries so the worker can leave the monitor.
		keepWaiting = false;
		
		final int MAX_TRY_TO_FINISH_RELEASE = 3;
		int counter = MAX_TRY_TO_FINISH_RELEASE;
		
		do{
			synchronized( this ){
				notifyAll(); 
			}

			Thread.yield();
		}while( isWaiting && ( --counter != 0 ) );
	}	
	
	/**
	 * checks if this method is ever active
	 * @return boolean
	 */
	public boolean isReady() { return isReady;	}
	
	/**
	 * 
	 * @return boolean
	 */
	public boolean isAlive() {
		boolean isAlive = false;
		
		if( thread != null )
		   isAlive = thread.isAlive();
		
		return isAlive;
	}

	public void setPriority( final int newPriority ){
		if( thread != null )
			thread.setPriority( newPriority );
	} 

	/**
	 * abandons slave thread
	 */
	private void stop( long millis ){	
	    Logger.trace( this, "{ stop()" );
    
	    try{
	    	thread.join( millis );

			if( thread.isAlive() ){
		        thread.interrupt();
		        thread.join( millis );
		    }		    
	    }catch( Exception e ){
	        Logger.warning( e.getMessage() );
	    }
    
	    if( thread.isAlive() ){
	        Logger.trace( this, new StringBuffer()
	        		                 .append("Thread is still alive, stop it: ")
	        		                 .append( threadName )
	        		         .toString()
	        );
    
	        try{
	            thread.stop();  /** terminate  */
	        }catch( ThreadDeath e ){
	            Logger.warning( this, e.getMessage() );
	        }
	    }
    
	    Logger.trace( this, "} stop()" );
	}
    
    public String getName(){
    	return thread.getName();
    }
	
	/**
	 * 
	 * @param from
	 * @param delta
	 * @return
	 */
	public static final long getRandomTime( long from, 
			                                final long delta, 
			                                final long multiplier ){

		   // Math.random is in [0, 1), so the result lies in [multiplier*from,
		   // multiplier*(from+delta)); for example, (5, 15, 60000) gives 300000 to under 1200000
		   // ms, that is 5 to 20 minutes, and the long cast truncates.
		   double period = (multiplier *(from + delta*Math.random()));
		   
		   return (long)period;
	}
	
	/**
	 * 
	 * @return
	 */
	public static final long getRandTime(){
		return getRandomTime( 5, 15, 60*1000 );
	}
	
	/**
	 * 
	 * @return
	 */
	public static final long getWaitTime(){
		return getRandTime();
	}
	
	  public boolean isInterrupted(){
		  return thread.isInterrupted();
	  }
	  
	/**
	 * Public and volatile; true from the start, set again by waiting, and cleared only by
	 * destruct.
	 */
	public volatile  boolean isReady = true;
    
    private String threadName = null;

    protected volatile  Thread thread = null;    	
	
    protected volatile  boolean isWaiting = false;
    protected volatile  boolean keepRunning = true;
    protected volatile  boolean keepWaiting = true;
	
    public static final int MILLIS_IN_SEC = 1000;

    private static final int MAX_MS_TO_FINISH_THREAD = 505; 
}//end of class
