package com.belmemex.p2prs;

import com.belmemex.core.util.ClassProperties;
import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.client.IReplicationClient;
import com.belmemex.p2prs.client.ReplicationClientFactory;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.dispatch.EventDispatcher;
import com.belmemex.p2prs.download.DownloadManagerFactory;
import com.belmemex.p2prs.download.IDownloadManager;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.peer.PeerManagerFactory;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.queue.QueueManagerFactory;
import com.belmemex.p2prs.replica.IReplicaManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.replica.ReplicaManagerFactory;
import com.belmemex.p2prs.server.IReplicationServer;
import com.belmemex.p2prs.server.ReplicationServerFactory;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.storage.StorageManagerFactory;
import com.belmemex.p2prs.transport.ClientServerFactory;
import com.belmemex.p2prs.transport.INetFactory;
import com.belmemex.p2prs.utils.IRunnableManager;
import com.belmemex.p2prs.utils.ThreadManager;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.DomainState;
import com.belmemex.p2ptl.domain.DomainStateEvent;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IDomainStateListener;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.RendezVousEvent;
import com.belmemex.p2ptl.platform.KnownPeers;
import com.belmemex.p2ptl.presence.IPresenceHandler;
import com.belmemex.p2ptl.presence.PresenceClient;
import com.belmemex.p2ptl.presence.PresenceEvent;
import com.belmemex.p2ptl.presence.PresenceServer;
import com.belmemex.p2ptl.security.SecurityUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * A service thread that owns its managers in executives, creates them in dependency order and
 * destructs them in reverse. It also handles presence and rendezvous events. Instances are tracked
 * in a static list keyed by service ID.
 */
