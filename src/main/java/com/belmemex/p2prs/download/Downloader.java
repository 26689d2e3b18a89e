/*
 * Downloader fetches one document replica from a peer on a pooled thread. download(peerCode, ri)
 * copies the wanted replica's fields into this instance's ReplicaInfo, looks up the source peer
 * and hands itself to the ThreadPool. doAsynchron then runs handle(), which prepares or resumes
 * the local file, sends a download request and reads a status line. On success handle() streams
 * the remaining bytes through download(), checks length and CRC, and reports the result back to
 * the peer. isReady marks whether the instance is free, keepRunning decides whether a failed
 * replica leaves the queue, and progress() feeds byte counts to the routines kept by
 * DownloadManagerImpl.
 */
package com.belmemex.p2prs.download;

import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamException;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2prs.utils.ThreadWorker;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 * Facilities to download document's replica from peer. 
 */
public final class Downloader extends ThreadWorker {

	/**
	 * Creates Downloader instance
	 */
	Downloader(IReplicationService service, DownloadManagerImpl downloadManager) {
		// The thread name joins "DL-", a static counter shared by all instances and the service
		// id, so the third downloader created for service "rs1" is named "DL-3_rs1".
		super(new StringBuffer("DL-").append(++counter).append("_").append(service.getServiceId()).toString());
		this.service = service;
		this.rsId = service.getServiceId();
		this.downloadManager = downloadManager;
		// Both objects are created once and reused for every download; download() overwrites the
		// replica fields each time.
		this.progressInfo = new ProgressInfo(INetClient.DEFAULT_STREAM_BUFF_SIZE);
		this.replicaInfo = ReplicaInfo.valueOf(0L);
	}

	/**
	 * Destruct itself.
	 */
	public void destruct() {
		Logger.warning(this, new StringBuffer("DOWNLOADER DESTRUCT client:").append(client).toString());
		// keepRunning is cleared before the client is closed, so a read cut short by the close is
		// not taken for the peer's answer.
		super.destruct();
		client = StreamUtils.closeClient(client);
	}

	/**
	 * Downloads <code>ReplicaInfo</code> requested. Initiate download process.
	 * 	
	 * @param peerCode code of <code>PeerInfo</code> requested ri.
	 * @param ri <code>ReplicaInfo</code> to download.
	 */
	final boolean download(long peerCode, ReplicaInfo ri) {
		RSErrMessage.throwNullPointerException(ri);
		if (!isReady) {
			Logger.warning(this, "Resource's acquired already, false start");
			return false;
		}
		isReady = false;
		boolean started = false;
		try {
			// The fields are copied rather than keeping ri, because handle() later overwrites this
			// object's size with the resume offset.
			replicaInfo.setSize(ri.getSize()).setZipe(ri.getZipe()).setCrc(ri.getCrc());
			replicaInfo.setRuid(ri.getRuid()).setMulti(ri.getMulti()).setType(ri.getType());
			// The maker's code goes into the replica's own peer info, while peerInfo below is the
			// peer the bytes are fetched from.
			replicaInfo.getPeerInfo().setCode(ri.getMakerCode());
			peerInfo = service.getPeerManager().getInfo(peerCode);
			progressInfo.setReplicaInfo(replicaInfo);
			ThreadPool.getInstance().performWork(this, getWorkerAdapterClass());
			started = true;
		} catch (Exception e) {
			Logger.error(this, e);
		}
		if (!started) {
			isReady = true;
		}
		return started;
	}
	
	/**
	 * Loads the adapter class by name once and caches it in the static field. A missing class
	 * becomes a NoClassDefFoundError, which is an Error and so passes through download()'s catch
	 * of Exception.
	 */
	private static final Class getWorkerAdapterClass() {
		Class wac = Downloader.workerAdapterClass;
		if (wac == null) {
			try {
				wac = Class.forName("com.belmemex.core.thread.pool.BasicWorkerAdapter");
			} catch (ClassNotFoundException cnfe) {
				throw new NoClassDefFoundError(cnfe.getMessage());
			}
			workerAdapterClass = wac;
		}
		return wac;
	}

