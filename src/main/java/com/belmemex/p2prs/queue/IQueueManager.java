/*
 * Declares the replica queue contract and the SQL text shared by its implementations and by
 * QueueMaintainer. Table and column names are upper-cased constants. Each SQL string is assembled
 * once, when the interface is initialised, from those same constants, so statements and result-set
 * lookups use identical identifiers. The statements work over the queue table, the addressee table
 * and RPEERADDRESS. Queue rows are flagged through RP_DLST and RP_STATE, and rows whose multi flag
 * is set are copied into the addressee table. Because the interface extends IEventManager, an
 * implementation also takes part in event dispatch alongside the queue operations declared here.
 */
package com.belmemex.p2prs.queue;

import com.belmemex.p2prs.dispatch.IEventManager;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.ReplicaInfo;

import java.util.Collection;
import java.util.List;

/**
 *	It purpose is to maintain the replica queue.
 * Inbound replicas info's are stored into the RQueue table,
 * Outbound replicas info's are stored into the RQueue and RAddressee tables.
 * It makes appropriate manipulations with this information, so it gives the information
 * about replicas queue for other components of the peer.
 */
public interface IQueueManager extends IEventManager
	{
		/**
		 * Table names, like every column name below, go through toUpperCase once at interface
		 * initialisation. QueueMaintainer reads result columns by these same constants, so
		 * changing a value here changes both the SQL and the lookups.
		 */
		public final String QUEUE_TABLE_NAME							= "RQueue".toUpperCase();
		public final String ADDRESSEE_TABLE_NAME					= "RAddressee".toUpperCase();
		
		public final String STATUS												= "status".toUpperCase();
		
		public final String RP_SEQ 												= "rp_seq".toUpperCase();
		/**
		 * Key column of queue rows. QueueMaintainer deletes queue rows by matching this column
		 * against ReplicaInfo.hash(), and the addressee table holds the same key once per peer.
		 */
		public final String RP_CODE												= "rp_code".toUpperCase();
		
		/**
		 * Replica id column. SQL_INSERT_DEFINED_RPS compares it with >=, and
		 * SQL_SELECT_ACTIVE_INRUID uses it as the secondary sort key.
		 */
		public final String RP_RUID												= "rp_ruid".toUpperCase();
		public final String RP_TMST												= "rp_tmst".toUpperCase();
		/**
		 * The constant name and the column name differ: RP_CRC maps to the RP_CRC4 column, so
		 * lookups by RP_CRC read that column.
		 */
		public final String RP_CRC 												= "rp_crc4".toUpperCase();
		public final String RP_TYPE												= "rp_type".toUpperCase();
		public final String RP_SIZE												= "rp_size".toUpperCase();
		/**
		 * Flag columns such as this one, RP_DLST and RP_MULTI are read as strings. QueueMaintainer
		 * treats the text 1 as true, and null or any other number as false.
		 */
		public final String RP_ZIPE												= "rp_zipe".toUpperCase();
		/**
		 * Priority column. SQL_SELECT_ACTIVE_INRUID sorts it descending, so a REAL_TIME_PRIORITY
		 * row (64) comes before a NORMAL_PRIORITY row (0).
		 */
		public final String RP_PRIO												= "rp_prio".toUpperCase();
		/**
		 * Deletion flag. SQL_UPDATE_RUID_DLST sets it to '1', and SQL_SELECT_ACTIVE_INRUID returns
		 * only rows where it is still '0', so flagging a row removes it from that listing.
		 */
		public final String RP_DLST												= "rp_dlst".toUpperCase();
		/**
		 * Code of the peer that made the replica; the queries match it against PEER_CODE in
		 * RPEERADDRESS.
		 */
		public final String RP_MAKER											= "rp_maker".toUpperCase();
		public final String RP_OUTIN											= "rp_outin".toUpperCase();
		/**
		 * State column. SQL_UPDATE_RUID_STATE writes it, QueueMaintainer considers only rows where
		 * it is '0', and SQL_SELECT_ACTIVE_INRUID2 only rows where it is '1'.
		 */
		public final String RP_STATE											= "rp_state".toUpperCase();
		/**
		 * Multi flag column; only rows holding '1' are copied into the addressee table by
		 * SQL_INSERT_DEFINED_RPS.
		 */
		public final String RP_MULTI											= "rp_multi".toUpperCase();

		/**
		 * Takes one parameter, the row's RP_CODE, and marks that queue row deleted by setting
		 * RP_DLST to '1'. No row is removed, and the row keeps its place in the table.
		 */
		public static final String SQL_UPDATE_RUID_DLST		= new StringBuffer("UPDATE ").append(QUEUE_TABLE_NAME)
		                                                         																			.append(" SET ")
		                                                         																			.append(RP_DLST)
		                                                                     .append(" = '1' WHERE (")
		                                                                     .append(RP_CODE)
		                                                                     .append(" = ?)")
		                                                                     .toString();
		
		/**
		 * Copies (RP_CODE, PEER_CODE) pairs into the addressee table from a join of the queue
		 * table with RPEERADDRESS. The parameters, in order, are the maker code, the peer code and
		 * the lowest ruid to include, and only rows flagged RP_MULTI '1' qualify. For example,
		 * with parameters (5, 9, 1000), each multi row made by peer 5 with a ruid of 1000 or above
		 * gains an addressee row for peer 9.
		 */
		public static final String SQL_INSERT_DEFINED_RPS = new StringBuffer("INSERT INTO ")
																																					.append(ADDRESSEE_TABLE_NAME)
																																					.append("(")
																																					.append(RP_CODE)
																																					.append(",")
																																					.append("PEER_CODE")
																																					.append(")")
																																					.append(" SELECT ")
																																					.append(RP_CODE)
																		                                       .append(",")
																		                                       .append("PEER_CODE")
																		                                       .append(" FROM ")
																		                                       .append(QUEUE_TABLE_NAME)
																		                                       .append(",")
																		                                       .append("RPEERADDRESS")
																		                                       .append(" WHERE (")
																		                                       .append(RP_MAKER)
																		                                       .append(" = ?)")
																		                                       .append(" AND (")
																		                                       .append("PEER_CODE")
																		                                       .append(" = ?)")
																		                                       .append(" AND (")
																		                                       .append(RP_RUID)
																		                                       .append(" >= ?)")
																		                                       .append(" AND (")
																		                                       .append(RP_MULTI)
																		                                       .append(" = '1')")
																		                                       .toString();
		
		/**
		 * Lists queue rows that are not flagged deleted, whose maker differs from the bound code,
		 * and whose maker is marked ALIVE in RPEERADDRESS, found through an inner join on the
		 * maker code. Results come highest priority first, then by ascending ruid: rows (prio 64,
		 * ruid 5), (prio 0, ruid 2) and (prio 64, ruid 3) come back in the order ruid 3, 5, 2. A
		 * maker with no RPEERADDRESS row drops out of the join.
		 */
		public static final String SQL_SELECT_ACTIVE_INRUID = new StringBuffer("SELECT ").append(RP_RUID)
			                                                                               .append(",")
			                                                                               .append(RP_CRC)
			                                                                               .append(",")
			                                                                               .append(RP_MAKER)
			                                                                               .append(",")
			                                                                               .append(RP_SIZE)
			                                                                               .append(",")
			                                                                               .append(RP_ZIPE)
			                                                                               .append(",")
			                                                                               .append(RP_PRIO)
			                                                                               .append(",")
			                                                                               .append(RP_MULTI)
			                                                                               .append(",")
			                                                                               .append(RP_TYPE)
			                                                                               .append(" FROM ")
			                                                                               .append(QUEUE_TABLE_NAME.toUpperCase())
			                                                                               .append(" INNER JOIN ")
			                                                                               .append("RPEERADDRESS")
			                                                                               .append(" ON ")
			                                                                               .append(RP_MAKER)
			                                                                               .append(" = ")
			                                                                               .append("PEER_CODE")
			                                                                               .append(" WHERE (")
			                                                                               .append(RP_MAKER)
			                                                                               .append(" <> ?)")
			                                                                               .append(" AND (")
			                                                                               .append(RP_DLST)
			                                                                               .append(" = '0')")
			                                                                               .append(" AND (")
			                                                                               .append("ALIVE")
			                                                                               .append(" = '1')")
			                                                                               .append(" ORDER BY ")
			                                                                               .append(RP_PRIO)
			                                                                               .append(" DESC,")
			                                                                               .append(RP_RUID)
			                                                                               .toString();
		
		/**
		 * The parameters, in order, are the new state value and the RP_CODE of the row. The state
		 * written here is what QueueMaintainer and SQL_SELECT_ACTIVE_INRUID2 filter on.
		 */
		public static final String SQL_UPDATE_RUID_STATE		= new StringBuffer("UPDATE ").append(QUEUE_TABLE_NAME)
		                                                                         																			.append(" SET ")
		                                                                         																			.append(RP_STATE)
		                                                                         																			.append(" = ? WHERE (")
		                                                                         																			.append(RP_CODE)
  		                                                           																										.append(" = ?)")
		                                                                                               .toString();
		
		/**
		 * Selects rows with RP_STATE '1', but the text ends inside an open AND group, so it is
		 * only a prefix. A caller must append a further condition and a closing parenthesis before
		 * it parses as SQL.
		 */
		public static final String SQL_SELECT_ACTIVE_INRUID2 = new StringBuffer("SELECT ").append(RP_RUID)
			                                                                                .append(",")
			                                                                                .append(RP_CRC)
			                                                                                .append(",")
			                                                                                .append(RP_MAKER)
			                                                                                .append(",")
			                                                                                .append(RP_TYPE)
			                                                                                .append(",")
			                                                                                .append(RP_SIZE)
			                                                                                .append(",")
			                                                                                .append(RP_ZIPE)
			                                                                                .append(",")
			                                                                                .append(RP_PRIO)
			                                                                                .append(",")
			                                                                                .append(RP_DLST)
			                                                                                .append(",")
			                                                                                .append(RP_MULTI)
			                                                                                .append(" FROM ")
			                                                                                .append(QUEUE_TABLE_NAME)
			                                                                                .append(" WHERE (")
			                                                                                .append(RP_STATE)
			                                                                                .append(" = '1') AND (")
			                                                                                .toString();
		
		/**
		 *	Processes a response received over the messaging protocol.
		 * @param toPeer
		 * @param protocol
		 * @param msg
		 */
		public void processResponse(final PeerInfo toPeer, final MessagingProtocol protocol, final String msg);
		
		/**
		 * Puts a new outbound replica into the queue of outbound replicas. Concrete
		 * addressees to which this replica must be delivered are placed into the
		 * RAddressee database table.
		 * @param recipients
		 * @param ri
		 * @throws Exception 
		 */
		public void insertOutboundReplica(Collection recipients, ReplicaInfo ri) throws Exception;

		/**
		 * Looks a replica up by ruid alone. ReplicaInfo.equals likewise compares only ruids,
		 * whereas ReplicaInfo.hash combines the ruid with the maker code.
		 */
		public ReplicaInfo selectReplica(long ruid);

		public int insertInboundReplica(ReplicaInfo ri);
		
		/**
		 * @param peerInfo peer info.
		 * @return a number of deleted records from the queue table.
		 * @throws Exception 
		 */
		public int deleteInboundInfo(final PeerInfo peerInfo) throws Exception;
		
		/**
		 * Removes addressing info between this peer and the given peer.
		 * @param peerInfo peer info
		 * @return number of records deleted by this call
		 * @throws Exception
		 */
		public int deleteAddressee(final PeerInfo peerInfo) throws Exception;
		
		/**
		 * @param ri <code>ReplicaInfo</code> acknowledged descriptor.
		 * @param peerCode peer address
		 * @return number of records deleted by this call.
		 * @throws Exception
		 */
		public int deleteAddressee(final ReplicaInfo ri, final long peerCode) throws Exception;

		/**
		 * @param isOutIn
		 * @return <code>true</code> if table isn't clear.
		 */
		public boolean existsReplicas(final boolean isOutIn);

		/**
		 * @return a tuner.
		 */
		public QueueTuner getTuner();
		
		/**
		 * Update client with last info about replicas queues and last exchange info.
		 */
		public void updateClient();
		
		public void handle();
		
		/**
		 * Call maintain.
		 */
		public void maintain();
		  
		/**
		 * @param isOutIn queue tabe(sign).
		 * @param isDlst count
		 * @return number of replicas in appropriate queue table.
		 */
		public int getReplicasCount(final boolean isOutIn, final boolean isDlst);
		
		/**
		 * Counts for one given peer, unlike getReplicasCount, which picks the table by the isOutIn
		 * flag and filters by the isDlst flag.
		 */
		public int getActiveReplicasCount(final PeerInfo peerInfo);
	
		/**
		 * Returns a single total, whereas the overload below also filters by replica type and
		 * returns a List of sizes.
		 */
		public long getReplicasSize(final boolean isOutIn, final PeerInfo peerInfo);
		
		/**
		 * @param isOutIn queue tabe(sign).
		 * @param type replica type.
		 * @param peerInfo peer info.
		 * @return sizes of replicas in appropriate queue table.
		 */
		public List getReplicasSize(final boolean isOutIn, String type, PeerInfo peerInfo);
	}
