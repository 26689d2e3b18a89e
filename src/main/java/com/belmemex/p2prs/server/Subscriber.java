package com.belmemex.p2prs.server;

import com.belmemex.core.thread.pool.BasicWorkerAdapter;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2prs.utils.ThreadWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * The class represents <B>SUBSCRIBER</B> thread which performs uploading
 * and inbound replicas processing for a subscribed client connection,
 * as well as peer registration.
 * <p><B>SUBSCRIBER</B> thread executes asynchronously through the
 * thread pool.
 * <p>Implementation of this class uses protocol defined by: {@link com.belmemex.p2prs.protocol.MessagingProtocol MessagingProtocol}.
 *
 * @see com.belmemex.p2prs.utils.ThreadWorker
 */
public final class Subscriber extends ThreadWorker
{
	
	/**
	 * Constructs an instance of <code>Subscriber</code>
	 * with parent {@link com.belmemex.p2prs.IReplicationService
	 * Replication Service Instance}.
	 * @param rsInstance parent Replication Service Instance
	 * @param rs owning Replication Server
	 */
	Subscriber (IReplicationService rsInstance, ReplicationServerImpl rs)
	{
		super (new StringBuffer("SB-").append(++counter).append("_").append(rsInstance.getServiceId()).toString());
		
		service			= rsInstance;
        progressInfo	= new ProgressInfo(INetClient.DEFAULT_STREAM_BUFF_SIZE);
		replicationServer	= rs;
	}
	
	/**
	 * Closes any open client connection and destructs the worker.
	 */
	public void destruct ()
	{
		client = StreamUtils.closeClient(client);
		super.destruct();
	}
	
	/**
	 * Cancels any opened operations to its host thread. Releases used INetClient and it's derivatives.
	 */
	final void interrupt ()
	{
		startedAt	= 0;
		isReady		= true;
		keepWaiting	= true;
		client		= StreamUtils.closeClient(client);
		release();
	}
	
	/**
	 * Subscribes client connection given by parameter <b>cl</b>
	 * to it's host thread's resources for futher asynhronous performance.
	 * @param cl client connection of type {@link INetClient INetClient}.
	 * @see com.belmemex.p2prs.protocol.MessagingProtocol
	 * @return true if successfully, otherwise false.
	 */
	final boolean subscribe (final INetClient cl)
	{ 
		RSErrMessage.throwNullPointerException(cl);
		
		if (!isReady)
		{
			Logger.warning(this, "Resource's acquired already, false start");
			return false;
		}
		
		isReady	= false;
		
		/* -------------------------------*/
		/* Complete reqs and start handle */
		/* ------------------------------*/
		try
		{
			client = cl;
			
			ThreadPool.getInstance().performWork(this, BasicWorkerAdapter.class);
			
			return true;
		}
		catch (Exception e)
		{ startedAt = 0; isReady = true; Logger.error(this, e); return false; }
    }
	
	public Object doAsynchron()
	{
		Logger.trace(this, "{ run()");
		
		try
		{
			if (client == null) { return null; }
			if (!isReady && keepRunning) { handle(); }
			
			startedAt = 0;
			isReady = true;
			
			progress = 1;
		}
		catch (Exception e)
		{
			exception = e;
			startedAt = 0;
			isReady = true;
			client = StreamUtils.closeClient(client);
			
			Logger.error(this, e);
		}
		
		Logger.trace(this, "} run()");
		return null;
	}
	
