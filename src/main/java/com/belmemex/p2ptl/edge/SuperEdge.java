/*
 * Runs a peer node that acts as rendezvous for the net peer group, the primary domain and every
 * peer group it finds through discovery, and keeps those groups in a name-keyed map. start()
 * bootstraps from locally cached group advertisements, then starts a background thread that drops
 * idle discovered domains and hands control to the command processor. Discovery callbacks, the
 * background thread and destruct() all change the map while holding this object's lock. The
 * background thread sleeps on that same lock, so notifyAll() on it forces an early turn or, once
 * keep_running is false, ends the thread.
 */
package com.belmemex.p2ptl.edge;

import com.belmemex.icelog.Logger;
import com.belmemex.p2ptl.TransportLayer;
import com.belmemex.p2ptl.config.TLConfigurator;
import com.belmemex.p2ptl.destructive.IDestructive;
import com.belmemex.p2ptl.domain.DerivedDomain;
import com.belmemex.p2ptl.domain.IDiscoveryListener;
import com.belmemex.p2ptl.domain.IDomain;
import com.belmemex.p2ptl.domain.PrimaryDomain;
import com.belmemex.p2ptl.error.TLErrMessage;
import com.belmemex.p2ptl.security.LoginInfo;

import java.io.File;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import net.jxta.discovery.DiscoveryService;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezVousService;

/**
 * The SuperEdge monitors the presences of other Jxta PeerGroups
 * that already are created for example by Super Edges running within
 * other Super Nodes or simply client applications, and starts a
 * Rendezvous within each of them.
 * 
 * @see DiscoveredDomain
 */
