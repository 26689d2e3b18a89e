package com.belmemex.p2prs.protocol;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * 
<b>MessagingProtocol</b> class is intended to make procedures for
 * representing requests and responses on progress of message handling. 
 */
@SuppressWarnings("unchecked")
public final class MessagingProtocol
{
	/**
	 * <p>The <b>MessagingProtocol</b> constructor does not do anything now.</p>
	 */
	private MessagingProtocol()
	{
		super();
	}

	/**
	 * <p>The <b>toMessagingProtocol</b> method converts message code to
	 * to protocol object.
	 */
	public static MessagingProtocol toMessagingProtocol(short messageCode)
	{
		// Builds an instance carrying only a code, with no peer or replicas, for use with
		// getStatus or toStatusMessage.
		MessagingProtocol pp = new MessagingProtocol();
		pp.messageCode = messageCode;
		return pp;
	}

	///////////////////////////////////////////////////
	// Handle Replica Request (HR)
	///////////////////////////////////////////////////
	
	public static MessagingProtocol toHrRequest(ResultSet rs, PeerInfo peerInfo, IStorageManager storageManager)
	{
		MessagingProtocol pp = new MessagingProtocol();
		
		try
		{
			// Header is "code;peerCode"; each replica then adds eight fields: ruid, crc, type,
			// size, zipe, prio, multi and a data field that is empty unless the replica is
			// real-time.
			pp.createMessageHeader(MessagingProtocol.MC_HANDLE_REPLICA, peerInfo);
			
			ReplicaInfo replicaInfo = null;
			StringBuffer b64data = null;
			StringBuffer sb = new StringBuffer(DEF_BUFF_SIZE);
			
			while(rs.next())
			{
				// Numeric data:				
				long rpRuid = rs.getLong(IQueueManager.RP_RUID);
				long rpCrc = rs.getLong(IQueueManager.RP_CRC);
				String rpType = rs.getString(IQueueManager.RP_TYPE);
				long rpSize = rs.getLong(IQueueManager.RP_SIZE);
				boolean rpZipe = false;	
				String flagValue = rs.getString(IQueueManager.RP_ZIPE);
				// Flag columns count as true only when they read "1" once spaces are removed; null
				// or any other text is false.
				if(flagValue != null && flagValue.replaceAll(" ", "").equals("1")) rpZipe = true;
				int rpPrio = rs.getInt(IQueueManager.RP_PRIO);
				
				boolean rpMult = false;
				flagValue = rs.getString(IQueueManager.RP_MULTI);
				if(flagValue != null && flagValue.replaceAll(" ", "").equals("1")) rpMult = true;
				
				replicaInfo = ReplicaInfo.valueOf(pp.peerInfo);
				replicaInfo.setRuid(rpRuid)
							.setCrc(rpCrc)
							.setType(rpType);
				replicaInfo.setSize(rpSize)
							.setZipe(rpZipe)
							.setPrio(rpPrio)
							.setMulti(rpMult);
	
				if(false == rpMult) // Marked for SEND
				{
					Logger.trace(MessagingProtocol.class, new StringBuffer("SEND is used for: ").append(replicaInfo).toString());
				}	
				
				pp.replicas.add(replicaInfo);
				
				sb.append(rpRuid).append(';');
				sb.append(rpCrc).append(';');
				sb.append(rpType).append(';');
				sb.append(rpSize).append(';');
				sb.append(rpZipe).append(';');
				sb.append(rpPrio).append(';');
				sb.append(rpMult).append(';');
				
				// Real-time priority replicas carry their data inside the message...
				if(replicaInfo.isRtPrio() == true)
				{
					// Get data from file...
					FileInputStream rpfis = null;
					File replicaFile = storageManager.getReplica(replicaInfo);
					
					try
					{// Read file into byte array and encode it...
						rpfis = new FileInputStream(replicaFile);
						
						if(b64data == null) b64data = new StringBuffer(DEF_BUFF_SIZE);
						
						// The buffer is shared across rows, so the encoded text is cleared for
						// each replica to keep one replica's data out of the next.
						b64data.setLength(0);
						
						b64data.append(Base64.encodeBase64(rpfis.readAllBytes()));
						
						sb.append(b64data);					
					}
					catch(Exception e)
					{
						// A read failure keeps the replica in the list and leaves its data field
						// empty, so the receiver warns about missing bundled data.
						Logger.error(MessagingProtocol.class, e);
					}
					
					StreamUtils.closeInputStream(rpfis);
				} // if(replicaInfo.isRtPrio() ...
				
				// Closes the data field; a replica that is not real-time sends it empty.
				sb.append(';');
			} // while(rs.next())...
			
			// Example with peer code 7 and one plain replica: "10;7;5;9;t;3;false;0;false;;" and a
			// newline. With no rows the message is "10;7;" and a newline.
			pp.message.append(';').append(sb).append('\n');
		}
		catch(Exception e)
		{ // Do not need replicas any more...
			// Any failure drops both the collected replicas and the partly built message, so
			// callers never get a half-written request.
			pp.replicas.removeAllElements();
			pp.message.setLength(0);
			Logger.error(pp, e);			
		}
		
		Logger.trace(MessagingProtocol.class, new StringBuffer("Selected toHrRequest(): ").append(pp.replicas.size()).toString());
		
		return pp;
	}
	
