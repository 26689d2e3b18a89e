/*
 * Boots and tears down the peer-to-peer transport through one eagerly built instance. It sets a
 * home directory and copies it into the JXTA_HOME system property, and can write settings through
 * TLConfigurator. It then starts the JXTA net peer group, waits briefly for a rendezvous when this
 * peer is not one itself, and has the PrimaryDomain join through a private IDomain wrapper around
 * that group. setHome belongs before create or after destruct, since it calls
 * TLErrMessage.throwIllegalStateException once the net peer domain exists. The main method runs
 * the whole cycle from the command line, and getVersion reads tags from a bundled resource.
 */
package com.belmemex.p2ptl;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.IDiscoveryListener;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.IDomainStateListener;
import com.belmemex.p2ptl.domain.IRendezVousListener;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.rendezvous.RendezVousService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class TransportLayer implements IDestructive 
{
//  /////////////////////////////////////////////////////////////////////////////
    private static TransportLayer instance = null;
    
    
    static { 
        // The BouncyCastle provider is registered before the singleton is built, so it is already
        // installed when construction and later code run.
        Security.addProvider(new BouncyCastleProvider());
        
        // Eager singleton: the private constructor runs once, when the class loads, and
        // getInstance hands out that instance.
        instance = new TransportLayer(); 
    }
    
    private TransportLayer()
    {
        String greeting = 
            "\nP2P Transport Layer. (C) Example Corp. All rights reserved.\n";
        System.out.println(greeting);
        
        Logger.trace(greeting);
        
        // Records user, working directory, JVM and OS details for diagnostics; a missing property
        // is appended as the text null.
        StringBuffer buf = new StringBuffer("\n");
        buf
            .append('\t').append( System.getProperty("user.name") ).append('\n')
            .append('\t').append( System.getProperty("user.country") ).append('\n')
            .append('\t').append( 
                System.getProperty("user.dir") 
            ).append('\n')
            
            .append('\t').append( 
                System.getProperty("java.vm.version") 
            ).append('\n')
            
            .append('\t').append( System.getProperty("os.arch") ).append('\n')
            .append('\t').append( System.getProperty("os.name") ).append('\n')
            .append('\t').append( System.getProperty("os.version") ).append('\n');
        
        Logger.trace(buf.toString());
    }
    
    public static TransportLayer getInstance()
    {
        return instance;
    }
    
//  /////////////////////////////////////////////////////////////////////////////
    public static void main( String [] arg )
    {
        int exit_code = 0;

        // Puts the default home (.tl under the working directory) and JXTA_HOME in place before
        // any configuration is written.
        instance.setHome( null );
        
        try
        {
            // Fallback credentials, replaced below when the net.jxta.tls.principal or
            // net.jxta.tls.password system property is set.
            String p = "principal";
            String pass = "password";

            String prop = System.getProperty( "net.jxta.tls.principal" );
            if( prop != null )
            { p = prop; }

            prop = System.getProperty( "net.jxta.tls.password" );
            if( prop != null )
            { pass = prop; }

            LoginInfo li = new LoginInfo( 
                p.toCharArray(), 
                pass.toCharArray() 
            );

            // The first command-line argument, if given, replaces the default settings file.
            File setting = new File( TLConfigurator.EDGE_XML );
            if( arg.length > 0 )
            { setting = new File( arg[0] ); }
            
            TLConfigurator tlc = new TLConfigurator( li, setting );
            tlc.configure();
            
            // Passes false because the configuration was already written just above with the
            // chosen settings file.
            instance.create( li, false );
            
            System.out.println( "" );
            System.out.println( "Type something to exit" );
            // Blocks until at least one byte arrives on standard input, then shuts the layer down.
            System.in.read();
            
            instance.destruct();
        }
        catch( Exception e )
        {
            // Any failure in configuring, starting or stopping ends the process with status 1
            // instead of 0.
            exit_code = 1;
            Logger.error( TransportLayer.class, e );
        }
        
        System.exit( exit_code );
    }
    
//  /////////////////////////////////////////////////////////////////////////////
    public void create( LoginInfo li, boolean configure ) throws Exception
    {
        Logger.normal( this, "Transport Layer is creating ..." );
        
        // create may follow a destruct that cleared home, so a missing home falls back to the
        // default directory here.
        if( this.home == null )
        { this.setHome( null ); }
        
        if( configure )
        {
            // The settings file sits beside the home directory, not inside it: for a home of
            // /work/.tl the parent is /work and the file is /work/edge.xml.
            String ps = new File( this.home.getAbsolutePath() ).getParent();
            
            File setting = new File( ps, "edge.xml" );
            
            TLConfigurator tlc = new TLConfigurator( li, setting );
            tlc.configure();
        }
        
        Logger.trace( this, "TL HOME: " + this.home.getAbsolutePath() );
        
        // Home and JXTA_HOME must be settled by now, because the net peer domain is assigned right
        // after and setHome is blocked from then on.
        PeerGroup netgroup = PeerGroupFactory.newNetPeerGroup();
        
        netPeerDomain = new NetPeerDomain( netgroup );
        // An edge reaches its rendezvous first: the Primary Domain is then found there, and its
        // rendezvous probe (sent through the net peer group) reaches the rendezvous peer.
        if( !netgroup.isRendezvous() )
        { isConnectedToRendezVous( 3, netPeerDomain ); }
        // The result of the rendezvous wait is ignored: after at most three checks, about ten
        // seconds, the Primary Domain joins whether or not a rendezvous was reached.
        PrimaryDomain.getInstance().join( netPeerDomain );
        
        Logger.normal( this, "Transport Layer's been created." );
    }
    
    /**
     * Null selects the default .tl directory; the absolute path is copied into the JXTA_HOME
     * property so code reading that property sees the same directory.
     */
    public void setHome( File home )
    {
        // Changing home while the net peer group is held is refused; destruct clears the domain
        // and allows it again.
        if( netPeerDomain != null )
        { TLErrMessage.throwIllegalStateException(); }
        
        if( home == null )
        { this.home = new File( TLHOME_DEFAULT_DIR_NAME ); }
        else
        { this.home = home; }
        
        System.setProperty( TLHOME_PROPERTY_NAME, this.home.getAbsolutePath() );
    }
    
//  /////////////////////////////////////////////////////////////////////////////
    public static boolean isConnectedToRendezVous( int retry, IDomain domain )
    {
        // Polls the rendezvous service up to retry times, sleeping 3333 ms after each miss, so
        // retry 3 costs about ten seconds before false; a retry of zero or less returns false
        // without checking.
        TLErrMessage.throwNullPointerException( domain );
        
        PeerGroup peergroup = domain.getPeerGroup();
        RendezVousService rendezvous = peergroup.getRendezVousService();
        
        for( int i = 0; i < retry; ++i )
        {
            Logger.trace( 
                TransportLayer.class,
                "Waiting to connect to rendezvous: " + 
                    i + "|" + domain.getPeerGroup().getPeerGroupName() 
            );
            
            if( rendezvous.isConnectedToRendezVous() )
            { return true; }
            
            // An interrupt is only logged and polling continues; the sleep also follows the last
            // miss before giving up.
            try
            { Thread.sleep( 3333 ); }
            catch( InterruptedException e )
            { Logger.warning( e.getMessage() ); }
        }
        
        Logger.trace( 
            TransportLayer.class,
            "Failed to connect to rendezvous: " + 
                domain.getPeerGroup().getPeerGroupName() 
        );
            
        return false;
    }

    public void destruct()
    {
        Logger.normal( this, "Transport Layer is destructing ..." );
        
        // The Primary Domain is torn down first, and only when it holds a peer group, before the
        // net peer group it joined through is released.
        if( PrimaryDomain.getInstance().getPeerGroup() != null )
        { PrimaryDomain.getInstance().destruct(); }
        
        if( netPeerDomain != null )
        {
            // Releases this layer's reference to the net peer group; clearing the field lets
            // setHome and a later create work again.
            netPeerDomain.getPeerGroup().unref();
            netPeerDomain = null;
        }
        
        // With home cleared, the next create falls back to the default directory unless setHome is
        // called first.
        this.home = null;
        System.gc();
        
        Logger.normal( this, "Transport Layer's been destructed." );
    }
    
    /**
     * Extract version of the TL.
     */
    public Set getVersion()
    {
        Set version = new HashSet( 3 );
        
        // A relative resource name, so it is looked up in this class's package.
        InputStream is = 
            TransportLayer.class.getResourceAsStream( TL_VERSION_FILENAME );

        if( is != null )
        {
            String line = null;
            LineNumberReader lnreader = new LineNumberReader(
                new InputStreamReader(is) 
            );
    
            try
            {
                while( ( line = lnreader.readLine() ) != null )
                {
                    String[] data = line.split(";");

                    for( int i = 0; i < data.length; ++i )
                    { 
                        version.add( data[i] ); 
                        System.out.println( data[i] );
                    }
                }
            }
            catch( IOException e )
            { Logger.error( this, e ); }
            finally
            {
                // Closing the reader in every case also closes the underlying resource stream.
                try
                { lnreader.close(); }
                catch( IOException e )
                { Logger.error( this, e ); }
            }
        }
        
        return version;
    }

//  /////////////////////////////////////////////////////////////////////////////
    public IDomain getNetPeerDomain()
    { return netPeerDomain; }
    
    /**
     * Returns the shared PrimaryDomain singleton unconditionally, whether or not create has run.
     */
    public IDomain getPrimaryDomain()
    { return PrimaryDomain.getInstance(); }
    
    public File getHome()
    { return home; }
    
//  /////////////////////////////////////////////////////////////////////////////
    private final class NetPeerDomain implements IDomain
    {
        /**
         * Minimal IDomain over the net peer group: connect and disconnect do nothing, it always
         * reports itself enabled, and listener registration is not offered.
         */
        NetPeerDomain( PeerGroup pg ) 
        { this.peerGroup = pg; }
    
        public PeerGroup getPeerGroup()
        { return peerGroup; }

        public void connectToRendezVous()
        { }

        public void disconnectFromRendezVous()
        { }
        
        /**
         * Each register and unregister variant throws a RuntimeException, so no listener can be
         * attached to the net peer domain.
         */
        public boolean register( IRendezVousListener listener )
        { throw new RuntimeException( "NOT SUPPORTED FOR: " + listener ); }
        
        public boolean unregister( IRendezVousListener listener )
        { throw new RuntimeException( "NOT SUPPORTED FOR: " + listener ); }
        
        public boolean register( IDiscoveryListener listener )
        { throw new RuntimeException( "NOT SUPPORTED FOR: " + listener ); }
        
        public boolean unregister( IDiscoveryListener listener )
        { throw new RuntimeException( "NOT SUPPORTED FOR: " + listener ); }
        
        public boolean register( IDomainStateListener listener )
        { throw new RuntimeException( "NOT SUPPORTED FOR: " + listener ); }
        
        public boolean unregister( IDomainStateListener listener )
        { throw new RuntimeException( "NOT SUPPORTED FOR: " + listener ); }

        public boolean isEnabled()
        { return true; }

        public boolean isConnectedToRendezVous()
        { 
            // A single check of the rendezvous state, with none of the waiting done by the static
            // helper.
            return peerGroup.getRendezVousService().isConnectedToRendezVous();
        }

        public String getName()
        { return peerGroup.getPeerGroupName(); }

        private PeerGroup peerGroup = null;
    }

//  /////////////////////////////////////////////////////////////////////////////
    private File home = null;
    /**
     * Set by create and cleared by destruct; setHome checks it to refuse a home change in between.
     */
    private IDomain netPeerDomain = null;
    
//  /////////////////////////////////////////////////////////////////////////////
    /** Represents the "JXTA_HOME" property name. */
    public static final String TLHOME_PROPERTY_NAME = "JXTA_HOME";
    
    /** Represents TL home dir name. */
    public static final String TLHOME_DEFAULT_DIR_NAME = ".tl";
  
    /** Represents the version file name. */
    private static final String TL_VERSION_FILENAME = "version";
}