public final class SuperEdge
implements ISuperEdge, Runnable, IDestructive {
	
	/**
	 * The thread is only created here; start() launches it, so destruct() on a never-started
	 * instance skips the interrupt step.
	 */
	SuperEdge(ICmdProcessor cmdProcessor) {
		TLErrMessage.throwNullPointerException(cmdProcessor);

		thread = new Thread(this, "DOMAIN-GC"); 		
		this.cmdProcessor = cmdProcessor;
	}


	@Override
	public void destruct() {
		Logger.trace(this, "{ destruct()");
		// Gives the background thread one second to leave after the interrupt before stopping it
		// by force, so it no longer scans the map while domains are torn down here.
		if (thread.isAlive()) {
			thread.interrupt();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.error(this, e);
			}
			if (thread.isAlive()) {
				thread.stop();
			}
		}
		
		Object obj = null;
		boolean done = true;
		DerivedDomain dd = null;
		long startTime = System.currentTimeMillis();
		// Each pass destroys discovered domains that have no references and retries the rest. With
		// one domain that keeps its references, passes run at about 0, 1, 2, 3 and 4 seconds, and
		// the loop stops once 5000 ms have passed.
		do {
			done = true;
			// Discovery callbacks add domains under this lock, so the walk holds it too.
			synchronized (this) {
				Iterator iter = domains.values().iterator();
				while(iter.hasNext()) {
					try {
						obj = iter.next();
						// Only discovered domains are destroyed here. The primary domain stays in
						// the map until the clear() below.
						if (obj instanceof DiscoveredDomain) {
							dd = (DerivedDomain) obj;
							if (!dd.hasReferences()) {
								dd.destruct();
								iter.remove();							
							} else {
							    done = false;							
							}
						}
					} catch(Exception e) {
						done = false;
						Logger.error(this, e);
					}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.warning(e.getMessage());
			}
		} while (!done && System.currentTimeMillis() - startTime < 5000);
		// Whatever is still present after the time limit, referenced or not, is dropped from the
		// map without destruct().
		synchronized (this) {
			domains.clear();
		}
			
		Logger.trace(this, "} destruct()");
	}
	
	@Override
	public void flushDomains() {
		TLErrMessage.throwNullPointerException(thread);
		
		// Wakes the background thread out of its 30-minute wait so a cleanup turn runs at once.
		synchronized (this) {
		    notifyAll();			
		}
	}

	//Periodically removes discovered domains having neither
	//connected peers nor references.
	@Override
	public void run() {
		Logger.trace(this, "{ run()");
		for(; keep_running;) {
			try {
				synchronized(this) {
				    // Returns after 30 minutes or on notifyAll(). The flag below is checked again
				    // because start() sets it to false and then calls notifyAll() to end the loop.
				    wait(30 * 60 * 1000);					
				}
				Logger.trace(this, "GC Turn");				
				if (keep_running) {
					int peers = 0;
					IDomain domain = null;
					DiscoveredDomain dd = null;
					RendezVousService rdvSvc = null;
					synchronized (this) {
						for(Iterator iter = domains.values().iterator();
							iter.hasNext() && !thread.isInterrupted();) {
							
							try {
								domain = (IDomain)iter.next();
								if (domain instanceof DiscoveredDomain) {
									dd = (DiscoveredDomain) domain;
									rdvSvc = dd.getPeerGroup().
											 getRendezVousService();
								    // A domain is removed only when its rendezvous has no
								    // connected peers and nothing holds a reference to it.
								    peers = rdvSvc.getConnectedPeerIDs().size();
									Logger.trace(this, 
											new StringBuffer("What about domain: ").
									                   append(dd.getName()).
									                   append("|").append(peers).
									                   toString());
									if (peers == 0 &&
										!dd.hasReferences()) {
									    Logger.trace(this, 
										new StringBuffer("Domain's been accepted ").
												  		 append("as candidate for GC: ").
												  		 append(dd.getName()).toString());
									    dd.destruct();
									    iter.remove();									
									} 
								}
						    } catch (ConcurrentModificationException e) {
						    	Logger.warning(this, e);
						    	break;
						    } catch (Exception e) {
							    Logger.error(this, e);
						    }
						}						
					}
				}
			}catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				Logger.error(this, e);
			}
		}
		System.gc();	
		Logger.trace(this, "} run()");
	}	
	
	
	/**
	 * Both TLS system properties must be set, because their values are turned into char arrays
	 * before the try block. The exit code stays -1 if setup throws, otherwise it is the value
	 * returned by start().
	 */
	static public void main(String[] args) {
		int exit_code = -1;		
		TransportLayer tl = TransportLayer.getInstance();
		tl.setHome(null);
		LoginInfo li = new LoginInfo(System.getProperty("net.jxta.tls.principal").
				   							  toCharArray(), 
		               		         System.getProperty("net.jxta.tls.password").
							                 		toCharArray());
		try {
			//Setting up TL.
			new TLConfigurator(li,
					           new File("super.xml")).
			            configure();
			tl.create(li, false);
			
			//Setting up SuperEdge
			SuperEdge superEdge = new SuperEdge(new CmdProcessor());
			exit_code = superEdge.start();
			superEdge.destruct();
			//Cleanup
			tl.destruct();			
		} catch(Exception e) {
			Logger.warning(e.getMessage());
		}
		System.exit(exit_code);
	}
	
	/**
	 * Returns 0 on success, or the hash code of the exception that stopped start-up.
	 */
	public int start() {
		int exit_code = 0;
		
		try {			
			TransportLayer tl = TransportLayer.getInstance();
	        IDomain domain = tl.getNetPeerDomain();			
			RendezVousService rdvSvc = 
				domain.getPeerGroup().
				       getRendezVousService();
			rdvSvc.startRendezVous();

			domain = PrimaryDomain.getInstance();
			rdvSvc = domain.getPeerGroup().
			                getRendezVousService();
			rdvSvc.startRendezVous();
			if (domain.getPeerGroup().
					isRendezvous()) {
				Logger.trace(superEdgeClass, 
							 new StringBuffer("Super is RDV for: ").
							 				  append(domain.getName()).toString());
			}
			
			// The primary domain is monitored like the discovered ones, so its discovery results
			// also reach startRendezvous().
			addForMonitoring(domain);
			try {
				DiscoveryService ds = domain.getPeerGroup().
				                             getDiscoveryService();
				Enumeration advs = ds.getLocalAdvertisements(DiscoveryService.GROUP, 
														     "GID", 
														     null);
				// Bootstrap mode also recurses into each newly joined group's own cached group
				// advertisements.
				startRendezvous(advs, domain, this, true);//[BOOTSTRAP]
			} catch (IOException e) {
				Logger.error(this, e);
			}
			
			//Starting the GC thread
			thread.start();
			// keep_running is cleared only after the command processor returns. The notifyAll()
			// then wakes the background thread so that it exits.
			cmdProcessor.start(this);
		    keep_running = false;
			synchronized (this) {
				notifyAll();
			}
		} catch(Exception e) {
			exit_code = e.hashCode();
			Logger.error(superEdgeClass, e);
		}
		return exit_code;
	}
	
	/**
	 * Joins each peer group advertisement not yet in the map and starts a rendezvous in it. Names
	 * already present are skipped, so duplicate advertisements are handled once. With isBootstrap
	 * set, the search descends depth first through each new group's local advertisements.
	 */
	static void startRendezvous(Enumeration advs, IDomain domain,
			                    SuperEdge superEdge, boolean isBootstrap) {
		TLErrMessage.throwNullPointerException(domain);
		TLErrMessage.throwNullPointerException(superEdge);
		
		Object obj = null;
		DiscoveredDomain dd = null;
		DiscoveryService ds = null;
		RendezVousService rdvSvc = null;
		PeerGroupAdvertisement pga = null;

		if (advs != null) {
			while(advs.hasMoreElements()) {
				try {
					obj = advs.nextElement();
					if (obj != null &&
						obj instanceof PeerGroupAdvertisement) {
						// The reset keeps a failure on this advertisement from destroying a domain
						// created on an earlier pass.
						dd = null;
						pga = (PeerGroupAdvertisement) obj;
					    Logger.normal(domainListenerClass,
					    			  new StringBuffer("Discovered: ").
					    			  			   append(pga.getName()).toString());
						//Start a Rendezvous within a new
						//discovered PeerGroup
						synchronized (superEdge) {
							Logger.trace(superEdgeClass,
								     	 new StringBuffer("Try to start RDV for: ").
								     					  append(pga.getName()).toString());
							if (superEdge.domains.
								containsKey(pga.getName())) {
								IDomain id = (IDomain) superEdge.domains.
								                                 get(pga.getName());
								Logger.trace(domainListenerClass, 
											 new StringBuffer("Domain exists: ").
													 		  append(pga.getName()).
													 		  append(", Rendezvous State: ").
													 		  append(id.getPeerGroup().
													 		      	    getRendezVousService().
													 		      	    isRendezVous()).
													 		  toString());																 
							    continue;	
							}
							// Creating, joining, registering and starting the rendezvous all
							// happen under the lock. A concurrent callback for the same name
							// therefore sees the entry and skips it.
							dd = new DiscoveredDomain(domain);
							dd.join(pga);
							superEdge.addForMonitoring(dd);
							rdvSvc = dd.getPeerGroup().
								     	getRendezVousService();
							rdvSvc.startRendezVous();
							if (rdvSvc.isRendezVous()) {			
								Logger.normal(domainListenerClass,
											  new StringBuffer("Rendezvous's been started for: ").
											                   append(dd.getName()).toString());
							}
						}
						if (isBootstrap) {
							ds = dd.getPeerGroup().
									getDiscoveryService();
							Enumeration localAdvertisements = 
								ds.getLocalAdvertisements(DiscoveryService.GROUP, "GID", null);
							startRendezvous(localAdvertisements, dd, superEdge, true);//[BOOTSTRAP]
						}
					}
				} catch(Exception e) {
					Logger.error(domainListenerClass, e.getMessage());
					if (dd != null) {
						// Dropped from monitoring too, if it was added before the failure.
						synchronized (superEdge) {
							// The two-argument remove drops the entry only while the name still
							// maps to this very domain.
							superEdge.domains.remove(pga.getName(), dd);
						}
						dd.destruct();
					}
				}
			}	
		}
	}
	
	/**
	 * Registers a listener so discovered advertisements come back to startRendezvous() without
	 * bootstrap recursion. It stores the domain under its name, replacing any same-named entry. It
	 * then sends a remote query for group advertisements with no peer, attribute or value filter.
	 */
	private synchronized void addForMonitoring(IDomain domain) {
		TLErrMessage.throwNullPointerException(domain);
		
		domain.register(new DomainListener(domain, this));
		domains.put(domain.getName(), domain);
		//XXX: Important to keep PG running monitored
		DiscoveryService ds = domain.getPeerGroup().
				                     getDiscoveryService();
		ds.getRemoteAdvertisements(null, 
				                   DiscoveryService.GROUP,
								   null, 
								   null, 
								   11);
	}
	
	
	/**
	 * Returns the monitored domains by name.
	 */
	public HashMap getDomains() {
		// Returns the live map, not a copy. Callers that iterate over it should hold this object's
		// lock, because the background thread and discovery callbacks change it under that lock.
		return domains;
	}

	
	/**
	 * The thread will wake up every 30 minutes 
	 * scanning for domains to be unregistered
	 * from a network subsystem
	 */
	private Thread 		    thread 	  		 = null;
	/**
	 * Cleared by start() once the command processor returns. The background thread reads it after
	 * each wait.
	 */
	private boolean         keep_running     = true;
	private ICmdProcessor   cmdProcessor     = null;
	private static final int INIT_DOMAIN_HASH_SIZE = 100;
	/**
	 * Maps a domain name to its IDomain and is guarded by this object's lock.
	 */
	private        HashMap   domains 		 = new HashMap(INIT_DOMAIN_HASH_SIZE);			
	
	/**
	 * Used as the log source in static code, where no instance is available.
	 */
	static Class superEdgeClass      = SuperEdge.class;
	static Class domainListenerClass = DomainListener.class;
	

	/**
	 * DomainListener
	 * Starts Rendezvous within the PeerGroups
	 * discovered by a Domain's Discovery service.
	 */
	private final  class DomainListener
	implements IDiscoveryListener {
		
		DomainListener(IDomain domain, SuperEdge superEdge) {
			TLErrMessage.throwNullPointerException(domain);
			TLErrMessage.throwNullPointerException(superEdge);
			Logger.trace(this,  
						 new StringBuffer("{ DomainListener() within ").
						 				  append(domain.getName()).toString());
			this.domain   = domain;
			this.superEdge= superEdge;
			Logger.trace(this, "} DomainListener()");
		}
		
		/**
		 * Passes false so that advertisements found at run time never start the recursive
		 * bootstrap search.
		 */
		@Override
		public void handle(Enumeration advs) {
			startRendezvous(advs, domain, superEdge, false);
		}

		private IDomain 		 domain  = null;
		private SuperEdge superEdge  = null;
	}
	
	
	/**
	 * DiscoveredDomain created for discovered Rendezvouses 
	 */
	private static final class DiscoveredDomain
	extends DerivedDomain {
		
		DiscoveredDomain(IDomain parentDomain) throws Exception {
			super(parentDomain);
			Logger.trace(this, 
						 new StringBuffer("{ DiscoveredDomain() within: ").
							 			  append(parentDomain.getName()).
							 			  append("|").append(this).toString());
			Logger.trace(this, new StringBuffer("} DiscoveredDomain() |").append(this).toString());
		}
		
		/**
		 * Rejects a null advertisement before the parent class's join runs.
		 */
		@Override
		protected void join(PeerGroupAdvertisement pga) throws Exception {
			TLErrMessage.throwNullPointerException(pga);
			
			super.join(pga);
		}
	}

}//SuperEdge