	/**
	 * Downloads <code>ReplicaInfo</code> requested. Adapter to thread controller.
	 */
	public Object doAsynchron() {
		Logger.trace(this,"{ run()");
		try {
			// A null peerInfo (unknown peer code, or cleared by an earlier failure) returns before
			// the ready bookkeeping below.
			if (peerInfo == null) {
				return null;
			}
			if (!isReady && keepRunning) {
				try {
					Logger.warning(this, new StringBuffer("START DOWNLOAD replication from queue- ").append(replicaInfo).toString());
					// handle() returns true only when the file is complete and passes the CRC
					// check, or was already complete. When no replicas remain queued, the type's
					// progress is reset.
					if (handle()) {
						Logger.warning(this, new StringBuffer("END DOWNLOAD replication from queue- ").append(replicaInfo).toString());
						downloadManager.setDownloaded(replicaInfo);
						if (!service.getQueueManager().existsReplicas(false)) {
							downloadManager.updateProgressInfo(replicaInfo.getType(), 0, 0, true);
						}
					}
				} catch (DownloadException de) {
					Logger.warning(this, new StringBuffer("DOWNLOADEXCEPTION REMOVE replication from queue- ").append(replicaInfo).append(" > ").append(de.getMessage()).toString());
					// A destructed downloader leaves the replica queued.
					if (keepRunning) {
						downloadManager.setDownloaded(replicaInfo);
					}
					throw de;
				}
			}
			// Resets this downloader and counts it ready under the manager's lock, so the manager
			// can hand it the next replica. A DownloadException rethrown above skips this and goes
			// to the catch below.
			replicaInfo.setRuid(0);
			progress = 1;
			isReady = true;
			synchronized (downloadManager) {
				downloadManager.readyDownloaders++;
			}
			downloadManager.enqueueEvent(replicaInfo);
			client = StreamUtils.closeClient(client);
		} catch (Exception e) {
			exception = e;
			peerInfo = null;
			client = StreamUtils.closeClient(client);
			if (!(e instanceof DownloadException)) {
				Logger.error(this,e);
			}
		}
		Logger.trace(this,"} run()");
		return null;
	}
	/**
	 * Returns the last occurred <code>Exception</code>.
	 * @return the Exception.
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Resumes from any partial file. For a 1000-byte replica with 400 bytes on disk, 600 bytes are
	 * requested. A 1200-byte file is longer than the replica, so it is deleted and the download
	 * restarts from 0.
	 */
	private final boolean handle() throws DownloadException {
		Logger.trace(this,new StringBuffer("{ TRY to DOWNLOAD: ").append(replicaInfo).toString());
		File rpFile = null;
		boolean isDownloaded = false;
		long nBytesAlreadyDownloaded = 0;
		final String rpType = replicaInfo.getType();
		final long rpSize = replicaInfo.getSize();
		long nBytesToDownload = rpSize;
		try {
			rpFile = service.getStorageManager().getReplica(replicaInfo);
			if (rpFile.exists()) {
				nBytesAlreadyDownloaded = rpFile.length();
				if (rpSize == nBytesAlreadyDownloaded) {
					Logger.warning(this, new StringBuffer("REPLICA DOWNLOADED ALREADY: ").append(replicaInfo).toString());
					return true;
				} else if (rpSize > nBytesAlreadyDownloaded) {
					nBytesToDownload = rpSize - nBytesAlreadyDownloaded;
				} else {
					rpFile.delete();
					nBytesAlreadyDownloaded = 0;
					downloadManager.updateProgressInfo(rpType, rpSize, 0, true);
				}
			}
			if (0 == nBytesAlreadyDownloaded) {
				rpFile.createNewFile();
			}
			if (nBytesAlreadyDownloaded > 0) {
				Logger.trace(this, new StringBuffer("Resume DL DOWNLOADED|REMAINS|RP: ").append(nBytesAlreadyDownloaded).append("|").append(nBytesToDownload).append("|").append(replicaInfo).toString());
			}
			Logger.trace(this, new StringBuffer("Save To: ").append(rpFile.getAbsolutePath()).toString());
			Logger.trace(this, new StringBuffer("RP SIZE|FILE SIZE: ").append(rpSize).append(" == ").append(nBytesAlreadyDownloaded).toString());
			// replicaInfo.size now holds the resume offset, which goes into the request and which
			// download() subtracts from rpSize: 1000 - 400 = 600 bytes remaining.
			replicaInfo.setSize(nBytesAlreadyDownloaded);
			PeerInfo myInfo = service.getPeerManager().getMyInfo();
			MessagingProtocol protocol = MessagingProtocol.toDlMessage(replicaInfo, myInfo);
			StringBuffer request = protocol.getMessage();
			Logger.trace(this, new StringBuffer("DLReq is sending: ").append(request).toString());
			// The client is kept in a field so destruct() can close it from another thread during
			// a blocking read.
			client = downloadManager.netFactory.newClient(downloadManager.domain, rsId, peerInfo);
			final InputStream in = client.getInputStream();
			final OutputStream out = client.getOutputStream();
			StreamUtils.sendMessage(client, out, request);
			Logger.trace(this, new StringBuffer("Waiting response to DLReq: ").append(request).toString());
			// The status line is read without a buffer, so the replica bytes after it stay in the
			// stream for download().
			String response = new DataInputStream(in).readLine();
			Logger.trace(this, new StringBuffer("Response is: ").append(response).toString());
			if (response == null) {
				throw new IllegalArgumentException("response is null");
			}
			// A negative status skips the transfer; handle() then cleans up and returns false, so
			// the replica stays queued.
			if (protocol.getStatus(response)) {
				// The per-type routine may be absent; progress() checks for null.
				progressRI = (ProgressRI) downloadManager.progressRoutines.get(progressInfo.getReplicaType());
				download(rpFile, in, rpSize);
				nBytesAlreadyDownloaded = rpFile.length();
				Logger.trace(this, new StringBuffer("COMPARE replica length ORIGINAL|DOWNLOADED: ").append(rpSize).append("==").append(nBytesAlreadyDownloaded).toString());
				if (rpSize == nBytesAlreadyDownloaded) {
					long crcs = 0;
					// If no CRC can be computed, the length match alone is accepted. On a mismatch
					// the file is deleted and progress reset, so a later run downloads it again
					// from scratch.
					CRC32 crc32 = service.getStorageManager().calcCRC32(replicaInfo);
					if (crc32 != null) {
						crcs = crc32.getValue();
					}
					Logger.trace(this, new StringBuffer("COMPARE RP CRC, ORIGINAL|DOWNLOADED|RP: ").append(replicaInfo.getCrc()).append(" == ").append(crcs).append("|").append(replicaInfo).toString());
					if (crc32 != null && crcs != replicaInfo.getCrc()) {
						boolean deleted = rpFile.delete();
						downloadManager.updateProgressInfo(rpType, rpSize, 0, true);
						Logger.warning(this, new StringBuffer("RP CRC ERROR, REDOWNLOAD|RP: ").append(deleted).append("|").append(replicaInfo).toString());
					} else {
						isDownloaded = true;
					}
				} else if (nBytesAlreadyDownloaded > 0) {
					try {
						// A short transfer drops the last buffer's worth of bytes so the next
						// resume starts one buffer earlier. If the file is no longer than one
						// buffer, it is deleted instead.
						final long newSize = nBytesAlreadyDownloaded - INetClient.DEFAULT_STREAM_BUFF_SIZE;
						if (newSize > 0) {
							RandomAccessFile raf = new RandomAccessFile(rpFile, "rw");
							raf.setLength(newSize);
							raf.close();	
							downloadManager.updateProgressInfo(rpType, INetClient.DEFAULT_STREAM_BUFF_SIZE, 0, true);
						} else {
							rpFile.delete();
						}						
					} catch (Exception e) {
						Logger.error(this,e);
					}
				}
				// The status is sent whether or not the download succeeded, carrying isDownloaded.
				StringBuffer dlst = protocol.toStatusMessage(isDownloaded, null);
				try {
					// When the peer is no longer alive, a new connection is opened just to deliver
					// the status, and no close is awaited on it.
					if (peerInfo.isAlive()) {
						StreamUtils.sendMessage(client, out, dlst);
						// The uploader closes once it has read the status; this end waits for that,
						// since a JXTA socket closed at once can drop its last message.
						in.read();
					} else {
						Logger.warning(this, new StringBuffer("peer is not alive try to reconnect: ").append(peerInfo).append(" dlst:").append(dlst).toString());
						StreamUtils.closeClient(client);
						client = downloadManager.netFactory.newClient(downloadManager.domain, rsId, peerInfo);
						StreamUtils.sendMessage(client, client.getOutputStream(), dlst);
					}
				} catch (StreamException e) {
					Logger.warning(this, new StringBuffer("STREAM EXCEPTION: ").append(replicaInfo).append(" peerinfo : ").append(peerInfo).toString());
					throw e;
				}
				Logger.trace(this, new StringBuffer("DLST STATUS: ").append(dlst).toString());
			}
		} catch (IllegalArgumentException e) {
			// - must remove replica from queue.
			Logger.warning(this, new StringBuffer("REPLICA DOWNLOADED IllegalArgumentException: ").append(replicaInfo).append(" -> ").append(e.getMessage()).toString());
			// A null response, or any IllegalArgumentException in this block, becomes a
			// DownloadException. doAsynchron then calls setDownloaded so the replica leaves the
			// queue instead of being retried, unless this downloader was destructed.
			isDownloaded = true;
			throw new DownloadException(e.getMessage());
		} catch (IOException e) {
			// Connection or read failures are only logged. handle() returns false, so doAsynchron
			// does not call setDownloaded and the replica stays queued.
			Logger.warning(this, new StringBuffer("REPLICA DOWNLOADED IOExcetion: ").append(replicaInfo).append(" -> ").append(e.getMessage()).toString());
		} catch (Exception e) {
			// Other failures are recorded for getException() and also end with a false result.
			exception = e;
			if (!(e instanceof DownloadException)) {
				Logger.error(this,e);
			}
		}
		// Runs on every path except the IllegalArgumentException one, whose client is closed by
		// doAsynchron's catch. Clearing peerInfo means a rerun without a new download() call stops
		// at the null check.
		client = StreamUtils.closeClient(client);
		peerInfo = null;
		Logger.trace(this,new StringBuffer("} Handling's done: ").append(isDownloaded).append("|").append(replicaInfo).toString());
		return isDownloaded;
	}

