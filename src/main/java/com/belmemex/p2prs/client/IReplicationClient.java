/*
 * The contract a replication service uses to publish protocol messages to peers and to ask whether
 * publishers are free or still busy.
 */
package com.belmemex.p2prs.client;

import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.utils.IRunnableManager;

public interface IReplicationClient extends IRunnableManager
{
  public abstract boolean existsReadyPublisher();

  public abstract boolean existsRunning();

  public abstract boolean publish(PeerInfo to, MessagingProtocol protocol);
}
