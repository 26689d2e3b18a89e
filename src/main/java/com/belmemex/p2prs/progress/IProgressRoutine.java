package com.belmemex.p2prs.progress;

/**
 * <p>A routine notified of the transfer progress of the replicas its filter selects.</p>
 */
public interface IProgressRoutine
{
	/**
	 * <p>The <b>getFilter</b> method returns the replica type and the level of detail the
	 * routine is notified about.</p>
	 */
	public ProgressFilter getFilter();

	/**
	 * <p>The <b>update</b> method is called with the current progress info.</p>
	 * @return a progress status the caller keeps (the built-in routines return 1)
	 */
	public int update( ProgressInfo progressInfo );
}
