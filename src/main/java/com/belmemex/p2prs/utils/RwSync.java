package com.belmemex.p2prs.utils;

import com.belmemex.icelog.Logger;

import java.util.LinkedList;

/**
 * The RwSync class is a variant of Reader/Writer locks.
 */

public class RwSync{
    public static final int RELEASED = 0;
    public static final int SELECT = 1;
    public static final int UPDATE = 2;

    /** number of active readers */
    private int active_readers = 0;

    /** number of active writers (zero or one) */
    private int active_writers = 0;

    /** number of waiting readers */
    private int waiting_readers = 0;

    /** number of times notifyReaders has admitted the waiting readers */
    private int reader_rounds = 0;

    /** List of wait locks for blocked writers */
    private final LinkedList writer_locks = new LinkedList();

    /**
     *  The RwSync() constructor.
     */
    public RwSync() { }

    /**
     * Request a reader sync.
     * Can wait if there are active writers or waiting writers.
     **/
    
    public synchronized void requestRead() {
    	
    	 // Readers are refused while a writer is active or queued, so a stream of new readers
    	 // cannot starve waiting writers.
    	 if ( ( active_writers == 0 )&&( writer_locks.size() == 0 ) ) {
             ++active_readers;
             return;
    	 }
    	 
    	 ++waiting_readers;
    	 final int round = reader_rounds;
    	 boolean interrupted = false;
    	 
		// Waits until notifyReaders, which counts the reader active, has run, re-checking every
		// 60 to 120 s (60000 × (1 + random)). An interrupt does not end the wait; it is set again
		// once access is held.
		while ( round == reader_rounds ) try {
			wait( ThreadManager.getRandomTime( 1, 1, 60*1000 ) );
		} catch (InterruptedException ie ) {
	          Logger.warning( ie.getMessage() ); 
	          interrupted = true;
		}
		if ( interrupted ) Thread.currentThread().interrupt();
    }
    
    /**
     * Acquires a read access only if it is available immediately.
     */
    public synchronized boolean requestImmediateRead() {
        if ( active_writers == 0 ) {
           if ( writer_locks.size() == 0 ) {
               ++active_readers;
               return true;
           }
           else return false;
        }
        else return false;
    }

    /**
     * Notify this RwSync that readr accomplished
     */
    public synchronized void readAccomplished() {
        // The last reader to leave hands access to the oldest queued writer.
        if (--active_readers == 0)
            notifyWriters();
    }

    /**
     * Request a writer sync.
     * If there is no ready access, the thread waits
     * on its own new lock object.
     **/

    public  void requestWrite() {
        // Each writer waits on its own lock, so notifyWriters can wake exactly the oldest one, in
        // arrival order. The lock's one element is set by notifyWriters when it hands access over.
        final boolean[] lock = new boolean[1];

	// The lock is held before the writer is queued. notifyWriters must take the same lock to
	// notify, so it cannot fire before lock.wait releases it.
	synchronized (lock) { 
	    boolean okay_to_write;
	    synchronized (this) {
		okay_to_write = writer_locks.size() == 0 &&
		    active_readers == 0 && active_writers == 0;

		if (okay_to_write) {
		    ++active_writers;
		    return; 
		}
		else
		    writer_locks.addLast(lock);
	    }

				    
			boolean interrupted = false;
			// Waits until notifyWriters has counted this writer active, re-checking every 60 to
			// 120 s. An interrupt does not end the wait; it is set again once access is held.
			while ( !lock[0] ) try {	 
		                lock.wait( ThreadManager.getRandomTime( 1, 1, 60*1000 ) ); 
			} catch (InterruptedException ie ) {
		          Logger.warning( ie.getMessage() ); 
		          interrupted = true;
			}
			if ( interrupted ) Thread.currentThread().interrupt();
	}
    }


    /**
     * Acquires a write access only if it is available immediately.
     */
    public synchronized boolean requestImmediateWrite() {
        boolean okay_to_write = writer_locks.size() == 0 &&
            active_readers == 0 && active_writers == 0;

        if (okay_to_write) {
            ++active_writers;
            return true;
        }
        else
            return false;
    }
    
    /**
     * Notify this RwSync that writer accomplished
     */
    
    public synchronized void writeAccomplished() {
        // After a write, all waiting readers go first. Queued writers run only when no reader is
        // waiting.
        --active_writers;
        if (waiting_readers > 0)
            notifyReaders();
        else
            notifyWriters();
    }


    /**
     *  Readers have preference: all waiting readers are admitted at once.
     */

    private final void notifyReaders() {
        active_readers += waiting_readers;
        waiting_readers = 0;
        ++reader_rounds;
        notifyAll();
    }

    private final void notifyWriters() {
        if (writer_locks.size() > 0) {
            final Object oldest = writer_locks.removeFirst();
            // Counted active before being woken, so no other request can take access in between.
            ++active_writers;
            synchronized (oldest) { ((boolean[]) oldest)[0] = true; oldest.notify(); }
        }
    }
    
}//end of class