	/**
	 * Performs client connection data interchange.
	 */
	private final void handle ()
	{
		try
		{
			Logger.trace(this, "Processing subscription request ...");
			
			startedAt = System.currentTimeMillis ();
			
			InputStream in = client.getInputStream ();
			String request = new BufferedReader (new InputStreamReader (in)).readLine ();
			
			try
			{
				startedAt = 0;
				
				Logger.trace(this, new StringBuffer("Subscription data is: ").append(request).toString());
				
				long peerCode = MessagingProtocol.getCode(request, MessagingProtocol.IDX_PEER_CODE);
				short msgCode = (short)MessagingProtocol.getCode(request, MessagingProtocol.IDX_MESSAGE_CODE);
				
				/*------------------------------------------------------------------------*/
				/* Get info' destination and (auto) register peer if it doesn't 
				/* already registered */
				/*----------------------------------------------------------------------*/
				OutputStream out = client.getOutputStream();
				
				try
				{
					IPeerManager pm = service.getPeerManager();
					pm.authorize(peerCode);
					pm.register(peerCode, true);
				}
				catch (Exception e)
				{
					if (msgCode != MessagingProtocol.MC_REGISTER_PEER)
					{
						MessagingProtocol mp = MessagingProtocol.toMessagingProtocol(MessagingProtocol.MC_REGISTER_PEER);
						StreamUtils.sendMessage(client, out, mp.toStatusMessage(false, e.getMessage()));
						throw e;
					}
				}
				
				Logger.trace(this, new StringBuffer("Process MC: ").append(msgCode).toString());
				
				switch (msgCode)
				{
					case MessagingProtocol.MC_HANDLE_REPLICA:
					{
						handleReplicas(request, out); break;
					}
					case MessagingProtocol.MC_DOWNLOAD_DATA:
					{
						uploadReplicas(request, in, out); break;
					}
					case MessagingProtocol.MC_REGISTER_PEER:
					{
						registerPeer(request, out); break;
					}
					/*------------------------------*/
					/* Unsupported MC is requested	*/
					/*----------------------------*/
					default:
					{
						MessagingProtocol mp = MessagingProtocol.toMessagingProtocol(msgCode);
						StreamUtils.sendMessage(client, out, mp.toStatusMessage(false, "MC isn't supported"));
					}
				}
				
				// After an answer the client closes first: a JXTA socket closed at once can drop its
				// last message. A download ends with the client's status, so there this end closes.
				if (msgCode != MessagingProtocol.MC_DOWNLOAD_DATA) { in.read(); }
				
				client = StreamUtils.closeClient(client);
			}
			catch (IOException e)
			{
				Logger.warning(this,
						new StringBuffer("SUBSCRIBER IOExcetion: ").append(service.getServiceId()).append(" -> ").append(e.getMessage()).toString());
				client = StreamUtils.closeClient(client);
			}
		}
		catch (Exception e)
		{
			exception = e;
			Logger.error(this, e);
			client = StreamUtils.closeClient(client);
		}
		
		Logger.trace(this, "Handling's done");
	}
	
	/**
	 * Performs peer registration operating of <code>SUBSCRIBER</code> thread.
	 * MC = 20.
	 * @param request subscription request
	 * @param out client data interchange output stream
	 */
	private final void registerPeer (String request, OutputStream out)
	{
		boolean success = false;
		String details = RSErrMessage.getMessage(RSErrMessage.PEER_REG_REFUSED);
		
		try
		{
			MessagingProtocol mp		= MessagingProtocol.fromRpRequest(request);
			IPeerManager peerManager	= service.getPeerManager();
			PeerInfo pi					= mp.getPeerInfo();

			Logger.trace(this, new StringBuffer("registerPeer() for: ").append(pi).toString());
			
			if (peerManager.isAutoList() || peerManager.exists(pi))
			{ peerManager.addPeer(pi); success = true; }
		}
		catch (Exception e) { Logger.error(this, e); }
		
		MessagingProtocol mp = MessagingProtocol.toMessagingProtocol(MessagingProtocol.MC_REGISTER_PEER);
		StreamUtils.sendMessage(client, out, mp.toStatusMessage(success, success ? null : details));
	}
	
	/**
	 * Performs local replicas handling operating of <code>SUBSCRIBER</code> thread.
	 * MC = 10.
	 * @param request handling request
	 * @param out client data interchange output stream
	 */
	private final void handleReplicas (String request, OutputStream out)
	{
		MessagingProtocol mp = MessagingProtocol.fromHrRequest(request);
		Logger.trace(this, new StringBuffer("Replicas for handling: ").append(mp.getReplicas().size()).toString());
		
		ReplicaInfo ri = null;
		
		/*----------------------*/
		/* Skip if not alive */
		/*--------------------*/
		PeerInfo pi = service.getPeerManager().getInfo(mp.getPeerInfo().getCode());
		
		if (pi.isAlive())
		{
			Vector replicas = mp.getReplicas();
			Iterator iter = replicas.iterator ();
	
			while (iter.hasNext())
			{
				ri = (ReplicaInfo) iter.next ();
				
				/*------------------------------------*/
				/*  Store on ST and place to in-Queue */
				/*----------------------------------*/
				boolean isRtRp = ri.getRtData() != null;
				
				if (isRtRp)
				{
					File rtf = service.getStorageManager().getReplica(ri);
					long rtfs = rtf.length();
					
					try
					{
						/*-----------------------------*/
						/* Cleanup previous resources */
						/*---------------------------*/
						if (rtf.exists() && rtf.length() == 0)
						{ Logger.warning(this, new StringBuffer("RT RP already exists: ").append(ri.dump()).toString()); rtf.delete(); }
						
						long rp_size = rtfs;
						
						if (!rtf.exists())
						{ rp_size = service.getStorageManager().saveReplica(ri.getRtData(), ri, true); }
						
						ri.setSize(rp_size).setDlst(true);
					}
					catch (Exception e) { Logger.error(this, e); ri.setDlst(false); rtf.delete(); }
				}
						
				/*---------------------------------------------*/
				/* Insert into queue; an RT RP is inserted and */
				/* dispatched only if it is fully downloaded  */
				/* ------------------------------------------*/
				int isInserted = 0;
				
				IQueueManager qm = service.getQueueManager();
				
				if (isRtRp)
				{
					if (ri.getDlst ()) 
					{
						if ((isInserted = qm.insertInboundReplica(ri)) > 1)
						{ service.getEventDispatcher().dispatchEvent (ri); replicationServer.handle(ri); }
					}
				}
				else
				{ isInserted = qm.insertInboundReplica(ri); }
				
				/*------------------------------------*/
				/* Drop replicas which aren't inserted */
				/*----------------------------------*/
				if (isInserted == 0) { iter.remove(); }
			}
			
			Logger.trace(this, new StringBuffer("Handled in-RUIDs: ").append(mp.getReplicas().size()).toString());
		}
		else
		{ Logger.trace(this, new StringBuffer("Replicas handling's skiped due to peer state: ").append(pi).toString()); }
		
		StreamUtils.sendMessage(client, out, mp.toHrResponse());
		
		if (ri != null)
		{ ri.setPeerInfo(pi); service.getEventDispatcher().dispatchEvent(ri, false); }
	}

