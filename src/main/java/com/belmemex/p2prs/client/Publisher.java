/*
 * Sends one MessagingProtocol message to one peer on a pooled thread. publish() claims the worker
 * through isReady, stores the protocol and the peer looked up by id, and hands the worker to the
 * ThreadPool. doAsynchron then runs handle(), clears the state, increments the owning client's
 * readyPublishers and enqueues a dummy event. handle() connects through the client's net factory,
 * writes the message, reads one response line and, on a good status, updates the queue or peer
 * manager. Some failures lead to a retry.
 */
package com.belmemex.p2prs.client;

import com.belmemex.core.thread.pool.ThreadPool;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.transport.INetClient;
import com.belmemex.p2prs.utils.StreamUtils;
import com.belmemex.p2prs.utils.ThreadWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

final class Publisher extends ThreadWorker
{
  private INetClient client = null;

  volatile PeerInfo peerInfo = null;
  private IReplicationService service = null;
  volatile MessagingProtocol protocol = null;
  private ReplicationClientImpl replicationClient = null;

  /**
   * Numbers publisher names, for example "PB-3_" followed by the service id.
   */
  private static int counter = 0;

  Publisher(IReplicationService is, ReplicationClientImpl rci)
  {
    super((new StringBuffer("PB-")).append(++counter).append("_").append(is.getServiceId()).toString());
    service = is;
    replicationClient = rci;
  }

  public void destruct()
  {
    client = StreamUtils.closeClient(client);
    super.destruct();
  }

  final boolean publish(long peerId, MessagingProtocol protocol)
  {
    RSErrMessage.throwNullPointerException(protocol);
    // A publisher that is already claimed refuses a second message.
    if (!isReady)
    {
      Logger.warning(this, "Resource's acquired already, false start");
      return false;
    }
    isReady = false;
    try
    {
      this.protocol = protocol;
      peerInfo = service.getPeerManager().getInfo(peerId);
      com.belmemex.core.thread.pool.ThreadPool instance = ThreadPool.getInstance();
      Class workerAdapter = basicWorkerAdapterClass;
      if (workerAdapter == null)
      {
        try
        {
          // The adapter class is loaded once and cached; a missing class becomes
          // NoClassDefFoundError, an Error that the catch below does not handle.
          basicWorkerAdapterClass = workerAdapter = Class.
              forName("com.belmemex.core.thread.pool.BasicWorkerAdapter");
        }        
        catch (ClassNotFoundException nc)
        {
          throw new NoClassDefFoundError(nc.getMessage());
        }  
      }
      instance.performWork(this, workerAdapter);
      return true;
    }
    catch (Exception exception)
    {
      Logger.error(this, exception);
    }
    // Reached only when dispatch failed, so the publisher is freed for another message.
    isReady = true;
    return false;
  }

  public Object doAsynchron()
  {
    Logger.trace(this, "{ run()");
    ReplicaInfo eventInfo = ReplicaInfo.valueOf(ReplicaInfo.DUMMY_INFO);
    eventInfo.getPeerInfo().setCode(PeerInfo.DUMMY_INFO);
    try
    {
      // Without a peer, a protocol or permission to run, this returns before any state is reset.
      if (peerInfo == null || protocol == null || !keepRunning)
        return null;
      if (!isReady && keepRunning)
      {
        handle();
      }
      isReady = true;
      peerInfo = null;
      protocol = null;
      // Counted only on the normal path; the catch below frees the publisher without counting it
      // or enqueuing the event.
      replicationClient.readyPublishers++;
      service.getQueueManager().enqueueEvent(eventInfo);
    }
    catch (Exception exception)
    {
      isReady = true;
      peerInfo = null;
      protocol = null;
      client = StreamUtils.closeClient(client);
      Logger.error(this, exception);
    }
    Logger.trace(this, "} run()");
    return null;
  }

