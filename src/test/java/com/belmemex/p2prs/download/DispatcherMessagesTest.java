/*
 * Runs three DownloadDispatchers in one JVM, each over a replication service built entirely from
 * dynamic proxies. Their resolver and pipe services route through the test's shared fields. A
 * query with no target goes to every other peer's registered handler, a targeted query or response
 * goes only to the named peer, and a propagate-pipe send reaches every input-pipe listener.
 * Delivery is synchronous, so each handle or enqueueEvent call finishes the whole exchange before
 * returning, and the tests can check log lines, rrla and lrla right after. JUnit builds a new
 * instance for each test, so the maps and the counter start empty.
 */
package com.belmemex.p2prs.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.peer.IPeerManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.queue.IQueueManager;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2ptl.domain.IDomain;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.jxta.discovery.DiscoveryService;
import net.jxta.endpoint.Message;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.protocol.ResolverQueryMsg;
import net.jxta.protocol.ResolverResponseMsg;
import net.jxta.resolver.QueryHandler;
import net.jxta.resolver.ResolverService;

import org.junit.Test;

/**
 * Does-I-Have / I-Have messages as the dispatchers of three peers make and parse them, carried by
 * p2ptl QueryResponse over a resolver (and propagate pipes) that hand each message to the other
 * peers in this JVM.
 */
public class DispatcherMessagesTest
{
	/** The query handler each peer registered, by peer id. */
	private final Map<String, QueryHandler> bus = new HashMap<>();
	/**
	 * Filled by info() and keyed by peer code; every peer manager's getInfo looks peers up here.
	 */
	private final Map<Long, PeerInfo> peers = new HashMap<>();
	/** Propagate pipes: the advertisements published and the listeners of their input pipes. */
	private final List<PipeAdvertisement> published = new ArrayList<>();
	/**
	 * Gathers the listeners of every peer's input pipes, so a send also reaches the sender's own
	 * listener.
	 */
	private final List<PipeMsgListener> listeners = new ArrayList<>();
	/** Messages sent through the propagate pipes. */
	private int propagated;

	/**
	 * Gets the method name and arguments and returns the value the proxied method should return.
	 */
	private interface Answer { Object apply(String method, Object[] args) throws Exception; }