	/**
	 * Performs upload operating of <code>SUBSCRIBER</code> thread.
	 * MC = 15.
	 * @param request upload/download request
	 * @param in client data interchange input stream
	 * @param out client data interchange output stream
	 */
	private final void uploadReplicas (String request, InputStream in, OutputStream out)
	{
		if (request == null) { return; }
		
		int idx = 0;
		long nBytesRemainToUpload = 0;
		long nBytesUploaded = 0;
		MessagingProtocol mp = MessagingProtocol.fromDlMessage(request);
		Vector replicas = mp.getReplicas();
		
		for (; idx < replicas.size(); ++idx)
		{			
			ReplicaInfo ri = null;
			FileInputStream fin = null;
			boolean isDownloaded = false;
			
			try
			{
				ri = (ReplicaInfo)replicas.get (idx);
				long makerCode = ri.getMakerCode(); // Keep it!
				ri.setPeerInfo(service.getPeerManager().getMyInfo());
				
				/*--------------------------------------------*/
				/* Skip if not exist/zero size (orphan) RPs */
				/*------------------------------------------*/
				File rpFile = service.getStorageManager().getReplica(ri);
				long fileSize = rpFile.length();
				
				if (rpFile.exists() && fileSize > 0)
				{
					Logger.trace(this, new StringBuffer("{ Uploading: ").append(ri.dump()).toString());
					
					fin = new FileInputStream (rpFile.getPath());
					
					/*-------------------------*/
					/* Skip part if set */
					/*-----------------------*/
					long rpSize = ri.getSize();
					fin.skip (rpSize);
					
					if (rpSize > 0)
					{nBytesRemainToUpload = fileSize - rpSize;}
					else
					{nBytesRemainToUpload = fileSize;}
					
					/*-------------------*/
					/* Set RP type	*/
					/*-----------------*/
					String rpType = "__TOTAL_TYPE__";
					
					ReplicaInfo queuedInfo = service.getQueueManager().selectReplica(ri.hash());
					
					if (queuedInfo != null)
					{
						rpType = queuedInfo.getType();
						progressInfo.setReplicaInfo (queuedInfo);
					}
					else {
						progressInfo.setReplicaInfo (ri);
					}
					
					progressRI = (ProgressRI) replicationServer.progressRoutines.get (progressInfo.getReplicaType());
					
					/*-------------------------------------------------*/
					/* Inform RP recipient and init uploading of data */
					/*-----------------------------------------------*/
					StreamUtils.sendMessage(client, out, mp.toStatusMessage(true, null));
					
					Logger.trace(this, new StringBuffer("Uploading ... ").append(ri).toString());
					
					int n							= 0;
					byte buffer[]					= new byte[INetClient.DEFAULT_STREAM_BUFF_SIZE];
					nBytesUploaded					= 0;

					//reset
					if (progressRI != null && progressRI.getProgressInfo().isAligned())
					{ replicationServer.updateProgressInfo(rpType, nBytesRemainToUpload, 0, true); }
					
					try
					{
						while ((n = fin.read (buffer)) != -1)
						{
							out.write (buffer, 0 , n);
							nBytesUploaded += n;
							// update tb/pb
							progress (nBytesUploaded, n);
						}
						
						out.flush ();
						
						isDownloaded = true;
					}
					catch (Exception e) 
					{
						Logger.warning(this,
								new StringBuffer("Uploading ERR|RP: ").append(e.getMessage()).append("|").append(ri).toString());
					}
					
					StreamUtils.closeInputStream(fin);

					long startReading = System.currentTimeMillis ();
					int attempts = 3;
					Logger.trace(this, "Uploading's finished, waiting DLST ...");
					
					request = null;
					
					/*---------------------------------------------*/
					/* Wait for DLST from subject downloader */
					/* -------------------------------------*/
					while (isDownloaded && attempts-- > 0)
					{
						Logger.trace(this, new StringBuffer("Waiting DLST, ATTEMPT|SOCKCLOSED: ").append(attempts).append("|").append(client.isClosed()).toString());
						try
						{
							if (request != null || client.isClosed())
							{ continue; }

							request = new BufferedReader (new InputStreamReader (in)).readLine ();
						}
						catch (IOException e)
						{
							Logger.warning(this, new StringBuffer("Waiting dlst, ERR|RP|TMOUT: ").append(e.getMessage()).append("|").append(ri).append("|").append(System.currentTimeMillis() - startReading).toString());
							continue;
						}
						break;
					}
					
					Logger.trace(this, new StringBuffer("DLST Status: ").append(request).toString());
					
					if (isDownloaded && request != null && mp.getStatus (request))
					{
						/*----------------------------*/
						/* Delete addresse from queue */
						/*--------------------------*/
						service.getQueueManager ().deleteAddressee (ri, makerCode);
						
						/*---------------------------------------------*/
						/* Reset progress once no replicas are queued */
						/* ------------------------------------*/
						if (!service.getQueueManager ().existsReplicas (true))
						{ replicationServer.updateProgressInfo (rpType, 0, 0, true); }
					}
				}
				else
				{ Logger.trace(this, new StringBuffer("!Exists: ").append(rpFile.getPath()).toString()); }
			}
			catch (Exception e)
			{ Logger.error(this, e); StreamUtils.closeInputStream(fin); }
			
			/*---------------------------------------*/
			/* Signal replication handler of success */
			/*-------------------------------------*/
			if (ri != null && isDownloaded)
			{ ri.setDlst(true); replicationServer.handle (ri); }
		}
	}
	