  private final void handle()
  {
    String response = null;
    short msgCode = protocol.getMessageCode();
    Logger.trace(this, (new StringBuffer("PUBLISHING MSG|PEER: ")).
        append(msgCode).append("|").append(peerInfo).toString());
    Exception eex = null;
    // Runs at most three attempts. An IOException or a rejected response leaves eex null, so the
    // loop stops after that attempt; only other exceptions reach the retry switch below.
    for (int iter = 0; iter < 3; iter++)
    {
      Logger.trace(
          this, 
          (new StringBuffer("PUBLISHING ATTEMPT|MSG|PEER: ")).
            append(iter).append("|").append(msgCode).append("|").
            append(peerInfo).toString()
      );
      try
      {
        client = replicationClient.netFactory.newClient(
          replicationClient.domain, replicationClient.serviceId, peerInfo
        );
        StringBuffer message = protocol.getMessage();
        Logger.trace(this, (new StringBuffer("Publish: ")).append(message).toString());
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        StreamUtils.sendMessage(client, out, message);
        Logger.trace(this, (new StringBuffer("Waiting response ... from: ")).append(peerInfo).toString());
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        response = reader.readLine();
        Logger.trace(this, (new StringBuffer("Response is: ")).append(response).toString());
        // Success needs a non-null line that the protocol reports as a good status.
        if ((response != null) && protocol.getStatus(response))
        {
          Logger.trace(this, (new StringBuffer("Published on: ")).append(peerInfo.toString()).toString());
          switch(msgCode)
          {
            case MessagingProtocol.MC_HANDLE_REPLICA:
            {
              service.getQueueManager().processResponse(peerInfo, protocol, response);
              break;
            }
            case MessagingProtocol.MC_REGISTER_PEER:
            {
              // A successful registration raises the peer's ack count and registers its code with
              // the peer manager.
              peerInfo.incAck();
              service.getPeerManager().register(peerInfo.getCode(), true);
              break;
            }
            default:
            {
              Logger.warning(this, (new StringBuffer("!Supported: ")).append(protocol.getMessageCode()).toString());
            }
          }
        }
        else
        {
          Logger.error(this, (new StringBuffer("!Published on: ")).append(peerInfo).toString());
        }
      }
      catch (IOException ex) 
      {
        Logger.warning(
            this, 
            (new StringBuffer("PUBLISHER IOExcetion: ")).
              append(peerInfo).append(" -> ").append(ex.getMessage()).toString()
        );        
      }
      catch (Exception ex) 
      {
        eex = ex;
        Logger.error(this, ex);        
      }
      // Closed after every attempt, so each retry opens a fresh connection.
      client = StreamUtils.closeClient(client);
      if (eex == null)
        break;

      boolean isChainStopped = false;
      switch(msgCode)
      {
        // A failed replica message still passes the response, possibly null, to the queue manager,
        // and then stops.
        case MessagingProtocol.MC_HANDLE_REPLICA:
        {
          isChainStopped = true;
          service.getQueueManager().processResponse(peerInfo, protocol, response);
          break;
        }
        case MessagingProtocol.MC_REGISTER_PEER:
        {
          eex = null;
          try
          {
            Logger.warning(
                this, 
                (new StringBuffer("Sleep before publishing again for PEER|TM: ")).
                  append(peerInfo).append("|").
                  append(30000).toString()
            );      
            // Waits 30 s, then retries only if the peer is still alive and not available. Three
            // failing attempts therefore sleep up to 90 s in total.
            Thread.sleep(30000L);
            PeerInfo infoInstance = service.getPeerManager().getInfo(peerInfo.getCode());
            if (!infoInstance.isAlive() || infoInstance.isAvailable())
            {
              isChainStopped = true;
            }
          }
          catch (InterruptedException irex)
          {
            Logger.warning(this, irex.getMessage());      
            // An interrupted sleep ends the retries.
            isChainStopped = true;
          }
          break;
        }
        default:
        {
          isChainStopped = true;
        }
      }
      if (isChainStopped)
        break;
    }
  }

  public String toString()    
  {
    return (new StringBuffer("PUBLISHER: ")).append(super.getName()).toString();
  }
  
  static Class basicWorkerAdapterClass;
}