	private Object proxy(Class<?> type, Answer answer)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (p, m, args) -> {
			Object result = answer.apply(m.getName(), args);
			// A proxy method declared to return a primitive cannot return null, so unanswered
			// boolean methods get false; other primitive return types get no such default.
			return result == null && m.getReturnType() == boolean.class ? Boolean.FALSE : result;
		});
	}

	/** A peer: its dispatcher, enabled, whose queue holds the given replica (or none). */
	private DownloadDispatcher peer(PeerInfo me, ReplicaInfo held)
	{
		String id = me.getId();
		ResolverService resolver = (ResolverService) proxy(ResolverService.class, (name, args) -> {
			switch (name)
			{
				// A later registration by the same peer replaces its earlier handler.
				case "registerHandler": bus.put(id, (QueryHandler) args[1]); return null;
				// A null target broadcasts to every registered peer except the sender; otherwise
				// only the peer whose id matches gets the query.
				case "sendQuery":
					for (Map.Entry<String, QueryHandler> e : bus.entrySet())
						if (args[0] == null ? !e.getKey().equals(id) : e.getKey().equals(args[0]))
							e.getValue().processQuery((ResolverQueryMsg) args[1]);
					return null;
				// The target must already have registered a handler, or bus.get returns null.
				case "sendResponse": bus.get(args[0]).processResponse((ResolverResponseMsg) args[1]); return null;
				default: return null;
			}
		});
		OutputPipe out = (OutputPipe) proxy(OutputPipe.class, (name, args) -> {
			// Counts every send across all peers; heavyReplicaIsAskedForAgainOnceEachQueryStep
			// reads this as the number of queries made.
			propagated += name.equals("send") ? 1 : 0;
			if (name.equals("send"))
				for (PipeMsgListener l : new ArrayList<>(listeners))
					l.pipeMsgEvent(new PipeMsgEvent(id, (Message) args[0], null));
			return null;
		});
		PipeService pipes = (PipeService) proxy(PipeService.class, (name, args) -> {
			if (name.equals("createInputPipe")) listeners.add((PipeMsgListener) args[1]);
			return name.equals("createOutputPipe") ? out : null;
		});
		DiscoveryService discovery = (DiscoveryService) proxy(DiscoveryService.class, (name, args) -> {
			if (name.equals("publish")) published.add((PipeAdvertisement) args[0]);
			// Lookup filters by the name in args[2] over the advertisements of all peers, so one
			// peer finds the pipe another published.
			return !name.equals("getLocalAdvertisements") ? null : Collections.enumeration(
					published.stream().filter(a -> a.getName().equals(args[2])).collect(Collectors.toList()));
		});
		PeerGroup group = (PeerGroup) proxy(PeerGroup.class, (name, args) -> {
			switch (name)
			{
				case "getResolverService": return resolver;
				case "getPipeService": return pipes;
				case "getDiscoveryService": return discovery;
				case "getPeerID": return IDFactory.fromURI(java.net.URI.create(id));
				case "getPeerGroupID": return PeerGroupID.defaultNetPeerGroupID;
				case "getPeerGroupName": return "group";
				default: return null;
			}
		});
		IDomain domain = (IDomain) proxy(IDomain.class, (name, args) ->
			name.equals("getPeerGroup") ? group : name.equals("getName") ? "domain" : null);
		IPeerManager pm = (IPeerManager) proxy(IPeerManager.class, (name, args) ->
			name.equals("getMyInfo") ? me : name.equals("getInfo") ? peers.get(args[0]) : null);
		IQueueManager qm = (IQueueManager) proxy(IQueueManager.class, (name, args) ->
			name.equals("selectReplica") && held != null && held.hash() == (Long) args[0] ? held : null);
		IReplicationService service = (IReplicationService) proxy(IReplicationService.class, (name, args) -> {
			switch (name)
			{
				case "getServiceId": return "svc";
				case "getDomain": return domain;
				case "getPeerManager": return pm;
				case "getQueueManager": return qm;
				default: return null;
			}
		});
		DownloadDispatcher dispatcher = new DownloadDispatcher(service);
		// With a threshold of 10, the 100-byte replicas in these tests count as heavy and trigger
		// the Does-I-Have queries.
		dispatcher.setHeavyDataSize(10);
		dispatcher.enableDynamics(true);
		return dispatcher;
	}

	private PeerInfo info()
	{
		// A new random peer id each call, so the three peers never collide in bus or peers.
		String id = IDFactory.newPeerID(PeerGroupID.defaultNetPeerGroupID).toString();
		PeerInfo pi = new PeerInfo(id, true, id, true);
		peers.put(pi.getCode(), pi);
		return pi;
	}

	@Test
	public void holderAnswersLackingPeerRecordsAskerAndSendsIHave() throws Exception
	{
		List<String> log = new ArrayList<>();
		Logger rs = Logger.getLogger("P2PRS");
		Handler handler = new Handler()
		{
			public void publish(LogRecord r) { synchronized (log) { log.add(r.getMessage()); } }
			public void flush() {}
			public void close() {}
		};
		// The "P2PRS" logger is global to the JVM, so its level is saved here and restored in
		// finally, and the handler is removed there too.
		Level level = rs.getLevel();
		rs.setLevel(Level.FINE);
		rs.addHandler(handler);
		try
		{
			PeerInfo a = info(), b = info(), c = info();
			// Size 100 exceeds the threshold of 10; the holder's queue returns this replica for
			// hash lookups.
			ReplicaInfo replica = new ReplicaInfo(a, 4242L, "t").setSize(100).setDlst(true);
			DownloadDispatcher holder = peer(a, replica);
			DownloadDispatcher asker = peer(b, null);
			DownloadDispatcher lacking = peer(c, null);

			// b must download a heavy replica: Does-I-Have to the others
			asker.handle(new ReplicaInfo(PeerInfo.valueOf(a.getCode()), 4242L, "t").setSize(100));
			// the holder's answer reached b's processResponse and parsed into its fields
			String answer = "CMD;DOUHAVE;QRCTM;\\d+;RUID;4242;OWNER;" + a.getCode() + ";MAKER;" + a.getCode();
			assertTrue(log.toString(), log.stream().anyMatch(l -> l.matches(".*Parse QueryResponse: " + answer)));
			// c lacked it and recorded b as the asker
			assertEquals(1, lacking.rrla.size());
			// The lacking peer records the asker once, while the holder, which answers directly,
			// records nobody.
			assertEquals(0, holder.rrla.size());

			// c now has it: I-Have goes to b, who parses it (and, still looking, does not answer)
			log.clear();
			// Tells the lacking peer it now holds replica 4242, which makes it send I-Have to the
			// asker it recorded.
			lacking.enqueueEvent(ReplicaInfo.valueOf(4242L));
			assertTrue(log.toString(), log.stream().anyMatch(l -> l.matches(
					".*Parse QueryResponse: CMD;IHAVELR;QRCTM;\\d+;RSLTM;\\d+;RUID;4242;OWNER;" + c.getCode() + ";MAKER;" + a.getCode())));
			assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("There is missing replica too")));
			// c has answered its asker and forgets it
			assertEquals(0, lacking.rrla.size());
		}
		finally
		{
			rs.removeHandler(handler);
			rs.setLevel(level);
		}
	}

	@Test
	public void heavyReplicaIsAskedForAgainOnceEachQueryStep() throws Exception
	{
		DownloadDispatcher asker = peer(info(), null);
		ReplicaInfo heavy = new ReplicaInfo(PeerInfo.valueOf(info().getCode()), 77L, "t").setSize(100);
		asker.handle(heavy);
		// its last query ten minutes back: asked again, then not before ten more minutes
		Object entry = asker.lrla.get(0);
		java.lang.reflect.Field lstm = entry.getClass().getDeclaredField("lstm");
		lstm.setAccessible(true);
		lstm.setLong(entry, lstm.getLong(entry) - 600000);
		asker.handle(heavy);
		asker.handle(heavy);
		// One query from the first handle and one from the handle after the rewind; the third
		// call, inside the same step, sends nothing.
		assertEquals(2, propagated);
	}

	@Test
	public void dispatcherWhoseQueryEndpointFailsStaysDisabled() throws Exception
	{
		// no domain: the query endpoint cannot be made
		DownloadDispatcher dispatcher = new DownloadDispatcher((IReplicationService) proxy(IReplicationService.class,
			(name, args) -> name.equals("getServiceId") ? "svc" : null));
		// Enabling fails without a domain, and the handle that follows must not throw for the test
		// to pass.
		dispatcher.enableDynamics(true);
		assertFalse(dispatcher.isEnabled());
		dispatcher.handle(new ReplicaInfo(info(), 1L, "t").setSize(100));
	}
}
