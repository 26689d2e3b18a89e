/*
 * Runs a background thread that turns queued replica events into downloads of inbound replicas.
 * enqueueEvent puts events on a priority queue and wakes the thread. run then calls handle, which
 * reloads the active inbound RUIDs from the database and offers each one to the dispatcher;
 * otherwise it starts a Downloader under a per-RUID lock. setDownloaded marks a replica in the
 * database and dispatches its event, and the thread-pool callback afterRunWorker frees a finished
 * downloader's slot and RUID record. Progress routines are kept per filter type, starting with a
 * total routine registered by the constructor, and destruct closes the statements and leaves the
 * pool.
 */
package com.belmemex.p2prs.download;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.locking.LockService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.core.thread.pool.ThreadPoolEvent;
import com.belmemex.core.thread.pool.ThreadPoolListener;
import com.belmemex.core.thread.pool.WorkerEvent;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.progress.IProgressRoutine;
import com.belmemex.p2prs.progress.ProgressFilter;
import com.belmemex.p2prs.progress.ProgressInfo;
import com.belmemex.p2prs.progress.ProgressRI;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.transport.INetFactory;
import com.belmemex.p2prs.utils.PriorityQueue;
import com.belmemex.p2prs.utils.RwSync;
import com.belmemex.p2prs.utils.ThreadManager;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final class DownloadManagerImpl
          extends ThreadManager
          implements IDownloadManager,
                     ThreadPoolListener
{
   /**
    * Shared by all instances; start() pre-increments it, so the first manager thread gets the
    * suffix 1.
    */
   private static int counter = 0;

    IDomain domain = null;
    INetFactory netFactory = null;
    IReplicationService service = null;
    /**
     * Maps a progress filter's data string to its ProgressRI; the total entry is looked up under
     * the key "__TOTAL_TYPE__".
     */
    HashMap progressRoutines = new HashMap();

    /*
      keeps RUIDs of replicas in db to be downloaded from other peers
    */
    private DbManager dbManager = null;
    /**
     * Rebuilt by selectInboundReplicas on each pass; its ReplicaInfo objects are overwritten in
     * place rather than reallocated.
     */
    private Vector ruids = new Vector();
    /**
     * Holds both prepared statements so that destruct can close them in one call.
     */
    private Vector statements = new Vector(2);
    /**
     * Its single parameter is bound once in the constructor to this peer's own code, so every
     * execution reuses that binding.
     */
    private PreparedStatement select_ainr = null;
    /**
     * Its parameter is set on each setDownloaded call to the replica's hash.
     */
    private PreparedStatement update_dlst = null;

    /*
      signal's set for a new event enqueued and there should be a JOB ruids update immediately
    */
    private volatile boolean is_notified = false;

    /*
      keeps replica event's queue to be processed for downloading ...
    */
    private PriorityQueue eventsQueue = new PriorityQueue();

    /*
      indicates of count or ready downloaders ...
    */
    volatile int readyDownloaders = 0;

    /*
      dispatcher to handle broadcast rcv replica events ...
    */
    private DownloadDispatcher downloadDispatcher = null;

    /*
      hard limit for working threads count
    */
    private byte maxThreads = 1;

    /*
      stores threads working at the moment ...
    */
    private Vector downloaders = new Vector(1);

    /*
      used on synch operations for downloading replicas
    */
    private Object lockObject = new Object();
    
    /**
     * Counts downloaders created by getDownloader and not yet released; it is decremented when a
     * download fails to start or in afterRunWorker.
     */
    private int countDownloaders = 0;
    /**
     * This maps a RUID string to the downloader handling it; entries are put by download() and
     * removed in afterRunWorker.
     */
    private HashMap startedDownloads = new HashMap();

    /**
     * Needs a non-null service whose database, peer, queue and storage managers are usable. If
     * preparing a statement throws SQLException, the pool listener is never added.
     */
    DownloadManagerImpl(IReplicationService service)
                     throws SQLException  {

      RSErrMessage.throwNullPointerException(service);
      Logger.trace(this, new StringBuffer("CTOR within: ").
                                                   append(service.getServiceId()).
                                                                            toString());
      this.service = service;
      dbManager = service.getDbManager();

      /*
        downloads replicas from database queue ...
      */
      downloadDispatcher = new DownloadDispatcher(service);

      // Both statements are prepared on the same connection, once for the life of the manager.
      Connection conn = dbManager.getConnection();
      select_ainr = conn.prepareStatement(IQueueManager.SQL_SELECT_ACTIVE_INRUID);
      statements.add(select_ainr);
      update_dlst = conn.prepareStatement(IQueueManager.SQL_UPDATE_RUID_DLST);
      statements.add(update_dlst);

      select_ainr.setLong(1, service.getPeerManager().getMyCode());

      domain = service.getDomain();
      netFactory = service.getNetFactory();

      /*
        indicates of worker notification to release downloader's resource ...
      */
      ThreadPool.getInstance().addThreadPoolListener(this);

      /*
        logs the total download progress until a caller registers its own total routine ...
      */
      register(new DownloadProgressRoutine());
    }

  /**
   * Order matters. isReady is cleared first so that enqueueEvent ignores later events, and the
   * dispatcher and downloaders are destroyed before the statements close.
   */
  public void destruct() {

    Logger.trace(this, "{ DTOR");
    
    /*
      set this, for marking that the dispatcher can't be used anymore ...
    */
    isReady = false;

    downloadDispatcher.destruct();
    destructDownloaders();
    
    ruids.clear();

    // The statements are closed while holding the update lock, the same lock setDownloaded holds
    // while it uses update_dlst.
    dbManager.acquireUpdate();
    DbManager.close(statements);
    dbManager.releaseUpdate();

    ThreadPool.getInstance().removeThreadPoolListener(this);

    super.destruct();

    // The remaining bytes are TS minus TBT; for example, a total size of 1000 with 600 bytes
    // transferred logs 400.
    ProgressRI pri = (ProgressRI)progressRoutines.get(ProgressFilter.TOTAL_FILTER.getData());    
    if(pri != null) {
      
      ProgressInfo pi = pri.getProgressInfo();
      long ts = pi.getTotalSize();
      long tbt = pi.getTotalBytesTransferred();
      
      Logger.trace(this, new StringBuffer("Total downloading results TS|TBT|RES: ").
                                            append(ts).append("|").
                                                  append(tbt).append("|").
                                                        append(ts - tbt).toString());
      
      Logger.trace(this, new StringBuffer("TBCBE: ").append(pi.getTotalSizeCausedByErrors()).
                                                                                 toString());
    }
    
    Logger.trace(this, "} DTOR");
  }

  /*
    performs destroing of containing downloads ...
  */
  private final void destructDownloaders() {

    // Once this runs, the downloader list is null, which afterRunWorker checks for.
    Logger.trace(this, new StringBuffer("{ destructDownloaders() SIZE|READY: ").
                                                                    append(downloaders.size()).
                                                                          append("|").
                                                                                append(readyDownloaders).
                                                                                               toString());

    // Held so that no downloader is added or removed while the list is walked.
    synchronized(lockObject) {

      for(int i = 0; i < downloaders.size(); i++) {

        Downloader downloader = (Downloader)downloaders.get(i);
        downloader.destruct();
      }

      downloaders.clear();
      downloaders = null;
    }

    Logger.trace(this, "} destructDownloaders()");
  }

  public void start() {

    Logger.trace(this, "{ start()");

    // Produces a thread name such as "DLMN-1_" followed by the service id.
    super.start(new StringBuffer("DLMN-").
                            append((++ counter)).
                              append("_").
                                    append(service.getServiceId()).toString());

    Logger.trace(this, "} start()");
  }

  /*
    sets required priority for current and embedded thread managers(downloaders) ...
  */
  public void setPriority(int priority) {

    for(int i = 0; i < downloaders.size(); i ++) {

      Downloader downloader = (Downloader)downloaders.get(i);
      downloader.setPriority(priority);
    }

    super.setPriority(priority);
  }

  public void run() {
    
    Logger.trace(this, "{ run()");

    // Each pass waits up to 3000 ms, or less when enqueueEvent calls release(). An interrupt ends
    // the loop, while any other exception is logged and the loop goes on.
    while(keepRunning) {

      try {

        waiting(3000);
        handle();
      }
      catch(InterruptedException e) {

        Logger.warning(this, new StringBuffer("Interrupt signal's been received for: ").
                                                                                  append(getName()).
                                                                                          toString());

        break;
      }
      catch(Exception e) {

        Logger.error(this, e);
      }
    }

    Logger.trace(this, "} run()");
  }

  /**
   * Events arriving after destruct has cleared isReady are dropped silently.
   */
  public void enqueueEvent(ReplicaInfo replicaInfo) {

    if(!isReady) {
      return;
    }

    RSErrMessage.throwNullPointerException(replicaInfo);

    /*
      highest priority value is based on low negative integer value and vice versa
    */
    int peer_priority = Integer.MIN_VALUE;
    // Lower values are served first. An empty ReplicaInfo gets Integer.MIN_VALUE and jumps the
    // queue; otherwise the priority is negated, so prio 5 becomes -5 and goes ahead of prio 2,
    // which becomes -2.
    int rp_prio = ((replicaInfo.isEmpty()) ? peer_priority : -replicaInfo.getPrio());

    eventsQueue.enqueue(replicaInfo, rp_prio);

    // Set before release() so that a walk in progress in handle breaks off and reloads the replica
    // list.
    is_notified = true;

    /*
      this may release waiting on SELECT if there's in the queue ...
    */
    release();

    Logger.trace(this, new StringBuffer("Enqueued: ").
                                         append(replicaInfo.getPeerInfo().getCode()).append("|").
                                                                                append(replicaInfo.getRuid()).append("|").
                                                                                                       append(rp_prio).toString());
  }

  /*
    logs the total download progress ...
  */
  private final class DownloadProgressRoutine
             implements IProgressRoutine {

    DownloadProgressRoutine() {

    }

    /**
     * Registered under the total filter, so a caller registering its own total routine replaces
     * this one while keeping the accumulated ProgressInfo.
     */
    public final ProgressFilter getFilter() {
      return ProgressFilter.TOTAL_FILTER;
    }

    public final int update(ProgressInfo pi) { 

      long ts = pi.getTotalSize();
      long tbt = pi.getTotalBytesTransferred();

      Logger.trace(this, new StringBuffer("Total downloading progress TS|TBT|RES: ").
                                            append(ts).append("|").
                                                  append(tbt).append("|").
                                                        append(ts - tbt).toString());

      return 1;
    }
  }

  /**
   * Holds the select lock only around the query. The result set is closed and the lock released
   * even when the query fails, and the SQLException is rethrown afterwards.
   */
  private final void selectInboundReplicas()
                     throws SQLException {

    ResultSet rs = null;
    SQLException exception = null;

    // Records whether the select lock was actually taken, so it is released only when
    // acquireSelect succeeded.
    int dbResState = RwSync.RELEASED;

    try {

      dbManager.acquireSelect(); dbResState = RwSync.SELECT;

      rs = select_ainr.executeQuery();
      int idx = 0; boolean rp_zipe, rp_mult; rp_zipe = rp_mult = false;
      ReplicaInfo ri = null;
      String rp_type; long rp_size, rp_maker, rp_ruid, rp_crc4;

      while(rs.next()) {

        rp_maker = rs.getLong(IQueueManager.RP_MAKER);
        rp_ruid = rs.getLong(IQueueManager.RP_RUID);
        rp_crc4 = rs.getLong(IQueueManager.RP_CRC);
        rp_size = rs.getLong(IQueueManager.RP_SIZE);

        rp_zipe = false;
        // Flags are stored as text; spaces are stripped, so " 1" counts as true and any other
        // value as false.
        if(rs.getString(IQueueManager.RP_ZIPE).replaceAll(" ", "").equals("1")) {
          rp_zipe = true;

        }

        rp_mult = false;
        if(rs.getString(IQueueManager.RP_MULTI).replaceAll(" ", "").equals("1")) {
          rp_mult = true;
        }

        rp_type = rs.getString(IQueueManager.RP_TYPE);

        /*
          reuses already allocated replica infos, new ones are appended ...
        */
        try {
          // Row idx overwrites the entry at idx. Past the end of the list, Vector.get throws
          // ArrayIndexOutOfBoundsException, and the catch below then appends a new entry.
          ri = (ReplicaInfo)ruids.get(idx);
          ri.getPeerInfo().setCode(rp_maker);
          ri.setRuid(rp_ruid).setSize(rp_size).setCrc(rp_crc4);
          ri.setZipe(rp_zipe).setMulti(rp_mult).setType(rp_type);

        }
        catch(ArrayIndexOutOfBoundsException e) {

          ri = ReplicaInfo.valueOf(PeerInfo.valueOf(rp_maker));
          ri.setRuid(rp_ruid).setSize(rp_size).setCrc(rp_crc4);
          ri.setZipe(rp_zipe).setMulti(rp_mult).setType(rp_type);
          
          ruids.add(ri);
        }

        idx ++;
      }

      // Trims leftovers from a longer earlier result; for example, 5 entries before and 3 rows now
      // drops entries 3 and 4, and 0 rows empties the list.
      ruids.setSize(idx);
    }
    catch(SQLException e) {
      exception = e;
      Logger.error(this, e);
    }

    DbManager.close(rs);
    if(RwSync.SELECT == dbResState) {
      dbManager.releaseSelect();
    }
    
    if(exception != null) {
      throw exception;
    }

    Logger.trace(this, new StringBuffer("} Replicas for downloading: ").
                                                              append(ruids.size()).
                                                                         toString());
  }

  /**
   * Returns true only when a new downloader actually started. A RUID already in startedDownloads
   * is refused at once. The rest runs through the lock service keyed on the RUID string, and an
   * AllreadyInUseException there is logged and yields false.
   */
  private final boolean download(final PeerInfo pi, final ReplicaInfo ri) {

    try {

      synchronized(lockObject) {

        if(!startedDownloads.containsKey(String.valueOf(ri.getRuid()))) {

          LockService lockService = SystemRegistry.getLockService();

          Map arguments = new HashMap();
          arguments.put("PeerInfo", pi);
          arguments.put("ReplicaInfo", ri);

          Boolean result = (Boolean)lockService.execute(arguments,
                                                        new LockHandler() {

              public Object doSingleSynch(Map arguments) throws Exception {

                PeerInfo pi = (PeerInfo)arguments.get("PeerInfo");
                ReplicaInfo ri = (ReplicaInfo)arguments.get("ReplicaInfo");

                // Null when the downloader cap is reached; FALSE is then returned and nothing is
                // recorded for the RUID.
                Downloader downloader = getDownloader(ri);
                if(downloader == null) {
                  return Boolean.FALSE;
                }

                Logger.trace(this, new StringBuffer("Try to download RP|BY: ").
                                                                       append(ri).append("|").
                                                                                      append(downloader.getName()).toString());

                // A started download is recorded under its RUID; a downloader that did not start
                // gets no worker, so its slot is given back here.
                boolean started = downloader.download(pi.getCode(), ri);
                if(started) {
                  startedDownloads.put(String.valueOf(ri.getRuid()), downloader);
                }
                else {
                  downloaders.remove(downloader);
                  countDownloaders --;
                }
                return Boolean.valueOf(started);
              }
          }, String.valueOf(ri.getRuid()));

          Logger.trace(this, new StringBuffer("DOWNLOAD STARTED - repli = ").
           append(ri).append(" :").append(result.booleanValue()).toString());

          return result.booleanValue();
        }
        else {

          Logger.trace(this, new StringBuffer("DOWNLOAD ALREADY STARTED - repli = ").
           append(ri).toString());

          return false;
        }
      }
    }
    catch(AllreadyInUseException e) {

      Logger.error(new StringBuffer("DOWNLOADER locked ruid: ").
                                               append(ri.getRuid()).toString(), e);
    }
    catch(Exception e) {

      Logger.error(new StringBuffer("download ").
                                     append(ri.getRuid()).toString(), e);
    }

    return false;
  }

  /*
    returns true - in case where a downloader is ready or the threads limit isn't reached yet, or false ...
  */
  private final boolean existsReadyDownloader() {

    if(readyDownloaders > 0) {

      return true;
    }

    if(downloaders.size() < maxThreads) {

      return true;
    }

    Logger.trace(this, new StringBuffer("Threads limit's reached SVC|MAX: ").
                                                                      append(service.getServiceId()).
                                                                                          append("|").
                                                                                                append(maxThreads).
                                                                                                              toString());

    return false;
  }

  /*
    returns a newly created downloader, or null if 5 downloaders are already in use ...
  */
  private final Downloader getDownloader(ReplicaInfo ri) {

    synchronized(lockObject) {

      if(countDownloaders < 5) {

        countDownloaders ++;
        Downloader downloader = new Downloader(service, this);
        downloaders.add(downloader);
        return downloader;
      }
      return null;
    }
  }

  /*
    notification from downloader to set downloading status ...
  */
  final synchronized void setDownloaded(ReplicaInfo ri)  {

    Logger.trace(this, new StringBuffer("{ setDownloaded() for ").append(ri).toString());

    int dbResState = RwSync.RELEASED;

    try {

      dbManager.acquireUpdate(); dbResState = RwSync.UPDATE;

      update_dlst.setLong(1, ri.hash());
      int count = update_dlst.executeUpdate();

      if(count > 0) {

        dbManager.commit(); dbManager.releaseUpdate(); dbResState = RwSync.RELEASED;
        service.getEventDispatcher().dispatchEvent(ri);
        Logger.trace(this, new StringBuffer("Updated DLST: ").append(ri).toString());
      }
      else {
        
        Logger.warning(new StringBuffer("Release from eventpatcher ->").
                                                                  append(ri).toString());
        
        dbResState = RwSync.RELEASED; dbManager.releaseUpdate();
        service.getEventDispatcher().dispatchEvent(ri);
      }
    }
    catch(Exception e) {

    Logger.error(this, e);
    }

    // Reached with UPDATE only when an exception struck before the lock was released in the
    // branches above.
    if(dbResState == RwSync.UPDATE) {

    dbManager.releaseUpdate();
    }

    Logger.trace(this, "} setDownloaded()");
  }

  /*
    performs building and downloading of replica(s) we received events for ...
  */
  private final void handle() {

    if(!service.getPeerManager().existsAvailable()) {

      return;
    }

    while(!eventsQueue.isEmpty()) {

      // Cleared before the reload, so an enqueue during this pass is noticed by the check in the
      // inner loop.
      is_notified = false;
      
      Logger.trace(this, new StringBuffer("In queue: ").append(eventsQueue.length()).toString());

      try {

        selectInboundReplicas();

        PeerInfo pi = null;
        ReplicaInfo ri = null;

        Enumeration ruids_iter = ruids.elements();

        while(ruids_iter.hasMoreElements()) {

          ri = (ReplicaInfo)ruids_iter.nextElement();
          long peer_code = ri.getMakerCode();

          try {

            pi = service.getPeerManager().getInfo(peer_code);

            // A true result means the dispatcher took the replica, so no download is attempted for
            // it.
            if(this.downloadDispatcher.handle(ri)) {
              continue;
            }
            if(download(pi, ri)) {
              
              eventsQueue.isEmpty();
            }

            // A new event makes the walk stop early; the outer loop then reloads the list and
            // skips the dequeue below.
            if(is_notified) {

              Logger.trace(this, "Replicas handling's reset due to new notification event ...");
              break;
            }
          }
          catch(Exception e) {
            Logger.error(this, e);
          }
        }//end of while

        /*
          dequeue ended events ...
        */
        while(!is_notified && !eventsQueue.isEmpty()) {

            eventsQueue.dequeue();
        }
      }
      catch(Exception e) {
        // A failed reload leaves the queue as it is, so the outer loop tries again at once.
        Logger.error(this, e);
      }
    }
  }

  public byte getMaxWorkingThreads() {

    return maxThreads;
  }

  public IDownloadDispatcher getDownloadDispatcher() {

    return downloadDispatcher;
  }

  /**
   * Rejects 0 and negative values and returns false; an accepted count returns true.
   */
  public boolean setMaxWorkingThreads(byte count) {

    if(1 > count) {

      return false;
    }

    maxThreads = count;

    return true;
  }
  
  /**
   * For a new filter type, the routine is wrapped in a ProgressRI and seeded from the queued
   * inbound replicas, and null is returned. For a known type, only the routine is swapped: the
   * accumulated ProgressInfo is kept and the previous routine is returned.
   */
  public synchronized IProgressRoutine register(IProgressRoutine routine) {

    RSErrMessage.throwNullPointerException(routine);

    IProgressRoutine prevRoutine = null;
    String type = routine.getFilter().getData();

    if(!progressRoutines.containsKey(type)) {

      ProgressRI pri = new ProgressRI(routine);

      progressRoutines.put(type, pri);

      String rp_type = null;
      // The total routine is recognised by this literal key; for it, null is passed as the replica
      // type to the queue manager.
      boolean updateTotal = type.equals("__TOTAL_TYPE__");

      if(!updateTotal) {

        rp_type = type;
      }

      /*
        gets inbound data size to be fetched from peer to us ...
      */
      List replicas = service.getQueueManager().getReplicasSize(false, rp_type, null);
      File rpFile = null; ReplicaInfo ri = null; long tst = 0;
      IStorageManager sm = service.getStorageManager();

      for(Iterator iter = replicas.iterator(); iter.hasNext();) {
        
        tst = 0;
        ri = (ReplicaInfo)iter.next();
        // Bytes already in the local replica file count as transferred, and a missing file counts
        // as 0.
        rpFile = sm.getReplica(ri);
        
        if(rpFile.exists()) {
          
          tst = rpFile.length();
        }
        
        // For example, registering type X with a 1000-byte replica of which 400 bytes are on disk
        // adds 1000 to X's total size and 400 to its transferred bytes.
        updateProgressInfo(type,
                           ri.getSize(),
                           tst, updateTotal);
        
        Logger.trace(this, new StringBuffer("INBOUND DATA SIZE IN QUEUE FOR TYPE|TS|TST: ").
          append(type).append("|").append(ri.getSize()).append("|").append(tst).toString());
      }//end of iteration for replicas from peer(s) to us

      return prevRoutine;
    }

    ProgressRI pri = (ProgressRI)progressRoutines.get(type);
    prevRoutine = pri.getProgressRoutine(); pri.setProgressRoutine(routine);

    Logger.trace(this, new StringBuffer("Progress routine's replaced OLD|NEW: ").
                      append(prevRoutine).append("|").append(routine).toString());

    return prevRoutine;
  }

  /**
   * Removes the entry by its filter key and returns the routine stored there, which may differ
   * from the argument, or null; the accumulated progress is discarded with it.
   */
  public synchronized IProgressRoutine unregister(IProgressRoutine routine) {

    RSErrMessage.throwNullPointerException(routine);

    Object obj = progressRoutines.remove(routine.getFilter().getData());

    return (obj == null) ? null : ((ProgressRI)obj).getProgressRoutine();
  }

  /**
   * With updateTotal true the total entry is updated, and a type other than the total key also
   * updates its own entry; so rt "X" with updateTotal true changes both.
   */
  public synchronized void updateProgressInfo(String rt, long ts, long tst, boolean updateTotal) {
    
    if(updateTotal) {

      updateProgressInfo((ProgressRI)progressRoutines.get("__TOTAL_TYPE__"), ts, tst);
    }

    if(!rt.equals("__TOTAL_TYPE__")) {

      updateProgressInfo((ProgressRI)progressRoutines.get(rt), ts, tst);
    }
  }

  /**
   * Missing entries are ignored. Zero deltas are skipped, and when both deltas are 0, align() is
   * called instead; an existing routine is notified on every call.
   */
  private final void updateProgressInfo(ProgressRI pri, long ts, long tst) {

    if(pri != null) {

      ProgressInfo pi = pri.getProgressInfo();

      if(0 != ts) {

        pi.updateTotalSize(ts);
      }
      if(0 != tst) {

        pi.updateTotalBytesTransferred(tst);
      }
      if(0 == ts && ts == tst) {
        
        pi.align();
      }

      pri.getProgressRoutine().update(pi);
    }
  }

  /**
   * Ignores workers that are not downloaders. A downloader that ended ready or with an exception
   * frees its slot and its RUID records, and a ready one also drops one queued event.
   */
  public void afterRunWorker(WorkerEvent e) {

    if(e.getData() instanceof Downloader) {

      synchronized(lockObject) {

        Downloader downloader = (Downloader)e.getData();

        if(downloader.isReady() || (downloader.getException() != null)) {

          if(downloader.isReady() && !eventsQueue.isEmpty()) {  

            eventsQueue.dequeue();
          }

          Vector removed = new Vector();

          // Matching entries are collected first, because removing from the HashMap while
          // iterating its entry set would throw ConcurrentModificationException.
          for(Iterator iter = startedDownloads.entrySet().iterator(); iter.hasNext();) {

            Map.Entry element = (Map.Entry)iter.next();
            if(element.getValue() == downloader) {

              removed.add(element);
            }
          }

          for(Iterator iter = removed.iterator(); iter.hasNext();) {

            Map.Entry element = (Map.Entry)iter.next();
            startedDownloads.remove(element.getKey());
          }

          // The list is gone once destruct() has run.
          if(downloaders != null) {
            downloaders.remove(downloader);
          }
          countDownloaders --;
        }

        // A DownloadException drops one more queued event, whether or not the slot was released
        // above.
        if((downloader.getException() instanceof DownloadException)
           && !eventsQueue.isEmpty()) {

           Logger.warning(this, "DOWNLOAD dequeue event queue!");
           eventsQueue.dequeue();
        }
      }
    }
   }

   /**
    * Activation needs no action; only completion is tracked.
    */
   public void workerWillBeActivated(ThreadPoolEvent e) {
    
  }
}
