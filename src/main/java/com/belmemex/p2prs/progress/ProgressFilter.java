package com.belmemex.p2prs.progress;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;

/**<p>
 * The <b>ProgressFilter</b> class is intended to specify what kind of
 * data the <b>ProgressRoutine</b> is being notified about, i.e. what
 * kind of information about replica the <b>ProgressRoutine</b> expects.</p>
 */
public class ProgressFilter
{
	/**
	 * <p>The <b>TOTAL_PROGRESS</b> constant tells to make
	 * notifications about total bytes transferred for all replicas of specified type. This means that overall
	 * progress is given for all replicas</p>
	 */
	public static final int TOTAL_PROGRESS = 0x01;
	
	/**
	 * <p>The <b>DETAILED_PROGRESS</b> constant tells to make
	 * notifications about progress of receiving replica data stream, i.e. bytes transferred by this stream per replica.
	 */
	public static final int DETAILED_PROGRESS = 0x02;
	
	/**
	 * <p>The <b>TOTAL_TYPE</b> constant is a service one and
	 * must be used by the system only. It indicates that progress must be calculated
	 * and notified for all replicas of all type.</p>
	 */
	public static final String TOTAL_TYPE = "__TOTAL_TYPE__";

	/**<p>
	 * The <b>ProgressFilter</b> constructor initializes progress filter.</p>
	 * 
	 * @param filterData - defines replica type filter, i.e. type of replica being
	 * notified about.
	 * @param progressLevel - defines filter level, i.e. what kind of information is
	 * specified in progress info that will be diffused.
	 */
	public ProgressFilter(String filterData, int progressLevel)
	{
		RSErrMessage.throwNullPointerException(filterData);
		
		this.data = filterData;
		// The level is a bit mask of TOTAL_PROGRESS and DETAILED_PROGRESS; either bit or both may
		// be set, and any other value is stored unchecked.
		this.level = progressLevel;
		Logger.trace(this, new StringBuffer("CTOR for ProgressFilter() FD|PL ").append(filterData).append("|").append(progressLevel).toString());
	}
/**
 * gets filter level.
 */
	public int getLevel()
	{
		return this.level;
	}
/**
 * gets filter data.
 */	
	public String getData()
	{
		return this.data;
	}
	
	/**
	 * Combines both levels, 0x01 | 0x02 = 0x03, under TOTAL_TYPE, so progress for every replica
	 * type is reported in total and in detail.
	 */
	public static final ProgressFilter TOTAL_FILTER = new ProgressFilter(TOTAL_TYPE, TOTAL_PROGRESS | DETAILED_PROGRESS);
	
	/**
	 * the <b>data</b> attribute is used to contain filter data.
	 */
	private String data;
	
	/**
	 * the <b>level</b> attribute is used to specify what kind of
	 * information the routine will get.
	 */
	private int level;
}
