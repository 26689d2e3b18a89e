/*
 * Holds the same wait, release and destruct logic as ThreadManager, for a worker that owns no
 * Thread; priority and name are only stored and returned here. A caller pauses in waiting on this
 * object's monitor, release from another thread clears keepWaiting and notifies it, and destruct
 * clears all three control flags and then releases.
 */
package com.belmemex.p2prs.utils;

import com.belmemex.core.log.Log;
import com.belmemex.core.log.LogService;
import com.belmemex.core.thread.pool.BasicCoWorker;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2ptl.destructive.IDestructive;

public abstract class ThreadWorker implements IDestructive, BasicCoWorker{

    

    public static final int INFINITE = 0;
    
    public static final int SM_IN_MH = 60;
    
    public static final int SEC_IN_MIN = 60;
    
    private int priority = Thread.NORM_PRIORITY;
    
    protected ThreadWorker() {
    }

    protected ThreadWorker(final String name) {
        RSErrMessage.throwNullPointerException(name);
        // With the no-argument constructor threadName stays null, and getName and the destruct log
        // show that null.
        threadName = name;
    }

    /**
     * destructor of class
     */
    public void destruct() {
        
        Logger.trace(this, new StringBuffer("{ DTOR: ")
                               .append(threadName).toString());

        // Clearing keepRunning is for subclasses that check it; unlike ThreadManager, there is no
        // thread here to join or stop.
        isReady = false;
        keepRunning = false;
        keepWaiting = false;
        
        release();

        Logger.trace( this,
                new StringBuffer("} DTOR: ").append(threadName).toString());
    }

    /**
     * 
     * @param mwt
     * @throws InterruptedException
     */
    protected void waiting(final long mwt) throws InterruptedException {

        // For example, an mwt of 300000 is logged as 5 min; the division is integer, so 90000
        // shows 1 min.
        if (keepWaiting) {
            Logger.trace(this, new StringBuffer( "Waiting for ")
                                    .append(mwt / MILLIS_IN_SEC / SEC_IN_MIN)
                                    .append(" min.").toString());

            synchronized (this) {
                isReady = true;
                // Set, and keepWaiting read again, inside the monitor, so a release that came
                // after the check above skips the wait and a later notifyAll cannot slip in
                // before wait.
                isWaiting = true;
                if (keepWaiting) this.wait(mwt);
                isWaiting = false;
            }

            Logger.trace(this,"Working ... ");

        } else
            Logger.trace(this, new StringBuffer(
                    "Waiting's skipped due to keep_waiting: ").append(
                    keepWaiting).toString());

        // Rearmed after each call, so a release cancels only one wait.
        keepWaiting = true;
    }

    /**
     * release()
     */
    public void release() {

        keepWaiting = false;

        final int MAX_TRY_TO_FINISH_RELEASE = 3;
        int counter = MAX_TRY_TO_FINISH_RELEASE;

        // Up to 3 notifyAll rounds, stopping early once isWaiting is false; a worker not yet
        // inside the monitor is caught instead by the keepWaiting recheck in waiting.
        do {
            synchronized (this) {
                notifyAll();
            }

            Thread.yield();
        } while (isWaiting && (--counter != 0));
    }

    /**
     * checks if this method is ever active
     * 
     * @return boolean
     */
    public boolean isReady() {
        return isReady;
    }

    public String getName() {
        return threadName;
    }

    /**
     * 
     * @param from
     * @param delta
     * @return
     */
    public static final long getRandomTime(long from, final long delta,
            final long multiplier) {

        // The result is in [multiplier*from, multiplier*(from+delta)); getRandTime's (5, 15,
        // 60000) yields 5 to under 20 minutes in ms.
        double period = (multiplier * (from + delta * Math.random()));

        return (long) period;
    }

    /**
     * 
     * @return
     */
    public static final long getRandTime() {
        return getRandomTime(5, 15, 60 * 1000);
    }

    /**
     * 
     * @return
     */
    public static final long getWaitTime() {
        return getRandTime();
    }

    public volatile boolean isReady = true;

    private String threadName = null;

    protected volatile boolean isWaiting = false;
    protected volatile boolean keepRunning = true;
    protected volatile boolean keepWaiting = true;

    public static final int MILLIS_IN_SEC = 1000;

    private static final int MAX_MS_TO_FINISH_THREAD = 505;
    
  private static final Log log  = LogService.getLog( ThreadWorker.class );

  public String toString(){
      return getClass().getName();
  }

public int getPriority() {
    return priority;
}

/**
 * Only stored; nothing in this class applies it to a thread.
 */
public void setPriority(int priority) {
    this.priority = priority;
}
}