	/**
	 * Updates current file/object upload/download progress.
	 * @param totalBytesTransferred bytes uploaded so far
	 * @param streamBytesTransferred bytes written by the last write
	 */
	private final void progress (long totalBytesTransferred, long streamBytesTransferred)
	{
        if (progressRI != null)
        {
	        IProgressRoutine pr = progressRI.getProgressRoutine();
	        int ft = pr.getFilter().getLevel();
	        
		    /*------------------*/
		    /* Single RP case */
		    /*----------------*/
	        if ((ProgressFilter.DETAILED_PROGRESS & ft) > 0)
	        {
	        	progressInfo.setTotalBytesTransferred(totalBytesTransferred);
	        	progressInfo.setStreamBytesTransferred(streamBytesTransferred);
	        	progress = pr.update(progressInfo);
	        }
	        
		    /*------------------------*/
		    /* Single/Section RP case */
		    /*----------------------*/
	        if ((ProgressFilter.TOTAL_PROGRESS & ft) > 0)
	        {
	        	ProgressInfo pi = progressRI.getProgressInfo();
	        	pi.updateTotalBytesTransferred(streamBytesTransferred);
	        	pi.setStreamBytesTransferred(streamBytesTransferred);
	        	progress = pr.update(pi);
	        }
        }
        
        ProgressRI pri = (ProgressRI) replicationServer.progressRoutines.get(ProgressFilter.TOTAL_FILTER.getData());
        
		if (pri != null)
		{
			ProgressInfo pi = pri.getProgressInfo();
			pi.updateTotalBytesTransferred(streamBytesTransferred);
        	pi.setStreamBytesTransferred(streamBytesTransferred);
            progress = pri.getProgressRoutine().update(pi);
		}
	}
	
	/**
	 * Returns exception.
	 * @return exception
	 */
	public Exception getException () { return exception; }
	
	/**
	 * Counts created instances.
	 */
	private static int counter = 0;
	
	/**
	 * Tells when subscriber (should) started
	 */
	volatile long startedAt = 0;
	
	/**
	 * Client's connection.
	 */
	private INetClient client = null;
	
	/**
	 * Contains progress information (aspect) of the owned replica.
	 */
	private ProgressRI progressRI = null;
	
	/**
	 * Contains progress information
	 */
	private ProgressInfo progressInfo = null;
	
	/**
	 * Reference to the Replication Service.
	 */
	private IReplicationService service = null;
	
	/**
	 * Reference to the Replication Server.
	 */
	private ReplicationServerImpl replicationServer = null;
	
	/**
	 * Contains progress data
	 */
	private int progress = 1;
	
	/**
	 * Contains exception
	 */
	private Exception exception = null;
}