final class ReplicationServiceImpl
        extends ThreadManager
        implements IPresenceHandler, IRendezVousListener, IReplicationService
{
   
   /**
    * Constructor of the ReplicationServiceImpl.
    *
    * @param id String - ID of the replication service.
    * @param domain IDomain - the domain in which service works.
    * @param secure boolean - true in the secure messages case.
    */
   public ReplicationServiceImpl(String id, IDomain domain, boolean secure)
   {
      // Check arguments...
      RSErrMessage.throwNullPointerException(id);
      RSErrMessage.throwNullPointerException(domain);
      Logger.trace(this, new StringBuffer().append("CTOR: ").append(id).
                                            append("| within: ").
                                            append(domain.getName()).
                                            append("| domain enabled: ").
                                            append(domain.isEnabled()).
                                            toString());
      // Define absolute home of RS,
      // it's done only once !
      if (rsHome == null)
      {
         // rsHome is static and set once for all services. Later calls to setRsHome change
         // nothing.
         setRsHome(null, serviceId);
      }
      // Initialize state:
      this.domain = domain;
      this.secureMode = secure;
      // The ID depends on the id, the secure flag and the peer group, so the same id in another
      // group or mode gives a separate service and home.
      serviceId = createServiceId(id, domain, secure);
      // Check and only then you can create
      // ReplicationService.
      if (exists(serviceId))
      {
         // Duplicates are detected only among services that finished create().
         RSErrMessage.throwIllegalStateException();
      }
      // Create home of the object:
      rsObjHome = createHome(this.serviceId);
   }

   /**
    * @see IDestructive#destruct()
    */
   public void destruct()
   {
      Logger.normal(this, new StringBuffer().append("RS is destructing: ").
                                             append(getServiceId()).
                                             toString());
      // Remove from the running services:
      services.remove(this);
      Logger.trace(this, new StringBuffer().append("{ DTOR FM: ").
                                            append(Runtime.getRuntime().freeMemory()).
                                            toString());

      // Stop yourself:
      super.destruct();

      // Stop listener:
      try
      {
         // Unregister listener:
         domain.unregister(this);
      }
      catch (Exception e)
      {
         Logger.warning(this, e.getMessage());
      }
      // Terminate state listener:
      try
      {
         // When create() failed before the listener was built, this field is still null. The
         // resulting exception is caught and logged here, so destruction continues.
         domainStateListener.destruct();
      }
      catch (RuntimeException e)
      {
         Logger.warning(this, e);
      }

      // If presence server's been created,
      // unregister listener:
      if (presenceServer != null)
      {
         presenceServer.unregister(this);
      }

      // Stop presence transmitter:
      try
      {
         // Send disconnect message:
         if (presenceClient != null)
         {
            // This announcement needs presenceClient, so it is sent before the reference is
            // dropped. Failures, including a listener that was never built, are logged.
            announce(false);
            presenceClient = null;
         }
      }
      catch (Exception e)
      {
         Logger.error(this, e);
      }

      // Stop everyone:
      if (executives != null)
      {
         IDestructive exec;
         // Executives are destructed in reverse order of creation, so later managers stop before
         // the earlier ones they were built on. One failure is logged and does not stop the rest.
         for (int i = executives.size() - 1; i >= 0; --i)
         {
            try
            {
               exec = (IDestructive) executives.get(i);
               exec.destruct();
            }
            catch (Exception e)
            {
               Logger.warning(this, e);
            }
         }
         // Reset vector:
         executives.clear();
         // A null executives list makes both create() and start() reject this object, so a
         // destructed service cannot be created or started again.
         executives = null;
      }
      System.gc();
      Logger.trace(this, new StringBuffer().append("} DTOR FM: ").
                                            append(Runtime.getRuntime().freeMemory()).
                                            toString());
      // Final log message ...
      Logger.normal(this, new StringBuffer().append("RS's destructed: ").append(getServiceId()).
                                             toString());
   }

   /**
    * @see IServiceCreator#create()
    */
   public void create() throws Exception
   {
      // Check the state:
      if (executives != null && executives.isEmpty())
      {
         // Log final message ...
         Logger.normal(this, new StringBuffer().append("RS is creating: ").
                                                append(getServiceId()).
                                                toString());
         // create() runs only once per object. It needs executives to be non-null and empty,
         // otherwise it throws IllegalStateException.
         try
         {
            // Retrieve and set properties:
            Class c=replicationServiceClass;
            if (null==c)
            {
                try
                {
                    c= Class.forName("com.belmemex.p2prs.ReplicationServiceImpl");
                }catch(ClassNotFoundException e)
                {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                replicationServiceClass=c;
            }
            
            Properties defaultSettings=ClassProperties.getClassProperties(c,REPLICATIONSERIVCE_PROPERTIES_FILE,false);

            HashMap replicaSettings=readPropertySettings(defaultSettings);
            
            dbDriver=(String)replicaSettings.get(REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER);
            dbSubProtocol=(String)replicaSettings.get(REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL);
            
            Properties props=new Properties();       
            String connectionProps=(String)replicaSettings.get(REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS);
            
            netFactory = new ClientServerFactory();
            // The additional connection properties are parsed only when no sub name was set
            // beforehand through setDbSubName; with a caller-supplied sub name the connection
            // properties stay empty. The default database path is the service home followed by the
            // first character of the separator and "rsdb".
            if (dbSubName == null)
            {
                dbSubName = new StringBuffer().append(rsObjHome.getAbsolutePath()).append(
                                    File.separator.toCharArray()[0]).
                                    append("rsdb").
                                    toString();

               // Parse "{key,value}" pairs of the additional properties:
               String[] connectionSTK=(connectionProps==null || connectionProps.length()==0) ?
                                      new String[0] : connectionProps.split("}");
               // An absent or empty value gives no properties; otherwise it must hold one or more
               // "{key,value}" pairs. Each piece needs a leading
               // character and a comma. Example: "{user,abc}{create,true}" splits on "}" into
               // "{user,abc" and "{create,true", because split drops the trailing empty piece.
               // This gives user=abc and create=true. Anything after a second comma in a pair is
               // dropped, so "{k,a,b}" yields k=a.
               for(int cnt=0; cnt<connectionSTK.length; cnt++)
               {
                  String[] inner=connectionSTK[cnt].split(",");
                  String propsKey=inner[0].substring(1);
                  String propsValue=inner[1];
                  props.setProperty(propsKey,propsValue);
               }
                    
            }
            dbManager = new DbManager(dbDriver,
                                      createDbUrl(dbSubProtocol, dbSubName).toString(),
                                      props);
            // Each manager is added as soon as it exists, so if a later step fails, destruct()
            // stops exactly the managers already built.
            executives.add(dbManager);
            // ----------------------

            // -------------------
            // Create storage
            // -------------------

            storageManager = StorageManagerFactory.newStorageManager(this);
            executives.add(storageManager);

            // -------------------
            // Create peer manager
            // -------------------
            
            peerManager = PeerManagerFactory.newPeerManager(this);
            // Create my local directory (in case it doesn't exist):
            storageManager.makeDirectory(peerManager.getMyInfo());
            executives.add(peerManager);
            // --------------------

            // ------------
            // Create queue
            // ------------

            queueManager = QueueManagerFactory.newQueueManager(this);
            executives.add(queueManager);
            // --------------------

            // -------------------
            // Create uploader
            // -------------------

            replicaManager = ReplicaManagerFactory.newReplicaManager(this);
            executives.add(replicaManager);
            // ---------------------

            // ---------------------
            // Create downloader
            // ---------------------

            downloadManager = DownloadManagerFactory.newDownloadManager(this);
            executives.add(downloadManager);
            // ---------------------

            // -------------------
            // Create dispatcher
            // -------------------
            eventDispatcher = EventDispatcher.newEventDispatcher(this);
            executives.add(eventDispatcher);
            // ---------------------

            // -------------------
            // Create server
            // -------------------
            replicationServer = ReplicationServerFactory.newReplicationServer(this);
            executives.add(replicationServer);
            // ---------------------

            // -------------------
            // Create presence server
            // -------------------
            presenceServer = new PresenceServer(domain, serviceId, false);
            executives.add(presenceServer);
            // ---------------------

            // -------------------
            // Create presence transmitter
            // -------------------
             presenceClient = new PresenceClient(domain,serviceId);
            executives.add(presenceClient);
            // ---------------------

            // -------------------
            // Create client
            // -------------------
            replicationClient = ReplicationClientFactory.newReplicationClient(this);
            executives.add(replicationClient);
            // ---------------------

            // --------------------------
            // Update client of the queue manager:
            // --------------------------
            queueManager.updateClient();

            // ---------------------
            // Register domain state listener
            // ---------------------
            domainStateListener = new DomainStateListener(domain);
            // Registered last, so if any earlier step fails, domainStateListener stays null.
            domain.register(domainStateListener);
            // ---------------------
         }
         catch (Exception e)
         {
            // destruct() nulls executives, so after a failure this object is unusable and a new
            // instance is needed.
            Logger.error(this, e);
            // Do destroy procedure:
            destruct();
            // throw exception again:
            throw e;
         }
         // Add service to the services:
         services.add(this);
         // Final log message ...
         Logger.normal(this, new StringBuffer().append("RS's been created: ").append(getServiceId()).
                                                toString());

      }
      else
      {
         throw new IllegalStateException();
      }
   }

   /**
    * @see IServiceCreator#start()
    */
   public void start()
   {
      // Check state of the Replication Service:
      if (super.isAlive() || executives == null || executives.isEmpty())
      {
         // The service must be created and its thread must not be alive, so start() works once.
         RSErrMessage.throwIllegalStateException();
      }
      // Start yourself ...
      Logger.trace(this, new StringBuffer().append("{ start() of ").
                                            append(getServiceId()).
                                            toString());
      super.start(serviceId);
      Logger.trace(this, new StringBuffer().append("} start() of ").
                                            append(getServiceId()).
                                            toString());
   }

   public void setPriority(int priority)
   {
      Object obj;
      // Only executives that implement IRunnableManager get the priority; a failure for one is
      // logged and the others still get it.
      for (int i = 0; i < executives.size(); ++i)
      {
         try
         {
            obj = executives.get(i);
            if (obj instanceof IRunnableManager)
            {
               ((IRunnableManager) obj).setPriority(priority);
            }
         }
         catch (Exception e)
         {
            Logger.error(this, e);
         }
      }
   }

   /**
    * Sends the replica to all consumers. Implementation of this API schedules
    * the replica in the outbound queue.
    * @param replica byte[] - data to be passed by method.
    * @param type String - defines type of the data to be send.
    * @param priority byte - priority of the replica.
    * @param compress boolean - <code>true</code> if replica should be
    * compressed.
    * @return ReplicaInfo - replica info of scheduled replica.
    * @throws Exception
    */
   public ReplicaInfo replicate(byte[] replica,
                                String type,
                                byte priority,
                                boolean compress) throws Exception
   {
      // Check arguments:
      RSErrMessage.throwNullPointerException(replica);
      RSErrMessage.throwNullPointerException(type);
      // Check replica's size:
      if (replica.length == 0)
      {
         // An empty array is rejected with error 6, the same error as a missing or empty file.
         RSErrMessage.throwRuntimeException(RSErrMessage.INVALID_DATALEN);
      }
      // Create ReplicaInfo:
      ReplicaInfo ri = new ReplicaInfo(peerManager.getMyInfo(), type);
      ri.setPrio(priority).setZipe(compress);
      // Make changes and save replica:
      replicate(null, ri, storageManager.saveReplica(replica, ri,false));
      // Return ReplicaInfo to the user:
      return ri;
   }

   /**
    * Sends the replica to all consumers. Implementation of this API schedules
    * the replica in the outbound queue.
    * @param replica File - the data to be replicated.
    * @param priority byte - priority of the replica.
    * @param compress boolean - <code>true</code> if replica should be
    * compressed and <code>false</code> otherwise.
    * @return ReplicaInfo - info of the scheduled replica.
    * @throws Exception
    */
   public ReplicaInfo replicate(File replica, byte priority, boolean compress) 
   throws Exception
   {
      // Check arguments:
      RSErrMessage.throwNullPointerException(replica);
      // Check replica's size:
      if (!replica.exists() || 0 == replica.length())
      {
         RSErrMessage.throwRuntimeException(RSErrMessage.INVALID_DATALEN);
      }
      // Create ReplicaInfo:
      ReplicaInfo ri = new ReplicaInfo(peerManager.getMyInfo(), replica.getName());
      ri.setPrio(priority).setZipe(compress);
      // Make changes and save replica:
      replicate(null, ri, storageManager.saveReplica(replica, ri,false));
      // Return ReplicaInfo to the user:
      return ri;
   }

   /**
    * Sends the replica to all consumers. Implementation of this API schedules
    * the replica in the outbound queue.
    * @param replica InputStream - data to be passed by method.
    * @param type String - defines type of the data to be send.
    * @param priority byte - priority of the replica.
    * @param compress boolean - <code>true</code> if replica should be
    * compressed.
    * @return ReplicaInfo - replica info of scheduled replica.
    * @throws Exception
    */
   public ReplicaInfo replicate(InputStream stream,
                                String type,
                                byte priority,
                                boolean compress) throws Exception
   {
      // Check arguments:
      RSErrMessage.throwNullPointerException(stream);
      RSErrMessage.throwNullPointerException(type);
      // There is no size check here: an empty stream is caught after saving, by the size test in
      // the private replicate().
      ReplicaInfo ri=new ReplicaInfo(peerManager.getMyInfo(),type);
      ri.setPrio(priority).setZipe(compress);
     // Make changes and save replica:
      replicate(null, ri, storageManager.saveReplica(stream, ri,false));
     // Return ReplicaInfo to the user:
      return ri;
   }

   public ReplicaInfo send(PeerInfo pi, InputStream stream,String type, byte priority,
                           boolean compress) throws Exception
   {
      // Check arguments:
      RSErrMessage.throwNullPointerException(pi);
      RSErrMessage.throwNullPointerException(stream);
      RSErrMessage.throwNullPointerException(type);
      Logger.trace(this,new StringBuffer().append("{ send() to ").append(pi).toString());
      ReplicaInfo ri=new ReplicaInfo(peerManager.getMyInfo(),type);
      ri.setPrio(priority).setZipe(compress).setMulti(false);
      Vector peers=null;      
      if(pi!=null)
      {
         peers=new Vector(1);
         peers.add(pi);
      }
     // Make changes and save replica:
      replicate(peers, ri, storageManager.saveReplica(stream, ri,false));
      Logger.trace(this,"} send()");
     // Return ReplicaInfo to the user:
      return ri;
   }

   public ReplicaInfo send(Collection peers, InputStream stream,String type, byte priority,
                           boolean compress) throws Exception
   {
      // Check arguments:
      RSErrMessage.throwNullPointerException(peers);
      RSErrMessage.throwNullPointerException(stream);
      RSErrMessage.throwNullPointerException(type);
      if(peers.isEmpty())
      {
         // An empty collection returns null without reading or saving the stream, so callers must
         // allow for null.
         return null;
      }
      Logger.trace(this,new StringBuffer().append("{ send() to collection of peers N: ").
                                           append(peers.size()).
                                           toString());
      ReplicaInfo ri=new ReplicaInfo(peerManager.getMyInfo(),type);
      ri.setPrio(priority).setZipe(compress).setMulti(false);     
     // Make changes and save replica:
      replicate(peers, ri, storageManager.saveReplica(stream, ri,false));
      Logger.trace(this,"} send()");
     // Return ReplicaInfo to the user:
      return ri;
   }
   
   /**
    * Synchronized, so concurrent replications take turns computing the CRC and inserting into the
    * queue. rpSize is the number of bytes the storage manager saved. A positive size is queued. On
    * a queue failure the saved file is deleted, so no unqueued data stays behind. A size of zero
    * or less deletes the file and raises error 11.
    */
   private synchronized boolean replicate(Collection peers, ReplicaInfo ri, long rpSize) throws Exception
   {
      // rpSize is its size:
      if (rpSize > 0)
      {
         ri.setSize(rpSize).setDlst(true); // Set download's been performed flag:
         // Calculate CRC:
         CRC32 crc32=storageManager.calcCRC32(ri);
         if(crc32!=null)
         {
           // If no CRC could be calculated, the CRC field of the ReplicaInfo is left unset.
           ri.setCrc(crc32.getValue()); // Set CRC after this data to Replica Info.
         }
         try
         {
            // Put replica into the outbound queue:
            queueManager.insertOutboundReplica(peers,ri);
         }
         catch (Exception e)
         {
            // Exception's been thrown,
            // in order to cancel the process,
            // it's required to delete the file:
            File rf = storageManager.getReplica(ri);
            Logger.warning(this,new StringBuffer().append("Delete replica data due to exception: ").
                                                        append(rf.getAbsolutePath()).
                                                        toString());
            rf.delete();
            // Pass exception to the user:
            throw e;
         }
      }
      else
      {
         // At this point we should complete operation,
         // because operation has been failed:
         File rf = storageManager.getReplica(ri);
         Logger.warning(this,new StringBuffer().append("Delete replica data due to exception: ").
                                                     append(rf.getAbsolutePath()).
                                                     toString());
         // Try to delete replica ...
         rf.delete();
         // Throw exception to the user:
         RSErrMessage.throwRuntimeException(RSErrMessage.NOTHING_PROCESS);
         return false;
      }
      return true;
   }

   /**
    * Waits until Replication Service is dead.
    * @param millis long - time to join.
    * @throws InterruptedException
    */
   public void join(long millis) throws InterruptedException
   {
      // Check state of the RS:
      RSErrMessage.throwIllegalStateException(thread);
      thread.join(millis);
   }

   // ++++++++++++++++++++++++++++++++++++
   // TASK OF THE THREAD
   // ++++++++++++++++++++++++++++++++++++

   /**
    * Starts the managers and then, after random intervals, lets the
    * queue manager handle the queue until the service stops.
    */
   public void run()
   {
      Logger.trace(this, "{ run()");

      // Start the server:
      replicationServer.start();

      // Start the downloader and uplaoder:
      downloadManager.start();
      replicaManager.start();

      // Wait until server's started ...
      try
      {
         // Blocks until the server listens. If interrupted, the service destructs itself and run()
         // ends before any presence registration.
         replicationServer.isListening();
      }
      catch (InterruptedException e)
      {
         // Just return
         destruct();
         return;
      }
      // Register yourself in the presence server:
      presenceServer.register(this);
      // Register a rendezvous listener and announce
      // yourself at once if already connected:
      if (domain.isConnectedToRendezVous())
      {
         // Register and announce yourself:
         domain.register(this);
         announce(true);
      }
      else
      {
         // Just register if we don't have connection now:
         domain.register(this);
      }

      while (keepRunning)
      {
         // -------------------------
         // Keep service running:
         // -------------------------
         try
         {
            // Sleep a bit:
            waiting(getRandTime());
            // Check again:
            if (keepRunning)
               // Perform processing ...
               queueManager.handle();
         }
         catch (InterruptedException e)
         {
            Logger.warning(this, new StringBuffer().append("Interrupt signal's been received for: ").
                           append(getName()).
                           toString());
            break;
         }
         catch (Exception e)
         {
            Logger.error(this, e);
         }
      }
      // Terminate ..
      Logger.trace(this, "} run()");
   }

   public INetFactory getNetFactory()
   {
      return netFactory;
   }

   public EventDispatcher getEventDispatcher()
   {
      return eventDispatcher;
   }

   public IReplicaManager getReplicaManager()
   {
      return replicaManager;
   }

   public IPeerManager getPeerManager()
   {
      return peerManager;
   }

   public IStorageManager getStorageManager()
   {
      return storageManager;
   }

   public IDomain getDomain()
   {
      return domain;
   }

   public DbManager getDbManager()
   {
      return dbManager;
   }

   public IDownloadManager getDownloadManager()
   {
      return downloadManager;
   }

   public IQueueManager getQueueManager()
   {
      return queueManager;
   }

   public IReplicationServer getReplicationServer()
   {
      return replicationServer;
   }

   public IReplicationClient getReplicationClient()
   {
      return replicationClient;
   }

   /**
    * @return String
    */
   public String getServiceId()
   {
      return serviceId;
   }

   public String getDbDriver()
   {
      return dbDriver;
   }

   public void setDbDriver(String string)
   {
      dbDriver=string;
   }

   public String getDbSubName()
   {
      return dbSubName;
   }

   public String getDbSubProtocol()
   {
      return dbSubProtocol;
   }

   public void setDbSubName(String string)
   {
      dbSubName=string;
   }

   public void setDbSubProtocol(String string)
   {
      dbSubProtocol=string;
   }

   // Constructs the JDBC URL of the database.
   public static StringBuffer createDbUrl(String subprotocol, String subname)
   {
      // Example: createDbUrl("x", "/data/rsdb") gives "jdbc:x:/data/rsdb".
      StringBuffer dbUrl = new StringBuffer("jdbc:");
      dbUrl.append(subprotocol).append(":").append(subname);
      return dbUrl;
   }

   /**
    * Creates home directory of the service.
    *
    * @return File
    */
   public static File createHome(String serviceId)
   {
      File objHome = createHomePath(serviceId);
      // An existing directory is reused. If it cannot be created, error 13 is raised.
      if (!objHome.exists())
      {
         if (!objHome.mkdirs())
         {
            RSErrMessage.throwRuntimeException(RSErrMessage.FAILED_MK_RSIH);
         }
      }
      return objHome;
   }

   /**
    * Returns path of the service home.
    *
    * @return File
    */
   public static File createHomePath(String serviceId)
   {
      // Construct object home:
      RSErrMessage.throwNullPointerException(rsHome);
      // rsHome is set when this point is reached, so the setRsHome call below leaves it unchanged.
      RSErrMessage.throwNullPointerException(serviceId);
      setRsHome(null, serviceId);
      return new File(rsHome, serviceId);
   }

   /**
    * Creates serviceID for all the services.
    * @return String - service ID in HEX format.
    */
   public static String createServiceId(String id, IDomain domain, boolean secure)
   {
      // Check arguments:
      RSErrMessage.throwNullPointerException(id);
      RSErrMessage.throwNullPointerException(domain);
      // Create service's ID:
      StringBuffer name = new StringBuffer(256);
      // Populate fields:
      name.append(id).append(secure ? "_SECURE_" : "_UNSECURE_");
      name.append(domain.getPeerGroup().getPeerGroupID());
      // Construct name as 128-bit HEX string:
      String hash = SecurityUtils.toHexString(SecurityUtils.md5Hash(name.toString().
                                                                    getBytes()));
      Class c=replicationServiceClass;
      
      if(null==c)
      {
          try
          {
              c=Class.forName("com.belmemex.p2prs.ReplicationServiceImpl");
          }catch(ClassNotFoundException e)
          {
              throw new NoClassDefFoundError(e.getMessage());
          }
          replicationServiceClass=c;
      }
      
      Logger.trace(c, new StringBuffer().append("RS ID: ").
                                            append(hash).
                                            toString());
      return hash;
   }

   /**
    * Return replication service home.
    *
    * @return File
    */
   public static File getRsHome()
   {
      return rsHome;
   }

   /**
    * Sets the replication service absolute home.
    * @param home File
    * @param srvcId String
    * @return boolean
    */
   public static boolean setRsHome(File home, String srvcId)
   {
      // Only the first call sets the home, and only that call returns true. With a null home, it
      // is built from the "database.location" setting plus "rsvc". srvcId is not read.
      boolean b = (rsHome == null);
      if(b && home==null)
      {
          Properties defaultSettings=ClassProperties.getClassProperties(REPLICATIONSERIVCE_PROPERTIES_FILE,REPLICATIONSERIVCE_PROPERTIES_FILE,false);
          
          HashMap replicaSettings=readPropertySettings(defaultSettings);
          
          String RSDir=(String)replicaSettings.get(REPLICATIONSERIVCE_PROPERTIES_RSHOME);
          home=new File(RSDir,RS_HOME);
      }
      if (b)
      {
         rsHome = home;
         return true;
      }
      return false;
   }

   /**
    * Returns the created replication services.
    * @return Vector
    */
   public static Vector getServices()
   {
      return services;
   }

   public void announce(boolean state)
   {
      boolean isEnabled = domainStateListener.isEnabled();
      Logger.trace(this, new StringBuffer().append("{ announce: ").
                                            append(state).
                                            append("| within: ").
                                            append(serviceId).
                                            append("| DSL: ").
                                            append(isEnabled).
                                            append("| domain enabled: ").
                                            append(domain.isEnabled()).
                                            toString());

      // When the domain state is enabled, every announcement is sent. When it is disabled, only an
      // announcement of false is sent. A disabled service can still tell peers it is going away,
      // but it never claims to be available.
      if (isEnabled || isEnabled == state)
      {
         // Send announce message:
         try
         {
            presenceClient.clear();
            build(state);
            presenceClient.announce2();
         }
         catch (Exception e)
         {
            Logger.error(this, e);
         }
      }
      Logger.trace(this, "} announce()");
   }

   // RDV listener state:
   private int prevRdvEvent = RendezVousEvent.SUPER_DISCONNECT;

   public void handle(RendezVousEvent event)
   {
      int status = event.getStatus();
      Logger.trace(this, new StringBuffer().append("Handle RDV event: ").
                                            append(status).
                                            append("| Prev. RDV event: ").
                                            append(prevRdvEvent).
                                            toString());
      // Process connect and reconnect events:
      if (status == RendezVousEvent.SUPER_CONNECT ||
          RendezVousEvent.SUPER_RECONNECT == status)
      {
         // Just announce state:
         announce(true);
         // Invoke process in all the services:
         release();
         replicaManager.release();
         downloadManager.release();
      }
      prevRdvEvent = status;
   }

   // !!!
   // Monitor connection and enable proper operations.
   // !!!
   private final class DomainStateListener extends DomainState
           implements IDomainStateListener
   {
      DomainStateListener(IDomain d)
      {
         super(d);
      }

      public void handle(DomainStateEvent event)
      {
         Logger.trace(this, new StringBuffer().append("DSE within: ").
                                               append(event.getDomain().getName()).
                                               toString());
         // Do state processing first:
         super.handle(event);

         // super.handle() runs first, so isEnabled already reflects this event. For state 0, all
         // known peers also take the new availability; for state 1, only this peer's own info
         // does.
         if (event.getState() == DomainStateEvent.DISABLED)
         {
            // Set myinfo be available/unavailable
            peerManager.getMyInfo().setAvailable(isEnabled);
            // Send information about the state:
            announce(isEnabled);

            // Set state of all known peers:
            PeerInfo pi = null;
            Enumeration peers = peerManager.getKnownPeers().elements();
            while (peers.hasMoreElements())
            {
               pi = (PeerInfo) peers.nextElement();
               pi.setAvailable(isEnabled);
               Logger.trace(this, new StringBuffer().append("NEW PEER STATE: ").
                                                     append(pi.dump()).
                                                     toString());
            }

            Logger.trace(this, new StringBuffer().append("Service's disabled of ").
                                                  append(ReplicationServiceImpl.this.
                                                         getServiceId()).toString());
         }
         else if (DomainStateEvent.ENABLED == event.getState())
         {
            // Set myinfo be available/unavailable
            peerManager.getMyInfo().setAvailable(isEnabled);
            // Send information about the state:
            announce(isEnabled);

            Logger.trace(this, new StringBuffer().append("Service's enabled of ").
                                                  append(ReplicationServiceImpl.this.
                                                         getServiceId()).toString());
         }
      }
   }

   private static final String APP_RUNTIME_DIR = "app.runtime.dir";

   private static final String REPLICATIONSERIVCE_PROPERTIES_FILE = "ReplicationServiceImpl";
   private static final String REPLICATIONSERIVCE_PROPERTIES_PREFIX = "ReplicationServiceImpl";
   private static final String REPLICATIONSERIVCE_PROPERTIES_RSHOME = "database.location";
   private static final String REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER="database.driver";
   private static final String REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL="database.JDBCSubprotocol";
   private static final String REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS="database.additionalConnectionProperties";

   public static final String RS_HOME = "rsvc";

   private String dbSubName = null;
   private String dbSubProtocol = "";
   private String dbDriver = "";

   // Secure messages mode:
   private boolean secureMode = true;
   private boolean tlsEnabled=false;

   // Domain to which service connects:
   private IDomain domain = null;
   private String serviceId = null;
   // Specialized network factory:
   private INetFactory netFactory = null;
   // List of executives in the service:
   private Vector executives = new Vector();
   // Database management:
   private DbManager dbManager = null;
   // Peer manager:
   private IPeerManager peerManager = null;
   // Queue manager:
   private IQueueManager queueManager = null;
   // Storage manager:
   private IStorageManager storageManager = null;
   // Uploader manager:
   private IReplicaManager replicaManager = null;
   // Dispatcher of the events:
   private EventDispatcher eventDispatcher = null;
   // Downloader manager:
   private IDownloadManager downloadManager = null;
   // Presence client:
   private PresenceClient presenceClient = null;
   // Presence server:
   private PresenceServer presenceServer = null;
   // Replication client:
   private IReplicationClient replicationClient = null;
   // Replication server:
   private IReplicationServer replicationServer = null;
   // Listener of the domain connectivity:
   private DomainStateListener domainStateListener = null;
   // Message types:
   private static final String PEER_INFO = "_PI";
   private static final String CREATION_TIME = "_TM";

   private static long onLineTime = 0L;
   /**
    * Taken once when the class loads and shared by all services.
    */
   private static long startTime = ReplicaInfo.
           getCurrentTime().getTimeInMillis();
   // Absolute home to this replication service:

   private File rsObjHome = null;

   private static File rsHome = null;

   /**
    * Shared by all instances. It holds only services whose create() succeeded, and destruct()
    * removes them.
    */
   private static Vector services = new Vector(11);
   
   /**
    * Caches the class object, which is looked up by name in create() and createServiceId().
    */
   static Class replicationServiceClass;

   /**
    * Handler of the presence event.
    * Updates the known peers with the received peer info and
    * sends an acknowledgement to newly stored available peers.
    *
    * @param event PresenceEvent
    */
   public void handle(PresenceEvent event)
   {
      Logger.trace(this, new StringBuffer().append("{ PE within: ").append(getServiceId()).toString());
      // Define current time:
      long msctime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).
              getTimeInMillis();
      try
      {
         // Get peer's data:
         HashMap hashMap = event.getData();
         byte[] data = (byte[]) hashMap.get(PEER_INFO);
         // Check data:
         if (data == null)
         {
            Logger.error(this, "Invalid propagation message");
            return;
         }
         // Retrieve creation time:
         byte[] ctm = (byte[]) hashMap.get(CREATION_TIME);
         Calendar calendar = ReplicaInfo.getCurrentTime();
         calendar.setTimeInMillis(Long.valueOf(new String(ctm)));

         // Convert to PeerInfo:
         PeerInfo pi = PeerInfo.valueOf(new String(data));
         // The connection time is the receive time here minus the sender's creation time, so it
         // includes any clock difference between the two hosts. Example: created at 1000 ms and
         // received at 1250 ms gives 250. A message without a creation time fails at the string
         // conversion above, and the catch below logs it.
         pi.setConnectionTime(msctime - calendar.getTimeInMillis());

         // Skip this peer PPM - from yourself:
         if (peerManager.getMyCode() == pi.getCode())
         {
            Logger.trace(this, "Skip MY PPM");
            // Set connection time:
            peerManager.getMyInfo().setConnectionTime(pi.getConnectionTime());
            // Exit, because this PPM is from me:
            return;
         }

         Logger.trace(this, new StringBuffer().append("PPM: ").append(pi.dump()).
                      toString());
         // Update known peers list:
         KnownPeers.getInstance().update(pi.getId(),pi.getAddress());

         // Check: is it a known peer?
         boolean exists = peerManager.exists(pi);
         if (exists)
         {
            // Get peer's info:
            PeerInfo peerInfo = peerManager.getInfo(pi.getCode());
            boolean isAlive = peerInfo.isAlive();
            // Skip update:
            if (!isAlive)
            {
               Logger.trace(this, new StringBuffer().append("PPM's SKIPED DUE TO PEER STATE: ").append(pi).toString());
               return;
            }
            // Update peer state:
            if (peerInfo.isAvailable() || peerInfo.getAck()>0)
            {
               Logger.trace(this, new StringBuffer().append(
                       "Just update peer OLD|NEW: ").append(peerInfo.dump()).
                            append("|").append(pi.dump()).
                            toString());
               // Just update state of the peer:
               peerInfo.copy(pi);
               Logger.trace(this, new StringBuffer().append(
                                                "UPDATED TO: ").append(peerInfo.
                       dump()).
                       toString());
               // Return:
               return;
            }
         }

         // Store the peer if it's known or auto listing's enabled:
         boolean msgStored = false;
         // Remember PPM state:
         boolean status = pi.isAvailable();
         // The peer is always stored as unavailable, whatever it announced. The announced state is
         // kept in status and only decides whether an acknowledgement is sent. Availability is set
         // later by other means.
         pi.setAvailable(false);
         if (exists || peerManager.isAutoList())
         {
            // Add the peer:
            peerManager.addPeer(pi);
            msgStored=true;
         }

         // An acknowledgement is sent only if all three hold: the peer was stored, it announced
         // itself available, and this service's domain state is enabled.
         if (msgStored &&  // Accept the message in the case of successfully storing:
             status && // Is peers state available,
             domainStateListener.isEnabled()) // Is peer and super peer enabled ?            
         {
            // Send Publish-ack:
            Logger.trace(this, new StringBuffer().append("SEND ACK TO: ").append(pi.dump()).toString());
            // My info:
            PeerInfo myInfo=peerManager.getMyInfo();
            // Server address:
            myInfo.setServerAddress(replicationServer.getAddress());
            // Perform an ACK:
            MessagingProtocol p = MessagingProtocol.toRpRequest(peerManager.getMyInfo());
            replicationClient.publish(peerManager.getInfo(pi.getCode()), p);
         }
      }
      catch (Exception e)
      {
         Logger.error(this, e);
      }
      Logger.trace(this, new StringBuffer().append("} handle() of ").append(getServiceId()).toString());
   }

   private void build(boolean state)
   {
      Logger.trace(this, new StringBuffer().append("{ build() of ").
              append(getServiceId()).
              toString());
      // Clear current state:
      presenceClient.clear();
      // Add creation time, so the receivers can
      // calculate the connection time:
      long mstime = ReplicaInfo.getCurrentTime().getTimeInMillis();
      // Store:
      presenceClient.append(CREATION_TIME,
                            String.valueOf(mstime).getBytes(),0);
      PeerInfo myInfo = peerManager.getMyInfo();
      // Set program state:
      myInfo.setAvailable(state);
      // If it's first announce then set server address:      
      if(myInfo.getServerAddress()==null)
      {
         // Set it as a server address:
       myInfo.setServerAddress(replicationServer.getAddress());              
       // Update known peers list:       
       KnownPeers.getInstance().update(myInfo.getId(),myInfo.getAddress());
       Logger.trace(this,new StringBuffer().append("Server address's set for: ").
                                            append(myInfo.dump()).
                                            toString());
      }
      // Serialized data:
      String data = myInfo.serialize();
      presenceClient.append(PEER_INFO, data.getBytes(),0);
   }

   public long getOnLineTime()
   {
      return onLineTime;
   }

   public long getStartTime()
   {
      return startTime;
   }

   public boolean isSecureMode()
   {
      return secureMode;
   }

   public boolean isEnabled()
   {
      return domainStateListener.isEnabled();
   }

   public File getHome()
   {
      return rsObjHome;
   }

   // Very simple implementation - no thread safety !!!   
   public static boolean exists(String svcId)
   {
      boolean exists = false;
      IReplicationService rs = null;
      for (int i = 0; i < services.size(); ++i)
      {
         rs = (IReplicationService) services.get(i);
         if (svcId.equals(rs.getServiceId()))
         {
            exists = true;
            break;
         }
      }
      return exists;
   }

   public StringBuffer dump()
   {
      StringBuffer buffer = new StringBuffer(1024);
      // Simple descriptive information ....
      buffer.append("\nRS SETTINGS: ").append(serviceId).append("\n");
      buffer.append("\tSuper: ").append(domain.isConnectedToRendezVous()).append("\n");
      buffer.append("\tDomain: ").append(domain.getName()).append("\n");
      buffer.append("\tSecure mode: ").append(secureMode).append("\n");
      buffer.append("\tDomain state: ").append(domain.isEnabled()).append("\n");
      // Threads:
      int threads = replicationClient.getMaxWorkingThreads();
      buffer.append(new StringBuffer().append("\tPublishers: ").append(threads).toString()).append("\n");
      threads = downloadManager.getMaxWorkingThreads();
      buffer.append(new StringBuffer().append("\tDownloaders: ").append(threads).toString()).append("\n");
      threads = replicationServer.getMaxWorkingThreads();
      buffer.append(new StringBuffer().append("\tSubscribers: ").append(threads).toString()).append("\n");
      // Get queue information:
      int out = queueManager.getReplicasCount(true, true);
      int ars = queueManager.getActiveReplicasCount(null);
      int inT = queueManager.getReplicasCount(false, true);
      int inF = queueManager.getReplicasCount(false, false);
      buffer.append("\nQUEUE DETAILS:\n");
      buffer.append(new StringBuffer().append("\tOutbound replicas: ").append(out).
                    toString()).append("\n");
      // The inbound total is the sum of both inbound counts; the active inbound line shows only
      // inF.
      buffer.append(new StringBuffer().append("\tInbound replicas: ").append(inT + inF).
                    toString()).append("\n");
      buffer.append(new StringBuffer().append(
              "\tActive outbound replicas: ").append(ars).
                    toString()).append("\n");
      buffer.append(new StringBuffer().append(
              "\tActive inbound replicas: ").append(inF).
                    toString()).append("\n");
      // Total size:
      long size = queueManager.getReplicasSize(true, null);
      buffer.append(new StringBuffer().append(
              "\tActive outbound replicas total size: ").
                    append(size).
                    toString()).append("\n");
      size = queueManager.getReplicasSize(false, null);
      buffer.append(new StringBuffer().append(
              "\tActive inbound replicas total size: ").
                    append(size).
                    toString()).append("\n");
      // Peers:
      buffer.append("\nKNOWN PEERS: ");
      buffer.append("\n\tMy info: ").append(peerManager.getMyInfo().dump()).
              append("\n");
      Hashtable peers = peerManager.getKnownPeers();
      buffer.append("\tKnown peers: ").append(peers.size()).append("\n");
      // Known peers list:
      buffer.append("\tPeers state: ").append("\n");
      PeerInfo pi = null;
      for (Enumeration pe = peers.elements(); pe.hasMoreElements(); )
      {
         pi = (PeerInfo) pe.nextElement();
         buffer.append("\t\t").append(pi.dump()).append("\n");
      }
      return buffer;
   }

   public byte getMaxWorkingThreads()
   {
      // Fixed at one thread; setMaxWorkingThreads never changes it.
      return 1;
   }

   public boolean setMaxWorkingThreads(byte count)
   {
      // Non modifable:
      return false;
   }

   public boolean isTlsEnabled()
   {
      return tlsEnabled;
   }

    public void setTlsEnabled(boolean tlsEnabled)
    {
        this.tlsEnabled=tlsEnabled;
    }
 
    public static HashMap readPropertySettings(Properties replicaSettings)
    {
        
        String defaultInstancePath=null;
        String replicaHome=null;
        
        // Empty settings are reloaded by resource name, and the home becomes the transport layer
        // home plus the separator and "rsvc". The database values then come from the reloaded
        // settings.
        if(replicaSettings.isEmpty())
        {
            replicaSettings=ClassProperties.getClassProperties(REPLICATIONSERIVCE_PROPERTIES_FILE,REPLICATIONSERIVCE_PROPERTIES_FILE,false);
            replicaHome = new StringBuffer().append(TransportLayer.getInstance().getHome().getAbsolutePath()).
                                            append(File.separator).
                                            append(RS_HOME).
                                            toString();
        }else
        {
            // The base directory comes from app.runtime.dir in the settings, or else from the
            // system property of that name, or else is empty (the working directory).
            defaultInstancePath=replicaSettings.getProperty(APP_RUNTIME_DIR);
            
            if(defaultInstancePath==null)
            {
                defaultInstancePath=System.getProperty(APP_RUNTIME_DIR,"");
            }
            
            replicaHome=replicaSettings.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX+"."+REPLICATIONSERIVCE_PROPERTIES_RSHOME);
                        
            if(replicaHome==null)
            {
                replicaHome=RS_HOME;
                
            }
            // '/' is converted to the local separator. The base and the location are joined
            // without a separator, so the base must end with one. Example: "/opt/app/" and
            // "data/rs" give "/opt/app/data/rs".
            replicaHome=replicaHome.replace('/',File.separatorChar);
            replicaHome=new StringBuffer().append(defaultInstancePath).
                            append(replicaHome).toString();
        }
        
        HashMap dbproperties=new HashMap();
        
        // The map uses the keys without the "ReplicationServiceImpl." prefix. Settings that are
        // absent map to null.
        dbproperties.put(REPLICATIONSERIVCE_PROPERTIES_RSHOME,replicaHome);
        dbproperties.put(REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER,replicaSettings.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX+"."+REPLICATIONSERVICE_PROPERTIES_DATABASEDRIVER));
        dbproperties.put(REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL,replicaSettings.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX+"."+REPLICATIONSERVICE_PROPERTIES_DATABASEJDBCSUBPROTOCOL));
        dbproperties.put(REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS,replicaSettings.getProperty(REPLICATIONSERIVCE_PROPERTIES_PREFIX+"."+REPLICATIONSERVICE_PROPERTIES_DBADDITIONALPROPS));        
        
        return dbproperties;
    }
}
