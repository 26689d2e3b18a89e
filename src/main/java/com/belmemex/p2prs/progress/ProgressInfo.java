package com.belmemex.p2prs.progress;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.replica.ReplicaInfo;

/**
 * Counters for one replica or for a whole replica type; updateTotalBytesTransferred keeps the
 * transferred count at or below totalSize and counts any excess separately.
 */
public final class ProgressInfo
{
	/**
	 * Sets only the stream size; type and replica stay null, so dump leaves out the type column.
	 */
	public ProgressInfo(int size)
	{
		this.streamSize = size;
	}
	
	public ProgressInfo(ReplicaInfo replicaInfo)
	{
		RSErrMessage.throwNullPointerException(replicaInfo);
		
		this.replicaInfo = replicaInfo;
		this.totalSize = replicaInfo.getSize();
		this.replicaType = replicaInfo.getType();
	}
	
	public ProgressInfo(String replicaType)
	{
		RSErrMessage.throwNullPointerException(replicaType);
		
		this.replicaType = replicaType;
	}
	
	/**
	 * <p> The <b>getStreamBytesTransferred</b> method returns number of bytes
	 * been transferred per stream. </p> 
	 */
	public final long getStreamBytesTransferred()
	{
		return this.streamBytesTransferred;
	}
	
	/**
	 * <p> The <b>getStreamSize</b> method returns current stream size. </p> 
	 */
	public final long getStreamSize()
	{
		return this.streamSize;
	}
	
	/**
	 * <p> The <b>getTotalBytesTransferred</b> method returns number of bytes
	 * been transferred for all streams. </p> 
	 */
	public final long getTotalBytesTransferred()
	{
		return this.totalBytesTransferred;
	}
	
	/**
	 * <p> The <b>getReplicaInfo</b> method returns replica metadata. Refer to
	 * <b>ReplicaInfo</b> for further details. </p> 
	 */
	public final ReplicaInfo getReplicaInfo()
	{
		return this.replicaInfo;
	}
	
	public final ProgressInfo setStreamBytesTransferred(long streamBytesTransferred)
	{
		this.streamBytesTransferred = streamBytesTransferred;
		return this;
	}
	
	public final ProgressInfo setTotalBytesTransferred(long totalBytesTransferred)
	{
		this.totalBytesTransferred = totalBytesTransferred;
		return this;
	}
	
	/**
	 * <p> The <b>getReplicaType</b> method returns replica type. </p> 
	 */
	public final String getReplicaType()
	{
		return this.replicaType;
	}
	
	public final ProgressInfo setReplicaType(String replicaType)
	{
		this.replicaType = replicaType;
		return this;
	}
	
	/**
	 * Unlike the constructor, nothing checks for null here, so a null argument throws at getType.
	 * Type and total size are overwritten, dropping earlier updateTotalSize additions.
	 */
	public final ProgressInfo setReplicaInfo(ReplicaInfo replicaInfo)
	{
		this.replicaInfo = replicaInfo;
		this.replicaType = replicaInfo.getType();
		this.totalSize = replicaInfo.getSize();
		return this;
	}
	
	public final ProgressInfo setStreamSize(long streamSize)
	{
		this.streamSize = streamSize;
		return this;
	}
	
	public final long getTotalSize()
	{
		return this.totalSize;
	}
	
	public final ProgressInfo setTotalSize(long totalDataSize)
	{
		this.totalSize = totalDataSize;
		return this;
	}
	
	/**
	 * Grows the total as more data of this type is announced; a negative count shrinks it.
	 */
	public final ProgressInfo updateTotalSize(long additionalByteCount)
	{
		this.totalSize = this.totalSize + additionalByteCount;
		
		Logger.trace(this, new StringBuffer("TYPE|ADDB|TS: ").append(this.replicaType).append("|").append(additionalByteCount).append("|").append(this.totalSize).toString());
		return this;
	}
	
	/**
	 * Clamps at totalSize. Example: total 100, transferred 90, add 30 gives 120, so 20 goes to
	 * totalSizeCausedByErrors and the transferred count becomes 100.
	 */
	public final ProgressInfo updateTotalBytesTransferred(long additionalByteCount)
	{
		// The volatile fields are read and written in separate steps, so concurrent callers must
		// serialize updates or increments can be lost.
		this.totalBytesTransferred = this.totalBytesTransferred + additionalByteCount;
		if(this.totalBytesTransferred > this.totalSize)
		{
			this.totalSizeCausedByErrors += this.totalBytesTransferred - this.totalSize; 
			this.totalBytesTransferred = this.totalSize;
		}
		
		Logger.trace(this, new StringBuffer("TYPE|ADDB|TBT: ").append(this.replicaType).append("|").append(additionalByteCount).append("|").append(this.totalBytesTransferred).toString());
		return this;
	}
	
	public final long getTotalSizeCausedByErrors()
	{
		return this.totalSizeCausedByErrors;
	}
	
	/**
	 * Shrinks totalSize to what actually arrived, e.g. total 100 with 80 transferred becomes 80,
	 * after which isAligned returns true.
	 */
	public final void align()
	{
		Logger.trace(this, new StringBuffer("{ PROGRESS ALIGNMENT TS|TBT: ").append(this.totalSize).append("|").append(this.totalBytesTransferred).toString());
		this.totalSize = this.totalBytesTransferred;
		Logger.trace(this, new StringBuffer("} PROGRESS ALIGNMENT: ").append(this.totalSize).toString());
	}
	
	public final boolean isAligned()
	{
		return this.totalSize == this.totalBytesTransferred;
	}
	
	/**
	 * Column order follows the header text; when replicaType is null its column and separator are
	 * left out.
	 */
	public final StringBuffer dump()
	{
		StringBuffer dumpBuffer = new StringBuffer(64);
		dumpBuffer.append("Type|TS|SS|TBT|SBT|TSE: ");
		
		if(this.replicaType != null) dumpBuffer.append(this.replicaType).append("|");
		dumpBuffer.append(this.totalSize).append("|");
		dumpBuffer.append(this.streamSize).append("|");
		dumpBuffer.append(this.totalBytesTransferred).append("|");
		dumpBuffer.append(this.streamBytesTransferred).append("|");
		dumpBuffer.append(this.totalSizeCausedByErrors);
		return dumpBuffer;
	}
	
	/**
	 * <p> The <b>replicaType</b> attribute holds type of replica or group of replicas, progress of which is calculated.
	 */
	private String replicaType = null;
	
	/**
	 * <p> The <b>replicaInfo</b> attribute holds descriptor of replica, progress of which is calculated.
	 * Can be a <b>null</b> if a group of replica is picked up rather than single replica.
	 */
	private ReplicaInfo replicaInfo = null;
	
	/**
	 * <p> The <b>totalSize</b> attribute holds total size of replica or group of
	 * replica of given type, progress of which is calculated.
	 */
	private volatile long totalSize = 0;
	
	/**
	 * <p> The <b>streamSize</b> attribute holds size of current stream.
	 */
	private volatile long streamSize = 0;
	
	/**
	 * <p> The <b>*bytesTransferred</b> attributes hold number of bytes already been transferred.
	 */
	private volatile long totalBytesTransferred = 0;
	private volatile long streamBytesTransferred = 0;
	
	/**
	 * <p> The <b>totalSizeCausedByErrors</b> attribute holds bytes transferred beyond the total size.
	 */
	private volatile long totalSizeCausedByErrors = 0;
}
