/*
 * Publishes protocol messages to peers for one replication service. publish() runs under the
 * registry's LockService, keyed by the protocol's peer id, and creates a new Publisher for each
 * call. Publishers stay in a vector until destruct, which destructs them all and drops the vector,
 * so list-based calls must come before it. The domain, service id and net factory are copied from
 * the service once and read by each Publisher to open connections. Publishers report completion by
 * incrementing readyPublishers, which existsReadyPublisher reads together with the maxThreads
 * limit.
 */
package com.belmemex.p2prs.client;

import com.belmemex.core.locking.AllreadyInUseException;
import com.belmemex.core.locking.LockHandler;
import com.belmemex.core.locking.LockService;
import com.belmemex.core.registry.SystemRegistry;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.transport.INetFactory;
import com.belmemex.p2prs.utils.ThreadWorker;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDomain;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A new Publisher is created for each publish() call, because getPublisher() always returns a
 * fresh one; each is kept in publishers, so existsRunning() sees the ones still publishing.
 */
final class ReplicationClientImpl 
  implements IDestructive, IReplicationClient
{
  IDomain domain = null;
  
  String serviceId = null;
  
  INetFactory netFactory = null;
    
  /**
   * Only incremented in the shown code, by Publisher after each message it completes.
   */
  volatile int readyPublishers = 0;

  private IReplicationService service = null;

  private byte maxThreads = 1;

  /**
   * DEFAULT_WORKING_THREADS sets only the initial capacity; the vector grows by one with each
   * publish call.
   */
  private Vector publishers = new Vector(DEFAULT_WORKING_THREADS);

  public static final int DEFAULT_WORKING_THREADS = 1;

  ReplicationClientImpl(IReplicationService service)
  {
    RSErrMessage.throwNullPointerException(service);
    Logger.trace(this, (new StringBuffer("CTOR: ")).append(service.getServiceId()).toString());
    domain = service.getDomain();
    serviceId = service.getServiceId();
    netFactory = service.getNetFactory();
    this.service = service;
  }

  public void join(long millis) 
      throws InterruptedException
  {
    // Always throws, so callers cannot wait on this client.
    throw new InterruptedException("Does not support such event.");
  }

  public void release()
  {
  }

  public void destruct()
  {
    Logger.trace(this, "{ DTOR");
    destructPublishers();
    Logger.trace(this, "} DTOR");
  }
  
  public void start()
  {
  }

  public void setPriority(int priority)
  {
    // Applies to every publisher created so far, not to later ones.
    for (int k = 0; k < publishers.size(); k++)
    {
      ThreadWorker threadEnt = (ThreadWorker)publishers.get(k);
      threadEnt.setPriority(priority);
    }
  }
  
  public synchronized boolean publish(PeerInfo peerInfo, MessagingProtocol protocol)
  {
    try
    {
      LockService lservice = SystemRegistry.getLockService();
      Map arguments = new HashMap<String, Object>();
      arguments.put("PeerInfo", peerInfo);
      arguments.put("MessagingProtocol", protocol);
      // The lock is keyed by the protocol's own peer id, while the publisher receives the code of
      // the peerInfo argument.
      Boolean retval = (Boolean)lservice.execute(
          arguments, 
          new LockHandler()
          {
            public Object doSingleSynch(Map _arguments)
                throws Exception
            {
              PeerInfo pi = (PeerInfo)_arguments.get("PeerInfo");
              MessagingProtocol proto = (MessagingProtocol)_arguments.get("MessagingProtocol");
              boolean isForced = false;
              if (proto.getMessageCode() == MessagingProtocol.MC_REGISTER_PEER)
              {
                Logger.trace(
                    this, 
                    (new StringBuffer("FORCE's been enabled due to registration for ")).
                      append(pi).toString()
                );
                isForced = true;
              }              
              Publisher publisher = getPublisher(isForced, pi, proto.getMessageCode());
              if (publisher == null)
              {
                Logger.trace(
                    this, 
                    (new StringBuffer("There is no available publisher for: ")).append(pi).toString()
                );
                return Boolean.FALSE;
              }
              return Boolean.valueOf(publisher.publish(pi.getCode(), proto));          
            }
          }, protocol.getPeerInfo().getId()); 
      return retval.booleanValue();
    }
    catch (AllreadyInUseException iex)
    {
      // A String context makes Logger show "String" in the class column and log the exception
      // under java.lang.String on LOG_TL.
      Logger.error(
          (new StringBuffer("PUBLISHER locked peerinfo: ")).append(protocol.getPeerInfo().getId()).toString(), 
          iex
      );
    }
    catch (Exception ex)
    {
      Logger.error((new StringBuffer("publish ")).append(protocol.getPeerInfo().getId()).toString(), ex);
    }
    return false;
  }
  
  public boolean existsRunning()
  {
    for (int iter = 0; iter < publishers.size(); iter++)
    {
      Publisher pb = (Publisher)publishers.get(iter);
      // True as long as any publisher created so far is still claimed.
      if (!pb.isReady)
        return true;
    }
    return false;
  }
  
  private final void destructPublishers()
  {
    Logger.trace(
        this, 
        (new StringBuffer("{ destructPublishers() of ")).append(publishers.size()).toString()
    );
    for (int k = 0; k < publishers.size(); k++)
    {
      Publisher publisher = (Publisher)publishers.get(k);
      publisher.destruct();
    }
    publishers.clear();
    // After this, the list methods can no longer be used.
    publishers = null;  
    Logger.trace(this, "} destructPublishers()");
  }

  private final Publisher getPublisher(boolean isForced, PeerInfo peerInfo, short messageCode)
  {
    Publisher publisher = new Publisher(service, this);
    publishers.add(publisher);
    return publisher;
  }
  
  public boolean existsReadyPublisher()
  {
    if (readyPublishers > 0)
      return true;
    // With the default maxThreads of 1, this holds only before the first publish; after that, the
    // answer depends on readyPublishers.
    if (publishers.size() < maxThreads)
      return true;
    Logger.trace(
        this, 
        (new StringBuffer("Threads limit's reached SVC|MAX: ")).
          append(service.getServiceId()).append("|").
          append(maxThreads).toString()
    );
    return false;
  }
  
  public boolean setMaxWorkingThreads(byte maxThreads)
  {
    // Values below 1 are rejected and the old limit stays in place; the byte type caps the limit
    // at 127.
    if (1 > maxThreads)
      return false;
    this.maxThreads = maxThreads;
    return true;
  }
  
  public byte getMaxWorkingThreads()
  {
    return maxThreads;
  }
}