	/**
	 * Appends to the file until the remaining byte count is reached or the stream ends. An
	 * IOException such as a read timeout is logged with the elapsed time and not rethrown;
	 * handle() then detects the shortfall by comparing the file length.
	 */
	private final void download(File replica, InputStream in, long rpSize) throws FileNotFoundException {
		Logger.trace(this,new StringBuffer("{ Downloading ... ").append(replicaInfo).toString());
		long nBytesDownloaded = 0;
		final long startRead = System.currentTimeMillis();
		final FileOutputStream fout = new FileOutputStream(replica.getPath(), true);
		final  byte[] buffer = new byte[INetClient.DEFAULT_STREAM_BUFF_SIZE];
		int  n = 0;
		long nBytesRemainToDownload = rpSize - replicaInfo.getSize();
		try {
			while (nBytesDownloaded < nBytesRemainToDownload && (n = in.read(buffer)) != -1) {
				fout.write(buffer, 0, n);
				nBytesDownloaded += n;
				progress(nBytesDownloaded, n);
			}
		} catch (IOException ioe) {
			Logger.warning(this, new StringBuffer("Downloading ERR|RP|TMOUT: ").append(ioe.getMessage()).append("|").append(replicaInfo).append("|").append(System.currentTimeMillis() - startRead).toString());
		}
		StreamUtils.closeOutputStream(fout);
		Logger.trace(this,new StringBuffer("} Downloading's finished: ").append(replicaInfo).toString());
	}

