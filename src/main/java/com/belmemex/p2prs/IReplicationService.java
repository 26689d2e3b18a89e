/*
 * Declares the replication service contract: create it, replicate data from bytes, a file or a
 * stream with a priority and a compress flag, send a stream to one peer or to several, and expose
 * its component managers and identity. The shown client code depends on getDomain, getServiceId,
 * getNetFactory, getPeerManager and getQueueManager. Logger also loads this interface by name and
 * routes any context class whose name starts with its package name to LOG_RS.
 */
package com.belmemex.p2prs;

import com.belmemex.p2prs.client.IReplicationClient;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.dispatch.EventDispatcher;
import com.belmemex.p2prs.download.IDownloadManager;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.IReplicaManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.server.IReplicationServer;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.transport.INetFactory;
import com.belmemex.p2prs.utils.IRunnableManager;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;

/**
 * Implementations are runnable managers and can be destructed, through the two parent interfaces.
 */
public interface IReplicationService extends IRunnableManager, IDestructive
{
  public abstract void create() throws Exception;

  /**
   * Each replicate variant returns the ReplicaInfo describing the replica it created.
   */
  public abstract ReplicaInfo replicate(byte[] data, String fileName, byte priority, boolean compress) throws Exception;

  public abstract ReplicaInfo replicate(File file, byte priority, boolean compress) throws Exception;

  public abstract ReplicaInfo replicate(InputStream inputStream, String fileName, byte priority, boolean compress) throws Exception;

  public abstract ReplicaInfo send(PeerInfo to, InputStream source, String fileName, byte priority, boolean compress) throws Exception;
    
  /**
   * Sends one stream to every target in the collection, whose element type is not declared here.
   */
  public abstract ReplicaInfo send(Collection to,  InputStream source, String fileName, byte priority, boolean compress) throws Exception;

  /**
   * Switches announcing on or off.
   */
  public abstract void announce(boolean enable);

  public abstract IReplicationServer getReplicationServer();
  
  public abstract IReplicationClient getReplicationClient();

  public abstract EventDispatcher getEventDispatcher();

  public abstract IDownloadManager getDownloadManager();

  public abstract IStorageManager getStorageManager();

  public abstract IReplicaManager getReplicaManager();

  public abstract IQueueManager getQueueManager();

  public abstract IPeerManager getPeerManager();

  public abstract boolean isSecureMode();

  public abstract INetFactory getNetFactory();

  public abstract DbManager getDbManager();

  public abstract String getServiceId();

  public abstract IDomain getDomain();

  public abstract boolean isEnabled();

  public abstract void release();

  public abstract File getHome();

  public abstract long getOnLineTime();

  public abstract long getStartTime();

  public abstract boolean isTlsEnabled();

  /**
   * Returns a text dump of the service.
   */
  public abstract StringBuffer dump();
}
