/*
 * Holds one replica's descriptor (maker peer, ruid, type, size, CRC, priority and flags) with
 * chaining setters that return this. A replica is identified by its ruid, which by default is the
 * GMT creation time in milliseconds, so getCreationTime() turns it back into a calendar. equals
 * compares ruids only, while hash() mixes the ruid with the maker code to form the value
 * QueueMaintainer matches against RP_CODE. NULL_INFO and DUMMY_INFO mark empty and dummy
 * descriptors.
 */
package com.belmemex.p2prs.replica;

import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 *	Information describing a replica: its maker, ruid, type, size and flags.
 */
public class ReplicaInfo 
	{
		protected ReplicaInfo() {}
		
		/**
		 * Constructor of inbound ReplicaInfo;
		 * @param peerInfo
		 * @param ruid
		 * @param type
		 */
		public ReplicaInfo(final PeerInfo peerInfo, final long ruid, final String type) 
			{
				RSErrMessage.throwNullPointerException(peerInfo);
				RSErrMessage.throwNullPointerException(type);
				// Passing null for an empty string makes the same null check reject empty types,
				// so this constructor refuses both null and empty types.
				RSErrMessage.throwNullPointerException((type.length() == 0) ? null : type);
			
				this.type  	= type;
				this.ruid 	= ruid;
				this.peerInfo = peerInfo;
			}

		/**
		 *	Standard constructor; ruid is the current GMT time in millis.
		 * @param peerInfo
		 * @param type
		 */
		public ReplicaInfo(final PeerInfo peerInfo, final String type)
			{
				RSErrMessage.throwNullPointerException(peerInfo);
				RSErrMessage.throwNullPointerException(type);
				RSErrMessage.throwNullPointerException((type.length() == 0) ? null : type);
				
				// Calendar millis are counted from the epoch whatever the zone. Two infos made in
				// the same millisecond therefore get the same ruid and compare equal.
				this.ruid = getCurrentTime().getTimeInMillis();
				this.type = type;
				this.peerInfo = peerInfo;
			}

		/**
		 * Leaves ruid at 0, so the result reports isEmpty() as true until setRuid is called.
		 */
		public static final ReplicaInfo valueOf(PeerInfo peerInfo)
		{
			RSErrMessage.throwNullPointerException(peerInfo);
			ReplicaInfo replicaInfo = new ReplicaInfo();
			replicaInfo.peerInfo = peerInfo;
			
			return replicaInfo;
		}
		
    /**
     * Convert ruid to ReplicaInfo.
     * @param ruid
     * @return ReplicaInfo.
     */
    public static final ReplicaInfo valueOf(long ruid)
    	{
	    	ReplicaInfo replicaInfo = new ReplicaInfo();
		    // Uses maker code 0 until setPeerInfo replaces it; until then, hash() and
		    // getMakerCode() read code 0.
		    replicaInfo.peerInfo = PeerInfo.valueOf(0L);
		    replicaInfo.ruid = ruid;
		    
		    return replicaInfo;
    	}
		
		public String toString()
			{
			 	// The buffer is reused across calls and reset each time. For maker 7 and ruid
			 	// 1000, the result is 7/1000.
			 	if (toString == null)
			 		{
			 			toString = new StringBuffer(32);
			 		}
			 	toString.setLength(0);
				toString.append(getMakerCode()).append("/").append(this.ruid);
				
				return toString.toString();
			}
		
		public String makeName()
			{
				return toString();
			}

		public long hash()
			{
				// Packs the first 8 ruid bytes and then the first 8 maker-code bytes into one
				// 16-byte array before hashing. The same ruid from two different makers therefore
				// gives different inputs. A null peerInfo throws here.
				byte[] bruid = SecurityUtils.convert(ruid);
				byte[] bcode = SecurityUtils.convert(peerInfo.getCode());
				byte[] hash = new byte[16];
				
				System.arraycopy(bruid, 0, hash, 0, 8);
				System.arraycopy(bcode, 0, hash, 8, 8);
				
				return SecurityUtils.longHash(hash);
			}
		
		/**
		 * @return a time with GMT zone.
		 */
		public static Calendar getCurrentTime()
			{
				return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			}

		public Calendar getCreationTime()
			{
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.setTimeInMillis(ruid);
				return calendar;
			}

		public long getMakerCode()
			{
				return peerInfo.getCode();
			}
		
		public long getSize()
			{
				return size;
			}

		public Long getLSize()
			{
				// Boxes size once and caches the result; setSize refreshes the cache.
				if (lsize == null)
					{
						lsize = new Long(size);
					}
				return lsize;
			}

		public long getRuid()
			{
				return ruid;
			}

		public String getType()
			{
				return type;
			}

		public boolean getDlst()
			{
				return dlst;
			}

		public int getPrio()
			{
				return priority;
			}

		public PeerInfo getPeerInfo()
			{
				return peerInfo;
			}

		public ReplicaInfo setPeerInfo(final PeerInfo peerInfo)
			{
				RSErrMessage.throwNullPointerException(peerInfo);
				this.peerInfo = peerInfo;
				return this;
			}

		public ReplicaInfo setRuid(final long ruid)
			{
				this.ruid = ruid;
				return this;
			}

		public ReplicaInfo setSize(final long size)
			{
				this.size = size;
				lsize = new Long(size);
				return this;
			}

		public ReplicaInfo setType(final String type)
			{
				RSErrMessage.throwNullPointerException(type);
				RSErrMessage.throwNullPointerException((type.length() == 0) ? null : type);
				this.type = type;
				return this;
			}
		
		public ReplicaInfo setDlst(final boolean dlst)
			{
				this.dlst = dlst;
				return this;
			}
		
    public ReplicaInfo setPrio(final int priority)
	    {
	    	this.priority  = priority;
				return this;
	    }

		/**
		 * @return dump line of the replica's info fields.
		 */
		public StringBuffer dump()
			{
				StringBuffer buffer = new StringBuffer(64);
				
				buffer.append("Ruid|CRC4|Size|Zipe|Prio|Type|Dlst|Mult|Peer -> ");
				buffer.append(ruid).append("|").append(crc).append("|").append(size).append("|");
				buffer.append(zipe).append("|").append(priority).append("|").append(type).append("|");
				buffer.append(dlst).append("|").append(multi).append("|").append(peerInfo);
				
				return buffer;
			}

		public boolean isEmpty()
			{
				// True when ruid equals NULL_INFO (0), as left by the protected constructor and by
				// valueOf(PeerInfo).
				return (NULL_INFO == ruid);
			}
		
    public byte[] getRtData()
	    {
    		return this.rtData;
	    }
    
    public ReplicaInfo setRtData(final byte[] rtData)
	    {
    		this.rtData = rtData;
    		return this;
	    }
		
	  public boolean getZipe()
	    {
	    				return zipe;
	    }
	  
	  public ReplicaInfo setZipe(final boolean compressed)
	    {
	    				this.zipe = compressed;
	    				return this;
	    }
	  
	  public boolean getMulti()
	    {
	    				return multi;
	    }

	  public ReplicaInfo setMulti(final boolean multi)
	    {
	    				this.multi = multi;
	    				return this;
	    }

	  public boolean isDummy()
	    {
	    	 // Both the ruid and the maker code must equal DUMMY_INFO (-1).
	    	 return (ruid == DUMMY_INFO) && (peerInfo.getCode() == DUMMY_INFO);
	    }

    public boolean equals(Object obj)
      {
      			if (obj instanceof ReplicaInfo)
      				{
      					// Only ruids are compared, so infos from different makers with the same
      					// ruid are equal. Arguments that are not ReplicaInfo fall back to
      					// identity.
      					return (((ReplicaInfo)obj).getRuid() == ruid);  
      				}
      			else
      				{
      					return super.equals(obj);
      				}
      }
    
    public boolean isRtPrio()
	    {
    		// Priority 64 or above counts as real time: HIGH_PRIORITY (32) does not, while
    		// TOP_PRIORITY (127) does.
    		return priority >= REAL_TIME_PRIORITY;
	    }

    public long getCrc()
      {
      			return crc;
      }

    public ReplicaInfo setCrc(final long crc)
      {
      			this.crc = crc;
      			return this;
      }

		protected volatile long size         		= 0;
		protected volatile long crc          		= 0;
		protected volatile Long lsize        		= null;
		protected volatile String type       		= null;
		protected volatile byte[] rtData     		= null;
		protected volatile boolean dlst      		= false;
		protected volatile boolean zipe      		= false;
		/**
		 * Replicas default to multi; QueueMaintainer overrides the value from the RP_MULTI column.
		 */
		protected volatile boolean multi					= true;
		protected volatile long ruid       	 		= 0;
		protected volatile PeerInfo peerInfo 		= null;
		protected volatile StringBuffer toString 	= null;
		protected volatile int priority      	 	= 0;
		
		public static final long NULL_INFO      = 0; 
		public static final long DUMMY_INFO     = -1; 
		
		/**
		 * The priority scale spans the signed byte range, while priority itself is an int and
		 * setPrio accepts any value.
		 */
		public static final byte BOTTOM_PRIORITY 			= -128;
		public static final byte LOWEST_PRIORITY 			= -64;
		public static final byte LOW_PRIORITY    			= -32;
		public static final byte NORMAL_PRIORITY 			= 0;
		public static final byte HIGH_PRIORITY   			= 32;
		public static final byte REAL_TIME_PRIORITY		= 64;
		public static final byte TOP_PRIORITY    			= 127;
	}