	/**
	 * totalBytesTransferred counts bytes written in this session only, and streamBytesTransferred
	 * is the last chunk. The detailed filter sets both on this replica's own info, and the total
	 * filter adds the chunk to the type's aggregate. The global routine registered under
	 * TOTAL_FILTER's key always receives the chunk as well.
	 */
	private final void progress(long totalBytesTransferred, long streamBytesTransferred) {
		if (progressRI != null) {
			final IProgressRoutine pr = progressRI.getProgressRoutine();
			final int ft = pr.getFilter().getLevel();
			if ((ProgressFilter.DETAILED_PROGRESS & ft) > 0) {
				progressInfo.setTotalBytesTransferred(totalBytesTransferred);
				progressInfo.setStreamBytesTransferred(streamBytesTransferred);
				progress = pr.update(progressInfo);
			}
			if ((ProgressFilter.TOTAL_PROGRESS & ft) > 0) {
				final ProgressInfo pi = progressRI.getProgressInfo();
				pi.updateTotalBytesTransferred(streamBytesTransferred);
				pi.setStreamBytesTransferred(streamBytesTransferred);
				progress = pr.update(pi);
			}
		}
		ProgressRI pri = (ProgressRI) downloadManager.progressRoutines.get(ProgressFilter.TOTAL_FILTER.getData());
		if (pri != null) {
			final ProgressInfo pi = pri.getProgressInfo();
			pi.updateTotalBytesTransferred(streamBytesTransferred);
			pi.setStreamBytesTransferred(streamBytesTransferred);
			progress = pri.getProgressRoutine().update(pi);
		}	
	}

	/**
	 * String representation of this instance.
	 * @return the string.
	 */
	public String toString() {
		return new StringBuffer("DOWNLOADER: ").append(super.getName()).toString();
	}

	/**
	 * Shared by all instances; used only to number thread names.
	 */
	private static int counter = 0;
	private String rsId = null;
	private INetClient client = null;
	private ProgressRI progressRI = null;
	private ProgressInfo progressInfo = null;
	private IReplicationService service = null;
	private int progress = 1;
	private DownloadManagerImpl downloadManager = null;
	private Exception exception = null;
	
	/**
	 * Volatile because the pool thread writes these fields while other threads read them.
	 */
	volatile ReplicaInfo replicaInfo = null;
	private volatile PeerInfo peerInfo = null;
	
	/**
	 * Cache filled by getWorkerAdapterClass().
	 */
	static Class workerAdapterClass;
}