	public static MessagingProtocol fromHrRequest(String request)
	{
		MessagingProtocol pp = new MessagingProtocol();
		
		try
		{
			String[] chunks = request.split(FD_STR);
			pp.parseMessageHeader(chunks);
			
			ReplicaInfo replicaInfo = null;
			pp.replicas = new Vector(chunks.length);
			for(int idx = MessagingProtocol.IDX_DATA_FIELDS; idx < chunks.length; idx++)
			{	
				replicaInfo = ReplicaInfo.valueOf(pp.peerInfo);
				// The for header's idx++ steps past the data field, so each pass consumes eight
				// fields.
				replicaInfo.setRuid(Long.valueOf(chunks[idx])); idx++;
				replicaInfo.setCrc(Long.valueOf(chunks[idx])); idx++;
				replicaInfo.setType(chunks[idx]); idx++;
				replicaInfo.setSize(Long.valueOf(chunks[idx])); idx++;
				replicaInfo.setZipe(Boolean.valueOf(chunks[idx])); idx++;
				// Priority must fit a byte, -128 to 127; a larger value throws and the catch
				// empties the whole list.
				replicaInfo.setPrio(Byte.valueOf(chunks[idx]).byteValue()); idx++;
				replicaInfo.setMulti(Boolean.valueOf(chunks[idx])); idx++;
				
				// The data field may be missing at the end of the message or empty; either leaves
				// rtData null.
				if(idx < chunks.length && chunks[idx].length() > 0)
				{
					byte[] rtdata = Base64.decodeBase64(chunks[idx]);
					replicaInfo.setRtData(rtdata);				
				}
				
				// Only a warning: a replica with priority 64 or more and no data is still added.
				if(replicaInfo.getPrio() >= ReplicaInfo.REAL_TIME_PRIORITY && replicaInfo.getRtData() == null)
				{
					Logger.warning(MessagingProtocol.class, new StringBuffer("No bundled data with RT replica: ").append(replicaInfo).toString());	
				}
					
				pp.replicas.add(replicaInfo);
			}
		}
		catch(Exception e)
		{
			pp.replicas.removeAllElements();
			Logger.error(pp, e);			
		}
		
		return pp;
	}

	
	/**
	 * <p>The <b>toHrResponse</b> creates message indicating progress of request
	 * handling.</p>
	 */
	public StringBuffer toHrResponse()
	{
		ReplicaInfo replicaInfo = null;
		// Capacity guess of 12 characters per replica; the buffer grows if RUIDs are longer.
		StringBuffer sb = new StringBuffer((10 + 2) * replicas.size()); // Estimated RUID length plus a semicolon
		
		for(int idx = 0; idx < replicas.size(); idx++)
		{
			replicaInfo = (ReplicaInfo) replicas.get(idx);
			sb.append(replicaInfo.getRuid()).append(';');
		}
			
		// Result is the success code followed by the RUIDs, e.g. "11;5;8;" and a newline for two
		// handled replicas.
		StringBuffer response = toStatusMessage(true, sb.toString());
		return response;
	}
	
	/**
	 * <p>The <b>fromHrResponse</b> method parses message indicating progress
	 * of data request handling and fills internal collection with replicas.</p>
	 */
	public void fromHrResponse(String response)
	{
		// Cleared first, so after a bad token only the RUIDs read before it remain.
		replicas.removeAllElements();
		
		try
		{
			String[] tokens = response.split(FD_STR);
			
			if(tokens.length > 1)
			{
				ReplicaInfo replicaInfo = null;
				// Token 0 is the status code and every later token must be a RUID. Replicas get
				// this instance's peerInfo, which is null on an instance from toMessagingProtocol.
				for(int idx = 1; idx < tokens.length; idx++)
				{
					replicaInfo = ReplicaInfo.valueOf(Long.valueOf(tokens[idx]).longValue());
					replicaInfo.setPeerInfo(peerInfo);
					replicas.add(replicaInfo);
				}
			}
		}
		catch(Exception e)
		{
			Logger.error(this, e);
		}
	}

	
	///////////////////////////////////////////////////
	// Download Message (DL)
	///////////////////////////////////////////////////
	public static MessagingProtocol toDlMessage(ReplicaInfo replicaInfo, PeerInfo peerInfo)
	{
		MessagingProtocol pp = new MessagingProtocol();
		
		try
		{
			// Format "15;peerCode;ruid;size" and a newline, one replica per message.
			StringBuffer sb = pp.createMessageHeader(MessagingProtocol.MC_DOWNLOAD_DATA, peerInfo).append(';');
			sb.append(replicaInfo.getRuid()).append(';');
			sb.append(replicaInfo.getSize()).append('\n');
			pp.replicas.add(replicaInfo);
		}
		catch(Exception e)
		{
			Logger.error(pp, e);			
		}
		
		return pp;
	}
	
