package com.belmemex.p2prs.progress;

import com.belmemex.icelog.Logger;

/**
 * <p>The ProgressRI class binds a progress routine to its progress info.</p>
 */
public final class ProgressRI
{
	/**
	 * <p>Creates progress info for the replica type given by the routine's filter.</p>
	 */
	public ProgressRI(IProgressRoutine progressRoutine)
	{
		// Routine and filter must be non-null; the info's replica type is copied from the filter
		// once, here.
		this.progressRoutine = progressRoutine;
		this.progressInfo = new ProgressInfo(progressRoutine.getFilter().getData());
		
		Logger.trace(this, new StringBuffer("CTOR for ProgressRI() ")
							.append("PROGRESS DATA|ROUTINE: ")
							.append(progressRoutine.getFilter().getData())
							.append("|")
							.append(progressRoutine)
							.append("|")
							.append(this).toString());
	}
	
	/**
	 * <p> The <b>setProgressRoutine</b> method replaces the progress routine. </p> 
	 */
	public void setProgressRoutine(IProgressRoutine progressRoutine)
	{
		// Only the routine changes; the ProgressInfo keeps the type and counters taken from the
		// original routine's filter.
		this.progressRoutine = progressRoutine;
	}
	
	/**
	 * <p> The <b>getProgressInfo</b> method returns progress info to be supplied to progress routine. </p> 
	 */
	public ProgressInfo getProgressInfo()
	{
		return this.progressInfo;
	}
	
	/**
	 * <p> The <b>getProgressRoutine</b> method returns progress routine itself. </p> 
	 */
	public IProgressRoutine getProgressRoutine()
	{
		return this.progressRoutine;
	}
	
	/**
	 * <p>The <b>progressInfo</b> attribute holds progress data for the routine.</p>
	 */
	private ProgressInfo progressInfo = null;
	
	/**
	 * <p> The <b>progressRoutine</b> attribute holds the routine being notified.
	 */
	private IProgressRoutine progressRoutine = null;
} // End of ProgressRI class definition
