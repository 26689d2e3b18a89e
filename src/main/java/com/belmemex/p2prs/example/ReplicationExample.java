/*
 * Runs a demonstration peer. It logs into the transport layer with credentials from system
 * properties, starts a replication service, replicates each file named on the command line, and
 * saves the replicas it receives until Enter is pressed. The service is created, given its handler
 * and then started, and all of this happens before any replicate call. It is destructed before the
 * transport layer it runs on.
 */
package com.belmemex.p2prs.example;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.ReplicationServiceFactory;
import com.belmemex.p2prs.replica.IReplicaHandler;
import com.belmemex.p2prs.replica.ReplicaEvent;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The replication service's example: an edge peer (configured from edge.xml in the working
 * directory, as TransportLayer.main does) runs a replication service in the Primary Domain,
 * replicates every file named on its command line to the other peers, and copies every replica
 * it receives into the folder "received". Enter ends it.
 */
public final class ReplicationExample
{
   public static void main(String[] args)
   {
      int exitCode = 0;
      TransportLayer tl = TransportLayer.getInstance();
      tl.setHome(null);
      try
      {
         // Without -Dnet.jxta.tls.principal and -Dnet.jxta.tls.password, the literal defaults are
         // used for the login.
         String principal = System.getProperty("net.jxta.tls.principal", "principal");
         String password = System.getProperty("net.jxta.tls.password", "password");
         LoginInfo li = new LoginInfo(principal.toCharArray(), password.toCharArray());
         // Configures the peer from edge.xml before tl.create, which logs in with the same
         // credentials.
         new TLConfigurator(li, new File(TLConfigurator.EDGE_XML)).configure();
         tl.create(li, false);

         IReplicationService service =
                 ReplicationServiceFactory.newReplicationService("example", tl.getPrimaryDomain(), false);
         service.create();
         service.getPeerManager().setAutoList(true);
         // The handler is registered before start, so it is in place once the service runs.
         service.getReplicaManager().register(new Receiver(service, new File(RECEIVED)));
         service.start();

         for (int i = 0; i < args.length; ++i)
         {
            // An exception on any file leaves the loop for the catch, which skips the remaining
            // files and both destruct calls.
            ReplicaInfo ri = service.replicate(new File(args[i]), ReplicaInfo.NORMAL_PRIORITY, false);
            System.out.println(new StringBuffer().append("Replicated: ").append(ri.getType()).
                                                  append(" size: ").append(ri.getSize()).
                                                  toString());
         }

         System.out.println("Press Enter to exit");
         // Blocks the main thread until input arrives; received replicas are handled while it
         // waits.
         System.in.read();

         service.destruct();
         tl.destruct();
      }
      catch (Exception e)
      {
         Logger.error(ReplicationExample.class, e);
         exitCode = 1;
      }
      // Exit code is 0 on success and 1 after an exception.
      System.exit(exitCode);
   }

   /**
    * Prints each replica it gets and copies its data into the folder.
    */
   private static final class Receiver implements IReplicaHandler
   {
      Receiver(IReplicationService service, File folder)
      {
         this.service = service;
         this.folder = folder;
         folder.mkdirs();
      }

      public String getSupportedType()
      {
         // '%' matches any text, so this handler is offered every replica type.
         return "%";
      }

      public boolean handle(ReplicaEvent event) throws Exception
      {
         ReplicaInfo ri = event.getEvent();
         InputStream in = service.getStorageManager().getReplicaAsStream(ri);
         // Only the last path component of the type is kept, so a type of docs/a.txt is written as
         // received/a.txt.
         OutputStream out = new FileOutputStream(new File(folder, new File(ri.getType()).getName()));
         try
         {
            byte[] buffer = new byte[8192];
            // Copies 8192 bytes at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; )
            {
               out.write(buffer, 0, n);
            }
         }
         finally
         {
            in.close();
            out.close();
         }
         System.out.println(new StringBuffer().append("Received: ").append(ri.getType()).
                                               append(" size: ").append(ri.getSize()).
                                               append(" from: ").append(ri.getPeerInfo().getId()).
                                               toString());
         // true marks the replica as handled, so no later matching handler gets it.
         return true;
      }

      private final IReplicationService service;
      private final File folder;
   }

   private static final String RECEIVED = "received";
}