	public static MessagingProtocol fromDlMessage(String message)
	{
		MessagingProtocol pp = new MessagingProtocol();
		
		try
		{
			String[] chunks = message.split(FD_STR);
			pp.parseMessageHeader(chunks);
			
			ReplicaInfo replicaInfo = null;
			pp.replicas = new Vector(chunks.length);
			// Reads ruid and size pairs; an unpaired trailing field throws, which is logged, and
			// pairs read before it are kept.
			for(int idx = MessagingProtocol.IDX_DATA_FIELDS; idx < chunks.length; idx++)
			{			
				replicaInfo = ReplicaInfo.valueOf(pp.peerInfo);
				replicaInfo.setRuid(Long.valueOf(chunks[idx])); 
				idx++;
				replicaInfo.setSize(Long.valueOf(chunks[idx])); 
				pp.replicas.add(replicaInfo);
			}
		}
		catch(Exception e)
		{
			Logger.error(pp, e);			
		}
		
		return pp;
	}
	
	///////////////////////////////////////////////////
	// Register Peer (RP)
	///////////////////////////////////////////////////
	
	public static MessagingProtocol toRpRequest(PeerInfo peerInfo)
	{
		MessagingProtocol pp = new MessagingProtocol();
		
		try
		{
			StringBuffer messageBuffer = pp.createMessageHeader(MessagingProtocol.MC_REGISTER_PEER, peerInfo).append(';');
			
			// The serialized peer travels as one field; getBytes and new String use the platform
			// default charset, so sender and receiver must share it.
			String zpi = Base64.encodeBase64(peerInfo.serialize().getBytes());
			messageBuffer.append(zpi).append('\n');
		}
		catch(Exception e)
		{
			Logger.error(MessagingProtocol.class, e);
		}
		
		return pp;
	}
	
	public static MessagingProtocol fromRpRequest(String request)
	{
		MessagingProtocol pp = new MessagingProtocol();
		
		// Outside the try, so a null request throws to the caller instead of being logged.
		String[] chunks = request.split(FD_STR);
		try
		{
			pp.parseMessageHeader(chunks);
			// Replaces the peer built from the header code with the full peer decoded from field
			// 2.
			pp.peerInfo = PeerInfo.valueOf(new String(Base64.decodeBase64(chunks[MessagingProtocol.IDX_DATA_FIELDS])));
		}
		catch(Exception e)
		{
			Logger.error(MessagingProtocol.class, e);
		}
		
		return pp;
	}
	
	///////////////////////////////////////////////////
	// Protocol's business logic related
	///////////////////////////////////////////////////
	
	private StringBuffer createMessageHeader(short messageCode, PeerInfo peerInfo)
	{// Define a message that should be sent across network...
		// Appends without clearing message, so it runs once per instance; a null peerInfo throws
		// here and is caught by the calling builder.
		this.peerInfo = peerInfo;
		this.messageCode = messageCode;
		this.message.append(this.messageCode).append(';');
		this.message.append(this.peerInfo.getCode());
		
		return this.message;
	}
	
	private void parseMessageHeader(String[] chunks)
	{
		// Field 0 is the message code and field 1 the peer code; peerInfo is built from that code
		// alone.
		this.messageCode = Short.valueOf(chunks[MessagingProtocol.IDX_MESSAGE_CODE]);
		
		this.peerInfo = PeerInfo.valueOf(Long.valueOf(chunks[MessagingProtocol.IDX_PEER_CODE]).longValue());
	}
	
	/**
	 * <p>The <b>getReplicas</b> method returns internal collection of replicas.</p>
	 */
	public Vector getReplicas()
	{
		return this.replicas;
	}

	/**
	 * <p>The <b>getMessageCode</b> method returns message code.</p>
	 */
	public short getMessageCode()
	{
		return this.messageCode;
	}

	/**
	 * <p>The <b>getMessage</b> method returns string representation of protocol.</p>
	 */
	public StringBuffer getMessage()
	{
		return this.message;
	}

