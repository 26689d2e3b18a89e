/*
 * Static entry points that build replication services and derive their ids and home paths, all by
 * delegating to ReplicationServiceImpl.
 */
package com.belmemex.p2prs;

import com.belmemex.p2ptl.domain.IDomain;

import java.io.File;
import java.util.Vector;

public class ReplicationServiceFactory 
{
  public static final IReplicationService newReplicationService(String cid, IDomain domain, boolean secure)
  {
    return new ReplicationServiceImpl(cid, domain, secure);
  }
  
  /**
   * TLS is set after construction, so the three-argument variant keeps the implementation's
   * default.
   */
  public static final IReplicationService newReplicationService(String cid, IDomain domain, boolean secure, boolean useTls)
  {
    ReplicationServiceImpl replicationService = new ReplicationServiceImpl(cid, domain, secure);
    replicationService.setTlsEnabled(useTls);
    return replicationService;
  }
  
  public static final String createServiceId(String clientId, IDomain domain, boolean secure)
  {
    return ReplicationServiceImpl.createServiceId(clientId, domain, secure);
  }
  
  public static final File createHomePath(String cid)
  {
    return ReplicationServiceImpl.createHomePath(cid);
  }

  /**
   * Returns the implementation's service list as it is.
   */
  public static Vector getServices()
  {
    return ReplicationServiceImpl.getServices();
  }
}
