package com.belmemex.p2prs.progress;

/**
 * Registration point for progress routines; each routine's ProgressFilter selects the replica type
 * and the level of detail it is given.
 */
public interface IProgressUpdater
{
	/**
	 * <p>The <b>register</b> procedure allows to install
	 * progress routine to be called when a delivery of every replica of this
	 * type is being started.</p>
	 */
	IProgressRoutine register(IProgressRoutine progressRoutine);
	
	/**
	 * <p>The <b>unregister</b> procedure allows to remove
	 * progress routine from notification list.</p>
	 */
	IProgressRoutine unregister(IProgressRoutine progressRoutine);
	
	public void updateProgressInfo(String replicaType, long bytesTransferred, long updatedStreamSize, boolean forced);
}