	/**
	 * <p>The <b>getCode</b> method returns code, representing progress of message
	 * handling.</p>
	 */
	public static long getCode(String response, int which)
	{// Return the numeric field at the given position of the response.
		long code = 0;
		int idxp = 0, idxn = 0;
		String scode = null;
		
		// Walks separators up to field "which". Example: getCode("11;42;7", 1) returns 42, but
		// getCode("11;42;7", 2) returns INVALID_CODE because the last field has no ';' after it.
		for(int iter = 0; iter <= which; iter++)
		{
			try
			{
				idxn = response.indexOf(FD_CHAR, idxp);
				// A missing separator means the field is not there; the search does not start over.
				if(idxn == -1)
				{
					code = INVALID_CODE;
					break;
				}
				if(iter == which)
				{
					scode = response.substring(idxp, idxn);
					code = Long.valueOf(scode);
				}
				else
				{
					idxp = idxn+1;
				}
			}
			catch(Exception e)
			{
				code = INVALID_CODE;
				break;
			}
		}
		
		return code;
	}

	public StringBuffer toStatusMessage(boolean isOK, String data)
	{// Status code is the message code plus the success or failure offset.
		// Status is the message code plus an offset: for MC_HANDLE_REPLICA (10) success is 11 and
		// failure 12; message codes sit 5 apart, so these never clash with another code.
		int status = MessagingProtocol.MC_FAILURE;
		
		if(isOK)
		{
			status = this.messageCode + MessagingProtocol.MC_SUCCESS;
		}
		else
		{
			status += this.messageCode;
		}
		
		// One buffer per instance, reused: the returned reference is overwritten by the next call.
		if(this.status == null) this.status = new StringBuffer(0x20);
		
		this.status.setLength(0); this.status.append(status);
		
		if(data != null) this.status.append(';').append(data);
		
		this.status.append('\n');
		
		return this.status;
	}
	
	/**
	 * <p>		The <b>getStatus</b> method returns status representation, comes from
	 * 			opposite side. It allows for responsive consumer to get progress info.</p>
	 */
	public boolean getStatus(String response)
	{
		boolean isOK = false;
		
		try
		{
			if(response != null)
			{
				Logger.trace(this, new StringBuffer("getStatus() of ").append(response).toString());
				
				short ms = 0;
				int idx = response.indexOf(FD_CHAR);
				
				if(-1 != idx)
				{
					// The first field is the status; a response without ';' is parsed whole, and
					// non-numeric text yields false.
					ms = Short.valueOf(response.substring(0, idx));
				}
				else
				{
					ms = Short.valueOf(response);
				}
				
				// Only messageCode + MC_SUCCESS counts; a failure code or another message's code
				// gives false.
				isOK = ms == (this.messageCode + MC_SUCCESS);
			}
		}
		catch(Exception e)
		{
			Logger.error(this, e);
		}
		
		return isOK;
	}
	
	public PeerInfo getPeerInfo()
	{
		return this.peerInfo;
	}
	
	protected PeerInfo peerInfo = null;
	
	/**
	 * 
<b>status</b> attribute holds buffer with status information.
	 */
	protected StringBuffer status = null;
	
	/**
	 * <p>The <b>replicas</b> property holds internal collection of replicas.</p>
	 */
	protected Vector replicas = new Vector();
	
	/**
	 * <p>The <b>messageCode</b> property holds code of transaction, i.e. request
	 * or response type.</p>
	 */
	protected short messageCode = 0;

	/**
	 * <p>The <b>message</b> field holds string representation of protocol.</p>
	 */
	protected StringBuffer message = new StringBuffer(DEF_BUFF_SIZE);
																 
	/**
	 * <p>The <b>IDX_*</b> constants define index of message elements */
	public static final byte IDX_MESSAGE_CODE = 0;
	public static final byte IDX_PEER_CODE    = 1;
	/**
	 * Fields from index 2 onward carry the payload.
	 */
	public static final byte IDX_DATA_FIELDS  = 2;
	
	// Invalid code value
	public static final short INVALID_CODE = 0x00;
	
	// Common codes for request and response
	public static final short MC_SUCCESS = 0x01;
	public static final short MC_FAILURE = 0x02;
	
	public static final short MC_HANDLE_REPLICA  = 0x0A;
	public static final short MC_DOWNLOAD_DATA   = 0x0F;
	public static final short MC_REGISTER_PEER   = 0x14;
	
	// String representation related
	public static final char EOL_MESSAGE = '\n';
	public static final char FD_CHAR = ';';
	/**
	 * Used as a split pattern; ';' has no special meaning there, and split drops trailing empty
	 * fields.
	 */
	public static final String FD_STR = ";";
	
	private static final int DEF_BUFF_SIZE = 512;
} // End of MessagingProtocol class definition
