/*
 * Keeps a database-backed replication queue and drives peer notification from it. The database
 * holds one queue row per replica, inbound or outbound, and one link row per replica and addressee
 * pair that carries a notification status. An in-memory priority queue of events sits alongside
 * it. The constructor creates both tables and prepares the statements that later calls reuse, so
 * it must finish before any other method runs; destruct closes those statements. Outbound inserts
 * link a replica to addressees and enqueueEvent wakes the service; handle drains events into
 * notify, which marks pending links NOTIFYING and publishes them, and processResponse moves them
 * to NOTIFIED or back to NNOTIFIED.
 */
package com.belmemex.p2prs.queue;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.client.IReplicationClient;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.protocol.MessagingProtocol;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.server.IReplicationServer;
import com.belmemex.p2prs.utils.PriorityQueue;
import com.belmemex.p2prs.utils.RwSync;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Each prepared statement is created on the connection dbManager returned during construction and
 * is reused by every call. Concurrent use therefore relies on the DbManager select and update
 * locks and on the synchronized query methods.
 */
final class QueueManagerImpl implements IDestructive, IQueueManager {

    /**
     * Caches the service's DB manager and client, then creates the queue table before the
     * addressee table because the addressee table's foreign key references the queue table. It
     * commits, prepares each statement and registers it in statements. A SQLException from any
     * step propagates out of the constructor.
     */
    QueueManagerImpl(IReplicationService service)
            throws SQLException {

        Logger.trace(this, new StringBuffer("CTOR within: ")
            .append(service.getServiceId()).toString());

        RSErrMessage.throwNullPointerException(service);

        this.service = service;
        dbManager = service.getDbManager();
        // This reference can be replaced later by updateClient; handle and notify use whatever
        // client the field holds at the time.
        replicationClient = service.getReplicationClient();
        // Create static tables
        dbManager.createTable(SQL_CREATE_RQUEUE);
        dbManager.createTable(SQL_CREATE_RADDRESSEE);
        // Pre-compile statements
        Connection conn = dbManager.getConnection();
        // Commits the table creation before preparing statements that refer to those tables.
        conn.commit();

        existsRuid = conn.prepareStatement(SQL_EXISTS_RUID);
        statements.add(existsRuid);

        insertRuid = conn.prepareStatement(SQL_INSERT_RUID);
        statements.add(insertRuid);

        insertAddr = conn.prepareStatement(SQL_INSERT_ADDR);
        statements.add(insertAddr);

        // Select for update related replicas
        selectRuid = conn.prepareStatement(SQL_SELECT_RUID);
        statements.add(selectRuid);

        deleteRtRp = conn.prepareStatement(SQL_DELETE_NOTIFIED_RT_RUIDS);
        statements.add(deleteRtRp);

        deleteAddr = conn.prepareStatement(SQL_DELETE_ADDRESSEE);
        statements.add(deleteAddr);

        deleteQueue = conn.prepareStatement(SQL_DELETE_QUEUE);
        statements.add(deleteQueue);

        deleteAdrp = conn.prepareStatement(SQL_DELETE_ADDR_FOR_RP);
        statements.add(deleteAdrp);

        existsNdwl = conn.prepareStatement(SQL_EXISTS_NOT_DOWNLOADED);
        statements.add(existsNdwl);

        existsNupl = conn.prepareStatement(SQL_EXISTS_NOT_UPLOADED);
        statements.add(existsNupl);

        insertDefRps = conn.prepareStatement(SQL_INSERT_DEFINED_RPS);
        statements.add(insertDefRps);

        // The tuner is built first because the maintainer receives it; getTuner and maintain
        // expose the two objects.
        queueTuner = new QueueTuner();
        queueMaintainer = new QueueMaintainer(service, queueTuner);
    }

    /**
     * Closes the prepared statements while holding the update lock, so no locked select or update
     * is using one at that moment. The vector is emptied afterwards, then the maintainer is
     * destroyed.
     */
    public void destruct() {

        Logger.trace(this, "{ DTOR");

        dbManager.acquireUpdate();
        DbManager.close(statements);
        dbManager.releaseUpdate();
        statements.clear();

        queueMaintainer.destruct();

        Logger.trace(this, "} DTOR");
    }

    /**
     * Stores an outbound replica and links it to addressees. A non-empty peer collection links
     * only those listed peers that are alive, excluding this node. Otherwise a multicast replica
     * links every alive peer except its maker, and any other replica gets no links. The queue row
     * and the links are committed separately, so an error while linking leaves the queue row
     * committed. Errors are logged and rethrown after the lock is released, and in that case
     * neither the progress update nor the event dispatch runs.
     */
    public void insertOutboundReplica(Collection peers, ReplicaInfo ri)
                throws Exception {

        RSErrMessage.throwNullPointerException(ri);

        Logger.trace(this, new StringBuffer("{ OUT-RUID|N PEERS: ")
            .append(ri.dump()).append("|")
            .append(peers != null ? new StringBuffer().append(peers.size())
            .toString() : "NULL").toString());

        Exception exception = null;
        // dbResState records whether acquireUpdate succeeded, so the code after the try releases
        // the lock only when it was actually taken.
        int dbResState = RwSync.RELEASED;
        long ords = 0;
        try {
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            // Add record to RQUEUE
            insertRuid.setLong(HASH, ri.hash());
            // The hash set just above fills RP_CODE, the queue's primary key, so inserting the
            // same hash twice fails and the exception is rethrown. The remaining indexes follow
            // the column order of SQL_INSERT_RUID.
            insertRuid.setLong(RUID, ri.getRuid());
            insertRuid.setLong(TMST, ReplicaInfo.getCurrentTime().getTimeInMillis());
            insertRuid.setLong(CRC4, ri.getCrc());
            insertRuid.setLong(MKCODE, ri.getMakerCode());
            insertRuid.setString(TYPE, ri.getType());
            insertRuid.setLong(SIZE, ri.getSize());

            // Booleans are stored as the strings "1" and "0" in CHAR(1) columns; selectReplica
            // reads them back by parsing.
            if (ri.getZipe())
                insertRuid.setString(ZIPE, "1");
            else insertRuid.setString(ZIPE, "0");

            // Set prio
            insertRuid.setInt(PRIO, ri.getPrio());

            // Set dlst
            if (ri.getDlst())
                insertRuid.setString(DLST, "1");
            else insertRuid.setString(DLST, "0");

            // Set outbound flag
            insertRuid.setString(QUE, "1");
            // Set state
            insertRuid.setString(STATE, "0");

            // Set as multicast
            if (ri.getMulti())
                insertRuid.setString(MULTI, "1");
            else insertRuid.setString(MULTI, "0");

            // A zero count skips linking entirely, but the event is still dispatched at the end of
            // the method.
            int count = insertRuid.executeUpdate();
            if (count > 0) {
                dbManager.commit();
                Logger.trace(this, new StringBuffer("} OUT-RUID|PEER: ")
                    .append(ri.dump()).toString());
                Logger.trace(this, "{ LINK WITH ADDRESSEES");
                // Insert LRP - L(rp)
                if (peers != null && !peers.isEmpty()) {
                    // Insert for specified peers only
                    StringBuffer buffer = new StringBuffer(SQL_INSERT_ADDR_ONLY);
                    // The template holds three placeholders that are filled textually in order:
                    // the hash in the SELECT list, this node's peer code in the exclusion, and the
                    // peer list in the IN clause. Each replace swaps exactly one "?" character.
                    int idx = -1;
                    int ridx = (idx = buffer.indexOf("?")) + 1;
                    buffer.replace(idx, ridx, String.valueOf(ri.hash()));
                    PeerInfo pi = null;
                    // Peers with codes 5 and 9 give "0,5,9"; with hash 77 and own code 3 the
                    // statement ends "SELECT 77,PEER_CODE ... (PEER_CODE <> 3) AND (PEER_CODE IN
                    // (0,5,9))". Entries that are not PeerInfo are ignored, and if none remain the
                    // list is just "0".
                    StringBuffer strPeers = new StringBuffer(peers.size() * 18);
                    strPeers.append(0); // Leading zero keeps the IN list well-formed
                    Iterator iter = peers.iterator();
                    while (iter.hasNext()) {
                        Object object = iter.next();
                        if (object instanceof PeerInfo) {
                            pi = (PeerInfo) object;
                            strPeers.append(',').append(pi.getCode());
                        }
                    }

                    // Set own peer code
                    Long myCode = service.getPeerManager().getMyInfo().getLCode();
                    // After the first replacement, indexOf finds the next remaining placeholder.
                    // These replacements must therefore run in the same order as the placeholders
                    // appear in SQL_INSERT_ADDR_ONLY.
                    idx = buffer.indexOf("?");
                    ridx = idx + 1;
                    buffer.replace(idx, ridx, myCode.toString());

                    idx = buffer.indexOf("?");
                    ridx = idx + 1;
                    buffer.replace(idx, ridx, strPeers.toString());

                    // This row count replaces the count from the queue insert.
                    count = dbManager.executeUpdate(buffer.toString());
                    Logger.trace(this, new StringBuffer("RP's LINKED WITH SPECIFIED ADDRESSEES: ")
                        .append(buffer).toString());

                } else if (ri.getMulti()) {
                    // Parameter 2 is the maker code, so a multicast replica is never linked back
                    // to its own maker. The addressee table's unique (RP_CODE, PEER_CODE)
                    // constraint rejects repeated links.
                    insertAddr.setLong(1, ri.hash());
                    insertAddr.setLong(2, ri.getMakerCode());
                    count = insertAddr.executeUpdate();
                    Logger.trace(this, "RP's LINKED WITH ALL ADDRESSEES");
                } else count = 0; // No peers and no multicast: no addressee is linked

                // Commit links and compute the total size if addressees were selected
                if (count > 0) {
                    dbManager.commit();
                    // ords counts one copy per linked addressee: a replica of size 1000 linked to
                    // 3 peers adds 3000 to the upload progress.
                    ords = ri.getSize() * count;
                    Logger.trace(this, new StringBuffer("INSERTED LINKED RECORDS|RP_SIZE|TOTAL: ")
                        .append(count).append("|").append(ri.getSize()).append("|")
                        .append(ords).toString());
                }

                Logger.trace(this, "} LINK WITH ADDRESSEES");
            }
        } catch (Exception e) {
            Logger.error(this, e);
            exception = e;
        }

        // The release sits after the try so that both the success path and the caught-exception
        // path free the update lock before any rethrow.
        if (dbResState == RwSync.UPDATE)
            dbManager.releaseUpdate();

        if (exception != null)
            throw exception;

        // Update progress info
        if (ords > 0)
            service.getReplicationServer().updateProgressInfo(ri.getType(), ords, 0, true);

        // Dispatch an event for the replica
        service.getEventDispatcher().dispatchEvent(ri, true);
    }

    /**
     * Returns 1 when a queue row with this hash already exists and 2 when the insert ran without
     * an exception; a zero row count is only logged and still yields 2. Returns 0 when an
     * exception occurred, which is logged and not rethrown. The existence check and the insert
     * take the select lock and the update lock separately.
     */
    public int insertInboundReplica(ReplicaInfo ri) {

        RSErrMessage.throwNullPointerException(ri);

        // Skip if replica exists already
        if (selectReplica(ri.hash()) != null) {
            Logger.warning(this, new StringBuffer(String.valueOf(RSErrMessage
                .getMessage(RSErrMessage.RUID_EXISTS_INQ)))
                .append(": ").append(ri).toString());
            // Return code 1 means a duplicate was found; the queue is left unchanged.
            return 1;
        }

        Logger.trace(this, new StringBuffer("{ IN-RUID: ").append(ri.dump()).toString());
        Exception exception = null;
        int dbResState = RwSync.RELEASED;

        try {
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            // Add record
            insertRuid.setLong(HASH, ri.hash());
            insertRuid.setLong(RUID, ri.getRuid());
            insertRuid.setLong(TMST, ReplicaInfo.getCurrentTime().getTimeInMillis());
            insertRuid.setLong(CRC4, ri.getCrc());
            insertRuid.setLong(MKCODE, ri.getMakerCode());
            insertRuid.setString(TYPE, ri.getType());
            insertRuid.setLong(SIZE, ri.getSize());

            if (ri.getZipe())
                insertRuid.setString(ZIPE, "1");
            else insertRuid.setString(ZIPE, "0");
            // Set prio
            insertRuid.setInt(PRIO, ri.getPrio());
            // Set dlst
            if (ri.getDlst())
                insertRuid.setString(DLST, "1");
            else insertRuid.setString(DLST, "0");

            // Set outbound flag
            insertRuid.setString(QUE, "0");
            // Set state
            insertRuid.setString(STATE, "1");
            // Set as multicast
            if (ri.getMulti())
                insertRuid.setString(MULTI, "1");
            else insertRuid.setString(MULTI, "0");

            // Inbound rows carry QUE "0" and STATE "1", the reverse of outbound rows. The DLST
            // value written here is what the not-downloaded queries later filter on.
            int count = insertRuid.executeUpdate();
            if (count > 0) {
                dbManager.commit();
                Logger.trace(this, new StringBuffer("} IN-RUID: ").append(ri.dump()).toString());
            } else Logger.error(this, new StringBuffer("} !IN-RUID: ").append(ri.dump()).toString());

        } catch (Exception e) {
            Logger.warning(this, new StringBuffer(String.valueOf(e.getMessage())).append(": ").append(ri).toString());
            exception = e;
        }

        if (dbResState == RwSync.UPDATE)
            dbManager.releaseUpdate();

        // Download progress advances only for successful inserts of replicas without real-time
        // priority, so real-time replicas stay out of the download totals.
        boolean inserted = exception == null;
        if (inserted && !ri.isRtPrio())
            service.getDownloadManager().updateProgressInfo(ri.getType(), ri.getSize(), 0, true);

        // Callers tell success (2) from failure (0) and duplicate (1) by this code, not by an
        // exception.
        return inserted ? 2 : 0;
    }

    /**
     * Removes every addressee link for the peer's code, whatever its status, and returns the
     * number of deleted rows. It commits only when something was deleted, and rethrows any error
     * after releasing the lock.
     */
    public int deleteAddressee(PeerInfo pi)
                throws Exception {

        RSErrMessage.throwNullPointerException(pi);

        int rows = 0;
        Exception exception = null;
        int dbResState = RwSync.RELEASED;
        try {
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            deleteAddr.setLong(1, pi.getCode());
            rows = deleteAddr.executeUpdate();
            if (rows > 0)
                dbManager.commit();

        } catch (Exception e) {
            exception = e;
            Logger.error(this, e);
        }

        if (RwSync.UPDATE == dbResState)
            dbManager.releaseUpdate();

        if (exception != null)
            throw exception;

        return rows;
    }

    /**
     * Deletes the queue rows whose maker is this peer, meaning the replicas that came from it.
     * Returns the row count and rethrows any error after releasing the lock.
     */
    public int deleteInboundInfo(PeerInfo pi)
                throws Exception {

        RSErrMessage.throwNullPointerException(pi);

        int rows = 0;
        Exception exception = null;
        int dbResState = RwSync.RELEASED;
        try {
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            deleteQueue.setLong(1, pi.getCode());
            rows = deleteQueue.executeUpdate();
            if (rows > 0)
                dbManager.commit();

        } catch (Exception e) {
            exception = e;
            Logger.error(this, e);
        }
        if (RwSync.UPDATE == dbResState)
            dbManager.releaseUpdate();

        if (exception != null)
            throw exception;

        return rows;
    }

    /**
     * Looks up a queue row by hash (RP_CODE) and rebuilds a ReplicaInfo from its ruid, maker,
     * DLST, size, MULTI, priority, type and ZIPE. Returns null when no row matches or when an
     * SQLException occurs. The synchronized modifier and the select lock keep the shared
     * existsRuid statement and its result set to one caller at a time.
     */
    public synchronized ReplicaInfo selectReplica(long hash) {

        Logger.trace(this, new StringBuffer("{ selectReplica() ").append(hash).toString());
        ResultSet rs = null;
        ReplicaInfo ri = null;

        int dbResState = RwSync.RELEASED;
        try {
            dbManager.acquireSelect();
            dbResState = RwSync.SELECT;
            existsRuid.setLong(1, hash);
            rs = existsRuid.executeQuery();
            if (rs.next()) {
                // A null flag counts as false and "1" as true; for example, a stored DLST of "0"
                // leads to setDlst(false).
                String flag = "0";
                ri = ReplicaInfo.valueOf(rs.getLong(RP_RUID));
                ri.setPeerInfo(PeerInfo.valueOf(rs.getLong(RP_MAKER)));
                flag = rs.getString(RP_DLST);
                if (flag != null && Integer.parseInt(flag) == 1)
                    ri.setDlst(true).setSize(rs.getLong(RP_SIZE));
                else ri.setDlst(false).setSize(rs.getLong(RP_SIZE));

                flag = rs.getString(RP_MULTI);
                if (flag != null && Integer.parseInt(flag) == 1)
                    ri.setMulti(true).setPrio(rs.getInt(RP_PRIO));
                else ri.setMulti(false).setPrio(rs.getInt(RP_PRIO));

                flag = rs.getString(RP_ZIPE);
                if (flag != null && Integer.parseInt(flag) == 1)
                    ri.setType(rs.getString(RP_TYPE)).setZipe(true);
                else ri.setType(rs.getString(RP_TYPE)).setZipe(false);
            }
        } catch (SQLException e) {
            Logger.error(this, e);
        }

        // Closed outside the try so that a failed query still frees the result set, which stays
        // null if the query never ran.
        DbManager.close(rs);

        if (RwSync.SELECT == dbResState)
            dbManager.releaseSelect();

        Logger.trace(this, new StringBuffer("Replica's selected: ").append(ri).toString());
        Logger.trace(this, "} selectReplica()");
        return ri;
    }

    /**
     * Peer-level events, meaning an empty ReplicaInfo, get Integer.MIN_VALUE. Replica events get
     * their priority negated, so priority 5 is enqueued at -5 and priority 10 at -10. isNotified
     * is set before service.release so that the woken handle loop may process one regular replica.
     */
    public void enqueueEvent(ReplicaInfo ri) {
        RSErrMessage.throwNullPointerException(ri);

        int peerPriority = Integer.MIN_VALUE;
        // Peer events get the lowest value, replicas their negated priority
        int rpPrio = ri.isEmpty()
            ? peerPriority
            : -ri.getPrio();
        eventsQueue.enqueue(ri, rpPrio);
        isNotified = true;
        service.release();
        Logger.trace(this, new StringBuffer("Enqueued: ").append(ri)
            .append("|").append(rpPrio).toString());
    }

    /**
     * Deletes the single link between one replica hash and one peer code. It returns 0 with a
     * warning when no such link existed, and rethrows any error after the lock is released.
     */
    public int deleteAddressee(ReplicaInfo ri, long peerCode)
                throws Exception {

        RSErrMessage.throwNullPointerException(ri);
        Logger.trace(this, new StringBuffer("{ DEL ... ").append(ri.dump()).toString());

        int rows = 0;
        Exception exception = null;
        int dbResState = RwSync.RELEASED;
        try {
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            deleteAdrp.setLong(1, ri.hash());
            deleteAdrp.setLong(2, peerCode);
            rows = deleteAdrp.executeUpdate();
            if (rows > 0) {
                dbManager.commit();
                Logger.trace(this, new StringBuffer("} DEL: ")
                    .append(ri.dump()).toString());
            } else Logger.warning(this, new StringBuffer("} !DEL: ")
                .append(ri.dump()).toString());

        } catch (Exception e) {
            exception = e;
            Logger.error(this, e);
        }

        if (dbResState == RwSync.UPDATE)
            dbManager.releaseUpdate();

        if (exception != null)
            throw exception;

        return rows;
    }

    /**
     * With isOutIn true, the check is any row at all in the addressee table; otherwise it is any
     * inbound queue row whose DLST is "0". exists starts true and is cleared only when the query
     * returns no row, so a failed query reports true.
     */
    public synchronized boolean existsReplicas(boolean isOutIn) {

        ResultSet rs = null;
        boolean exists = true;
        int dbResState = RwSync.RELEASED;
        PreparedStatement stmt = existsNdwl;
        try {
            if (isOutIn)
                stmt = existsNupl;

            dbResState = RwSync.SELECT;
            dbManager.acquireSelect();
            rs = stmt.executeQuery();
            if (!rs.next())
                exists = false;

        } catch (Exception e) {
            Logger.error(this, e);
        }

        DbManager.close(rs);

        // State is set to SELECT before acquireSelect, so this release runs whenever the try was
        // entered.
        if (RwSync.SELECT == dbResState)
            dbManager.releaseSelect();

        Logger.trace(this, new StringBuffer("REPLICAS EXISTS|OUT-IN: ")
            .append(exists).append("|").append(isOutIn).toString());

        return exists;
    }

    /**
     * Appends the two booleans to the query as text, runs it on a fresh Statement and returns the
     * count, or -1 on any exception. The Statement is closed after the catch on both paths.
     */
    public synchronized int getReplicasCount(boolean isOutIn, boolean isDlst) {
        int count = 0;
        ResultSet rs = null;
        Statement stmt = null;
        int dbResState = RwSync.RELEASED;
        try {
            StringBuffer request = new StringBuffer(128);
            request.append("SELECT COUNT(RP_CODE)").append(" FROM ")
                .append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_OUTIN)
                .append(" = ").append(isOutIn).append(") AND (").append(RP_DLST)
                .append(" = ").append(isDlst).append(")");
            dbResState = RwSync.SELECT;
            dbManager.acquireSelect();
            stmt = dbManager.getConnection().createStatement();
            rs = stmt.executeQuery(request.toString());
            if (rs.next())
                count += rs.getInt(1);

        } catch (Exception e) {
            count = -1;
            Logger.error(this, e);
        }
        // The counting statements are created per call, unlike the prepared ones, so each is
        // closed here.
        DbManager.close(stmt);

        if (RwSync.SELECT == dbResState)
            dbManager.releaseSelect();

        return count;
    }

    /**
     * Counts addressee links: all of them when pi is null, otherwise only those carrying pi's
     * code. Returns -1 on failure.
     */
    public synchronized int getActiveReplicasCount(PeerInfo pi) {

        int count = 0;
        ResultSet rs = null;
        Statement stmt = null;
        int dbResState = RwSync.RELEASED;
        try {
            String SQL_REQ = new StringBuffer("SELECT COUNT(")
                .append(RP_CODE).append(") FROM ").append(ADDRESSEE_TABLE_NAME)
                .toString();

            StringBuffer request = new StringBuffer(SQL_REQ);
            if (pi != null)
                request.append(" WHERE ").append("PEER_CODE").append(" = ")
                    .append(pi.getCode());

            request.append("");
            dbResState = RwSync.SELECT;
            dbManager.acquireSelect();
            stmt = dbManager.getConnection().createStatement();
            rs = stmt.executeQuery(request.toString());
            if (rs.next())
                count += rs.getInt(1);

        } catch (Exception e) {
            count = -1;
            Logger.error(this, e);
        }
        DbManager.close(stmt);

        if (RwSync.SELECT == dbResState)
            dbManager.releaseSelect();

        return count;
    }

    /**
     * Outbound sums RP_SIZE over the queue joined to its links, so each replica counts once per
     * addressee; size 1000 linked to 3 peers adds 3000. Inbound sums the sizes of rows with DLST
     * "0". The pi filter uses PEER_CODE for outbound and RP_MAKER for inbound. Returns -1 on
     * failure. SUM over no rows is SQL NULL, which getLong reads as 0.
     */
    public synchronized long getReplicasSize(boolean isOutIn, PeerInfo pi) {

        long size = 0;
        ResultSet rs = null;
        Statement stmt = null;
        String sqlReq = null;
        String nextClause = null;
        StringBuffer request = null;
        int dbResState = RwSync.RELEASED;
        try {
            if (isOutIn) {
                sqlReq = new StringBuffer("SELECT SUM(")
                    .append(RP_SIZE).append(") FROM ").append(QUEUE_TABLE_NAME)
                    .append(" INNER JOIN ").append(ADDRESSEE_TABLE_NAME)
                    .append(" ON (").append(QUEUE_TABLE_NAME).append(".").append(RP_CODE).append(" = ").append(ADDRESSEE_TABLE_NAME)
                    .append(".").append(RP_CODE).append(")").toString();

                // nextClause is the connector for the optional peer filter: the join query has no
                // WHERE yet, while the inbound query already has one.
                nextClause = " WHERE (";
            } else {
                sqlReq = new StringBuffer("SELECT SUM(").append(RP_SIZE)
                    .append(") FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (")
                    .append(RP_DLST).append(" = '0')").toString();

                nextClause = " AND (";
            }

            request = new StringBuffer(sqlReq);
            // Outbound rows are the peer's links; inbound rows are the replicas the peer made.
            if (pi != null)
                request.append(nextClause).append(isOutIn ? "PEER_CODE" : RP_MAKER).append(" = ")
                    .append(pi.getCode()).append(")");

            request.append("");
            dbResState = RwSync.SELECT;
            dbManager.acquireSelect();
            stmt = dbManager.getConnection().createStatement();
            // The query text is built only from constants, booleans and numeric codes, so no
            // quoting is needed.
            rs = stmt.executeQuery(request.toString());
            if (rs.next())
                size += rs.getLong(1);

        } catch (Exception e) {
            size = -1;
            Logger.error(this, e);
        }
        DbManager.close(stmt);

        if (RwSync.SELECT == dbResState)
            dbManager.releaseSelect();

        return size;
    }

    /**
     * Uses the same filters as the size overload plus an optional type pattern, and returns one
     * ReplicaInfo per matching row carrying ruid, maker, type and size. Returns null if an
     * exception occurs before the vector is created; otherwise returns the rows read up to that
     * point.
     */
    public synchronized List getReplicasSize(boolean isOutIn, String rt, PeerInfo pi) {

        ResultSet rs = null;
        String sqlReq = null;
        Statement stmt = null;
        Vector replicas = null;
        String nextClause = null;
        StringBuffer request = null;
        int dbResState = RwSync.RELEASED;
        try {
            if (isOutIn) {
                sqlReq = new StringBuffer("SELECT ").append(RP_RUID).append(", ")
                    .append(RP_MAKER).append(", ").append(RP_TYPE).append(", ").append(RP_SIZE)
                    .append(" FROM ").append(QUEUE_TABLE_NAME).append(" INNER JOIN ")
                    .append(ADDRESSEE_TABLE_NAME).append(" ON (").append(QUEUE_TABLE_NAME)
                    .append(".").append(RP_CODE).append(" = ").append(ADDRESSEE_TABLE_NAME)
                    .append(".").append(RP_CODE).append(")").toString();

                nextClause = " WHERE (";
            } else {
                sqlReq = new StringBuffer("SELECT ").append(RP_RUID).append(", ").append(RP_MAKER)
                    .append(", ").append(RP_TYPE).append(", ").append(RP_SIZE).append(" FROM ")
                    .append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_DLST).append(" = '0')")
                    .toString();

                nextClause = " AND (";
            }

            request = new StringBuffer(sqlReq);
            // Once the peer filter has opened a WHERE, the type filter must join with AND, which
            // is why nextClause is switched inside this branch.
            if (pi != null) {
                // Outbound rows are the peer's links; inbound rows are the replicas the peer made.
                request.append(nextClause).append(isOutIn ? "PEER_CODE" : RP_MAKER).append(" = ")
                    .append(pi.getCode()).append(")");
                // Wrap query
                nextClause = " AND (";
            }

            // rt is used as a LIKE pattern, so % and _ act as wildcards. Single quotes are doubled
            // so that a type such as a'b stays inside the literal as 'a''b'.
            if (rt != null)
                request.append(nextClause).append(RP_TYPE).append(" LIKE '")
                    .append(rt.replace("'", "''")).append("')");

            request.append("");
            Logger.trace(this, new StringBuffer("SQL Req: ").append(request).toString());
            dbResState = RwSync.SELECT;
            dbManager.acquireSelect();
            stmt = dbManager.getConnection().createStatement();
            rs = stmt.executeQuery(request.toString());
            // Created after the query succeeds, so an exception thrown by the query leaves the
            // method returning null.
            replicas = new Vector(10);
            while (rs.next()) {
                ReplicaInfo ri = ReplicaInfo.valueOf(rs.getLong(RP_RUID));
                ri.setPeerInfo(PeerInfo.valueOf(rs.getLong(RP_MAKER)));
                ri.setType(rs.getString(RP_TYPE)).setSize(rs.getLong(RP_SIZE));
                replicas.add(ri);
                Logger.trace(this, new StringBuffer("RP|SIZE: ").append(ri.dump()).toString());
            }
            Logger.trace(this, new StringBuffer("Selected Replicas: ").append(replicas.size()).toString());
        } catch (Exception e) {
            Logger.error(this, e);
        }
        DbManager.close(stmt);

        if (RwSync.SELECT == dbResState)
            dbManager.releaseSelect();

        return replicas;
    }

    /**
     * Re-reads the client from the service; handle and notify use whatever client this field
     * holds.
     */
    public void updateClient() {
        replicationClient = service.getReplicationClient();
    }

    /**
     * When no client is running, resets all NOTIFYING links to NNOTIFIED so they are sent again,
     * and runs maintenance. It then drains events while peers are available. The loop stops as
     * soon as no publisher is ready, leaving the remaining events queued; events that are skipped
     * or processed are never re-enqueued.
     */
    public void handle() {

        if (!replicationClient.existsRunning()) {
            // In a case if client becomes released
            resetReplicasState(null);
            maintain();
        }

        // Process queued events in priority order while a publisher is ready
        if (!eventsQueue.isEmpty() && service.getPeerManager().existsAvailable()) {
            PeerInfo pi = null;
            ReplicaInfo ri = null;
            while (!eventsQueue.isEmpty()) {

                Logger.trace(this, new StringBuffer("In queue: ")
                    .append(eventsQueue.length()).toString());

                if (!replicationClient.existsReadyPublisher())
                    break;

                ri = (ReplicaInfo) eventsQueue.dequeue();
                boolean isReplicaDummy = ri.isDummy();
                // Sampled after the dequeue, so it tells whether this was the last queued event.
                boolean isQueueEmpty = eventsQueue.isEmpty();

                Logger.trace(this, new StringBuffer("Dequeud: ").append(ri).toString());
                // A dummy replica is processed only when it is the last queued event
                if (isReplicaDummy && !isQueueEmpty) {
                    Logger.trace(this, "Skip dummy replica info");
                    continue;
                }

                Logger.trace(this, new StringBuffer("Replica candidate for processing: ")
                    .append(ri).toString());

                // For a peer event, the maker code identifies the one peer to notify.
                long peer_code = ri.getMakerCode();
                boolean isReplicaEmpty = ri.isEmpty();

                // Regular replicas are processed once per notification
                if (!isReplicaEmpty && !isReplicaDummy) {
                    // isNotified is a one-shot permit: enqueueEvent sets it, and the first regular
                    // replica handled clears it. If two replica events are enqueued before handle
                    // runs, the flag is only set twice, so the first one dequeued is processed and
                    // the second is dropped.
                    if (!isNotified) {
                        Logger.trace(this, new StringBuffer("Skip replica candidate: ")
                            .append(ri).toString());
                        continue;
                    }
                    isNotified = false;
                }

                Logger.trace(this, new StringBuffer("Replica is processing: ").append(ri).toString());

                // Process each known peer
                for (Enumeration iter = service.getPeerManager().getKnownPeers().elements();
                                iter.hasMoreElements();) {
                    // notify sends every pending link for the peer, not only this replica, so one
                    // processed event covers all replicas waiting for that peer.
                    pi = (PeerInfo) iter.nextElement();

                    // Peer events notify only the peer they name; replica and dummy events reach
                    // every known peer that is both available and alive.
                    if (isReplicaEmpty && pi.getCode() != peer_code) {
                        Logger.trace(this, new StringBuffer("Skip peer about: ").append(pi).toString());
                        continue;
                    }

                    if (pi.isAvailable() && pi.isAlive()) {
                        Logger.trace(this, new StringBuffer("Notify peer about: ").append(pi).toString());
                        notify(pi);
                    }
                }
            }
        }
    }

    // @@@@@@@@@@@@@@@@@@@@@
    // @
    // @ Private methods
    // @
    // @@@@@@@@@@@@@@@@@@@@@

    private final int resetReplicasState(PeerInfo pi) {
        // With a null pi, resets every NOTIFYING link to NNOTIFIED. Otherwise it resets only that
        // peer's links; for pi code 5 the query ends "AND (PEER_CODE = 5)". Returns the number of
        // rows changed and only logs errors.
        int rows = 0;
        int dbResState = RwSync.RELEASED;
        String sqlReq = SQL_UPDATE_ADDR_NOTIFYING2;
        if (pi != null) {
            String SQL = new StringBuffer("UPDATE ").append(ADDRESSEE_TABLE_NAME)
                .append(" SET ").append(STATUS).append(" = ").append(NNOTIFIED)
                .append(" WHERE (").append(STATUS).append(" = ").append(NOTIFYING)
                .append(") AND (").append("PEER_CODE").append(" = ")
                .toString();
            sqlReq = new StringBuffer(SQL).append(pi.getCode()).append(")")
                .toString();
        }
        try {
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            rows = dbManager.executeUpdate(sqlReq);
            if (rows > 0)
                dbManager.commit();

        } catch (Exception e) {
            Logger.error(this, e);
        }

        if (dbResState == RwSync.UPDATE)
            dbManager.releaseUpdate();

        Logger.trace(this, new StringBuffer("Replicas state's reset for: ")
            .append(rows).append(" replicas").toString());
        Logger.trace(this, new StringBuffer("} resetReplicasState() for ").append(pi).toString());
        return rows;
    }

    /**
     * Reads the peer's NNOTIFIED links, ordered by priority descending and then ruid, and builds
     * the request from that result set. The select lock is released before the update lock is
     * taken, so the two are not held together. The listed replicas are marked NOTIFYING and then
     * published. If the request lists no replicas, nothing is updated or sent.
     */
    private final void notify(PeerInfo pi) {
        Logger.trace(this, new StringBuffer("{ Notify peer: ").append(pi).toString());
        ResultSet rs = null;
        int dbResState = RwSync.RELEASED;
        long peerCode = pi.getCode();
        try {
            dbResState = RwSync.SELECT;
            dbManager.acquireSelect();
            selectRuid.setLong(1, peerCode);
            rs = selectRuid.executeQuery();
            MessagingProtocol protocol = MessagingProtocol.toHrRequest(rs,
                service.getPeerManager().getMyInfo(), service.getStorageManager());
            // Closed and marked RELEASED right after the request is built, so the release after
            // the catch covers only a failure while a lock is still held.
            DbManager.close(rs);
            dbManager.releaseSelect();
            dbResState = RwSync.RELEASED;

            if (protocol.getReplicas().size() > 0) {
                // Construct update status statement
                StringBuffer statement = prepareUpdateStateStatement(
                    pi, protocol, SQL_UPDATE_ADDR_NOTIFYING);

                dbManager.acquireUpdate();
                dbResState = RwSync.UPDATE;
                // Set flag as NOTIFYING for each replica addressee
                int n = 0;
                // Commits only when rows changed; the publish below still happens when zero links
                // were updated.
                if ((n = dbManager.executeUpdate(statement.toString())) > 0) {
                    dbManager.commit();
                    Logger.trace(this, new StringBuffer("Replicas set to notifying: ").append(n).toString());
                }
                dbManager.releaseUpdate();
                dbResState = RwSync.RELEASED;
                // Publish protocol command
                if (!replicationClient.publish(pi, protocol)) {
                    Logger.trace(this, new StringBuffer("Couldn't notify peer: ").append(pi).toString());
                    resetReplicasState(pi);
                }
            }
        } catch (Exception e) {
            Logger.error(this, e);
        }

        if (dbResState == RwSync.SELECT)
            dbManager.releaseSelect();
        else if (dbResState == RwSync.UPDATE)
            dbManager.releaseUpdate();

        Logger.trace(this, "} notify()");
    }

    /**
     * With a response, parses it into the protocol and marks the listed links NOTIFIED, then
     * deletes this peer's NOTIFIED real-time links within the same commit. Without a response,
     * marks the listed links NNOTIFIED and enqueues a peer event so that handle retries the peer.
     * Errors are logged, not thrown.
     */
    public void processResponse(PeerInfo pi, MessagingProtocol protocol, String response) {

        RSErrMessage.throwNullPointerException(pi);
        RSErrMessage.throwNullPointerException(protocol);
        Logger.trace(this, new StringBuffer("{ processResponse() from: ").append(pi).toString());
        int rows = 0;
        int rowsRt = 0;
        int dbResState = RwSync.RELEASED;
        try {
            // Construct update status statement
            StringBuffer statement = null;
            if (response != null) {
                // Parsing may change the protocol's replica list, and the status statement is
                // built from that list afterwards.
                protocol.fromHrResponse(response);
                statement = prepareUpdateStateStatement(pi, protocol, SQL_UPDATE_ADDR_NOTIFIED);
            } else statement = prepareUpdateStateStatement(pi, protocol, SQL_UPDATE_ADDR_NNOTIFIED);

            Logger.trace(this, new StringBuffer("Execute: ").append(statement).toString());
            dbManager.acquireUpdate();
            dbResState = RwSync.UPDATE;
            // Set new status for each replica addressee
            if ((rows = dbManager.executeUpdate(statement.toString())) > 0) {
                // Delete notified real-time replica links on confirmation
                if (response != null) {
                    // Runs only when a response arrived and the status update changed rows; its
                    // count gates the progress update below.
                    deleteRtRp.setLong(1, pi.getCode());
                    rowsRt = deleteRtRp.executeUpdate();
                }
                dbManager.commit();
                Logger.trace(this, new StringBuffer("Replicas notified|deleted: ")
                    .append(rows).append("|").append(rowsRt).toString());
            }
        } catch (Exception e) {
            Logger.error(this, e);
        }

        if (dbResState == RwSync.UPDATE)
            dbManager.releaseUpdate();

        // Runs after the links were deleted and reads the queue rows, which remain, for the
        // protocol's replicas that have real-time priority. Each one's size is added to the upload
        // progress.
        if (rowsRt > 0) {
            ReplicaInfo ri = null;
            StringBuffer selectRt = new StringBuffer(SQL_SELECT_RT_REPLICAS);
            Vector replicas = protocol.getReplicas();
            for (int idx = 0; idx < replicas.size(); idx++) {
                // Append replica hashes to the IN list
                ri = (ReplicaInfo) replicas.get(idx);
                selectRt.append(",");
                selectRt.append(ri.hash());
            }
            // The SQL_SELECT_RT_REPLICAS prefix ends with "IN (0", so this closes both the IN list
            // and the AND group.
            selectRt.append("))");
            dbManager.acquireSelect();
            dbResState = RwSync.SELECT;
            ResultSet rs = null;
            Statement stmt = null;
            try {
                stmt = dbManager.getConnection().createStatement();
                rs = stmt.executeQuery(selectRt.toString());
                IReplicationServer replicationServer = service.getReplicationServer();
                ri = ReplicaInfo.valueOf(0L);
                while (rs.next()) {
                    // A single ReplicaInfo is reused for every row, so only the fields set from
                    // the current row are up to date.
                    ri.setType(rs.getString(RP_TYPE)).setRuid(rs.getLong(RP_RUID));
                    ri.setPrio(rs.getInt(RP_PRIO)).setSize(rs.getLong(RP_SIZE));
                    if (ri.isRtPrio())
                        // Update upload progress info
                        replicationServer.updateProgressInfo(ri.getType(), 0, ri.getSize(), true);
                    Logger.trace(this, new StringBuffer("RT Replica's uploaded RP|PRIO|SIZE: ")
                        .append(ri).append("|").append(ri.getPrio()).append("|").append(ri.getSize()).toString());
                }
            } catch (SQLException e) {
                Logger.error(this, e);
            }
            DbManager.close(rs);
            DbManager.close(stmt);

            if (RwSync.SELECT == dbResState)
                dbManager.releaseSelect();
        }

        // The peer event enqueued here later makes handle call notify for this peer again, picking
        // up the links just returned to NNOTIFIED.
        if (response == null) {
            Logger.trace(this, new StringBuffer("Enqueue peer event due to null response from: ").append(pi).toString());
            enqueueEvent(ReplicaInfo.valueOf(pi));
        }

        Logger.trace(this, "} processResponse()");
    }

    /**
     * Appends the peer code and an IN list of replica hashes to one of the status prefixes. With
     * SQL_UPDATE_ADDR_NOTIFIED, peer 5 and hashes 11 and 12, the result ends "(PEER_CODE = 5) AND
     * (RP_CODE IN (0,11,12))". The leading 0 keeps the SQL valid when the protocol lists no
     * replicas.
     */
    private final StringBuffer prepareUpdateStateStatement(PeerInfo pi,
                    MessagingProtocol protocol, String statement) {
        StringBuffer updateAddr = new StringBuffer(statement);
        updateAddr.append(pi.getCode()).append(") AND (");
        updateAddr.append(RP_CODE).append(" IN (0");
        ReplicaInfo replicaInfo = null;
        Vector replicas = protocol.getReplicas();
        for (int idx = 0; idx < replicas.size(); idx++) {
            // Append replica hashes to the IN list
            replicaInfo = (ReplicaInfo) replicas.get(idx);
            updateAddr.append(",");
            updateAddr.append(replicaInfo.hash());
        }
        updateAddr.append("))");
        Logger.trace(this, new StringBuffer("Notify ST: ")
            .append(updateAddr).toString());

        return updateAddr;
    }

    public QueueTuner getTuner() {
        return queueTuner;
    }

    /**
     * handle also calls this whenever no client is running.
     */
    public void maintain() {
        queueMaintainer.maintain();
    }
    // @@@@@@@@@@@@@@@@@@@@@@
    // @
    // @ Members section
    // @
    // @@@@@@@@@@@@@@@@@@@@@@

    // Reference for entity specific DB operations
    private DbManager dbManager = null;
    // Service
    private IReplicationService service = null;
    // Notify flag
    private volatile boolean isNotified = false;
    // Help objects
    private QueueTuner queueTuner = null;
    /**
     * The maintainer receives the same tuner object that getTuner returns.
     */
    private QueueMaintainer queueMaintainer = null;
    // Queue to take events
    private PriorityQueue eventsQueue = new PriorityQueue();
    // Client connector
    private IReplicationClient replicationClient = null;
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@
    // @
    // @ Prepared statement types
    // @
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@

    private PreparedStatement selectRuid = null;
    /**
     * The primary-key lookup used by selectReplica, and through it by the duplicate check in
     * insertInboundReplica.
     */
    private PreparedStatement existsRuid = null;
    /**
     * Shared by the inbound and outbound inserts; every parameter is set again on each use.
     */
    private PreparedStatement insertRuid = null;
    private PreparedStatement insertAddr = null;
    /**
     * Removes a peer's NOTIFIED links to real-time replicas once processResponse receives a
     * confirmation.
     */
    private PreparedStatement deleteRtRp = null;
    private PreparedStatement deleteAddr = null;
    private PreparedStatement deleteQueue = null;
    private PreparedStatement deleteAdrp = null;
    private PreparedStatement existsNdwl = null;
    private PreparedStatement existsNupl = null;
    private PreparedStatement insertDefRps = null;

    /**
     * Initial capacity for the eleven statements the constructor prepares.
     */
    private static final int STMTS_NUMBER = 11;
    /**
     * The constructor adds every prepared statement here, so destruct can close them all with one
     * call.
     */
    private Vector statements = new Vector(STMTS_NUMBER);

    /**
     * Link status lifecycle: NNOTIFIED is pending and the column default, NOTIFYING means
     * published and awaiting a response, NOTIFIED means confirmed. notify moves 0 to 1,
     * processResponse moves 1 to 2 or back to 0, and resetReplicasState moves 1 to 0.
     */
    private static final short NNOTIFIED = 0;
    private static final short NOTIFYING = 1;
    private static final short NOTIFIED = 2;
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
    // @
    // @ Constants & statements section
    // @
    // @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@

    // RQUEUE table's columns
    private static final int HASH = 1;
    /**
     * Parameter indexes for SQL_INSERT_RUID follow the order of its column list, with HASH (1)
     * binding RP_CODE.
     */
    private static final int RUID = 2;
    private static final int TMST = 3;
    private static final int CRC4 = 4;
    private static final int MKCODE = 5;
    private static final int TYPE = 6;
    private static final int SIZE = 7;
    private static final int ZIPE = 8;
    private static final int PRIO = 9;
    private static final int DLST = 10;
    private static final int QUE = 11;
    private static final int STATE = 12;
    private static final int MULTI = 13;
    // @@@@@@@@@@@@@@@@@@@@@@@@
    // @
    // @ RQUEUE statements
    // @
    // @@@@@@@@@@@@@@@@@@@@@@@@

    private static final String SQL_DELETE_ADDR_FOR_RP = new StringBuffer("DELETE FROM ").append(ADDRESSEE_TABLE_NAME)
        .append(" WHERE (").append(RP_CODE).append(" = ?) AND (").append("PEER_CODE")
        .append(" = ?)").toString();

    /**
     * Removes all links of one peer; used by deleteAddressee(PeerInfo).
     */
    private static final String SQL_DELETE_ADDRESSEE = new StringBuffer("DELETE FROM ").append(ADDRESSEE_TABLE_NAME)
        .append(" WHERE (").append("PEER_CODE").append(" = ?)").toString();
    /**
     * Removes the queue rows made by one peer; used by deleteInboundInfo.
     */
    private static final String SQL_DELETE_QUEUE = new StringBuffer("DELETE FROM ").append(QUEUE_TABLE_NAME)
        .append(" WHERE (").append(RP_MAKER).append(" = ?)").toString();
    /**
     * SELECT * by primary key; selectReplica reads the columns by name.
     */
    private static final String SQL_EXISTS_RUID = new StringBuffer("SELECT * FROM ").append(QUEUE_TABLE_NAME)
        .append(" WHERE ").append(RP_CODE).append(" = ?").toString();

    /**
     * The outer query returns every queue row whenever any inbound row is not yet downloaded, and
     * none otherwise; existsReplicas only checks for a first row.
     */
    private static final String SQL_EXISTS_NOT_DOWNLOADED = new StringBuffer("SELECT ").append(RP_SEQ)
        .append(" FROM ").append(QUEUE_TABLE_NAME).append(" WHERE EXISTS (SELECT ")
        .append(RP_SEQ).append(" FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (")
        .append(RP_OUTIN).append(" = '0') AND (").append(RP_DLST).append(" = '0'))").toString();

    /**
     * Any addressee row counts as outstanding outbound work, whatever its status.
     */
    private static final String SQL_EXISTS_NOT_UPLOADED = new StringBuffer("SELECT ")
        .append(STATUS).append(" FROM ").append(ADDRESSEE_TABLE_NAME).toString();
    // Addressee status update prefixes
    private static final String SQL_UPDATE_ADDR_NNOTIFIED =
        new StringBuffer("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ")
        .append(STATUS).append(" = ").append(NNOTIFIED).append(" WHERE (")
        .append("PEER_CODE").append(" = ").toString();

    /**
     * The update prefixes end with "PEER_CODE = " and are completed by
     * prepareUpdateStateStatement.
     */
    private static final String SQL_UPDATE_ADDR_NOTIFIED =
        new StringBuffer("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ")
        .append(STATUS).append(" = ").append(NOTIFIED).append(" WHERE (")
        .append("PEER_CODE").append(" = ").toString();

    private static final String SQL_UPDATE_ADDR_NOTIFYING =
        new StringBuffer("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ")
        .append(STATUS).append(" = ").append(NOTIFYING).append(" WHERE (")
        .append("PEER_CODE").append(" = ").toString();

    /**
     * Unlike the prefixes, this is a complete statement, used by resetReplicasState when no peer
     * is given.
     */
    private static final String SQL_UPDATE_ADDR_NOTIFYING2 =
        new StringBuffer("UPDATE ").append(ADDRESSEE_TABLE_NAME).append(" SET ")
        .append(STATUS).append(" = ").append(NNOTIFIED).append(" WHERE ")
        .append(STATUS).append(" = ").append(NOTIFYING).toString();

    /**
     * A prefix that processResponse completes with replica hashes and "))".
     */
    private static final String SQL_SELECT_RT_REPLICAS =
        new StringBuffer("SELECT * FROM ").append(QUEUE_TABLE_NAME).append(" WHERE (")
        .append(RP_PRIO).append(" >= ").append(ReplicaInfo.REAL_TIME_PRIORITY).append(") AND (")
        .append(RP_CODE).append(" IN (0").toString();

    // Select statements: - assist replicas routine
    private static final String SQL_SELECT_RUID = new StringBuffer("SELECT ")
        .append(RP_RUID).append(",").append(RP_CRC).append(",").append(RP_TYPE).append(",")
        .append(RP_SIZE).append(",").append(RP_ZIPE).append(",").append(RP_PRIO).append(",")
        .append(RP_MULTI).append(" FROM ").append(QUEUE_TABLE_NAME).append(" INNER JOIN ")
        .append(ADDRESSEE_TABLE_NAME).append(" ON ").append(QUEUE_TABLE_NAME).append(".")
        .append(RP_CODE).append(" = ").append(ADDRESSEE_TABLE_NAME).append(".").append(RP_CODE)
        .append(" WHERE (").append("PEER_CODE").append(" = ?) AND (")
        .append(STATUS).append(" = ").append(NNOTIFIED).append(") ORDER BY RP_PRIO DESC, RP_RUID").toString();

    // Insert statements
    private static final String SQL_INSERT_ADDR = new StringBuffer("INSERT INTO ")
        .append(ADDRESSEE_TABLE_NAME).append("(").append(RP_CODE).append(",")
        .append("PEER_CODE").append(") ").append("SELECT ?,")
        .append("PEER_CODE").append(" FROM ").append("RPEERADDRESS").append(" WHERE (")
        .append("PEER_CODE").append(" <> ?) AND (").append("ALIVE").append(" = '1')").toString();

    /**
     * The placeholders here are replaced textually in insertOutboundReplica, not bound, in this
     * order: hash, own peer code, peer list.
     */
    private static final String SQL_INSERT_ADDR_ONLY = new StringBuffer("INSERT INTO ")
        .append(ADDRESSEE_TABLE_NAME).append("(").append(RP_CODE).append(",")
        .append("PEER_CODE").append(") ").append("SELECT ?,")
        .append("PEER_CODE").append(" FROM ").append("RPEERADDRESS").append(" WHERE (")
        .append("ALIVE").append(" = '1') AND (").append("PEER_CODE").append(" <> ?) AND (")
        .append("PEER_CODE").append(" IN (?))").toString();

    /**
     * Thirteen placeholders, bound through the constants HASH to MULTI.
     */
    private static final String SQL_INSERT_RUID = new StringBuffer("INSERT INTO ")
        .append(QUEUE_TABLE_NAME).append("(").append(RP_CODE).append(",")
        .append(RP_RUID).append(",").append(RP_TMST).append(",")
        .append(RP_CRC).append(",").append(RP_MAKER).append(",")
        .append(RP_TYPE).append(",").append(RP_SIZE).append(",")
        .append(RP_ZIPE).append(",").append(RP_PRIO).append(",")
        .append(RP_DLST).append(",").append(RP_OUTIN).append(",")
        .append(RP_STATE).append(",").append(RP_MULTI).append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();

    // Delete statements
    private static final String SQL_DELETE_NOTIFIED_RT_RUIDS =
        new StringBuffer("DELETE FROM ").append(ADDRESSEE_TABLE_NAME).append(" WHERE ")
        .append(RP_CODE).append(" IN (SELECT ").append(RP_CODE).append(" FROM ")
        .append(QUEUE_TABLE_NAME).append(" WHERE (").append(RP_PRIO).append(" >=")
        .append(ReplicaInfo.REAL_TIME_PRIORITY).append(")) AND (").append(STATUS).append(" = ")
        .append(NOTIFIED).append(") AND (").append("PEER_CODE").append(" = ?)").toString();

    // Create statements
    private static final String SQL_CREATE_RQUEUE = new StringBuffer("CREATE TABLE ")
        .append(QUEUE_TABLE_NAME).append(" (").append(RP_SEQ).append(" INT,")
        .append(RP_CODE).append(" BIGINT ,")
        .append(RP_RUID).append(" BIGINT NOT NULL DEFAULT 0,")
        .append(RP_TMST).append(" BIGINT NOT NULL DEFAULT 0,")
        .append(RP_CRC).append(" BIGINT NOT NULL DEFAULT 0,")
        .append(RP_MAKER).append(" BIGINT NOT NULL DEFAULT 0,")
        .append(RP_TYPE).append(" VARCHAR(255) NOT NULL DEFAULT 'E',")
        .append(RP_SIZE).append(" INT NOT NULL DEFAULT 0,")
        .append(RP_ZIPE).append(" CHAR(1) NOT NULL DEFAULT '0',")
        .append(RP_PRIO).append(" INT NOT NULL DEFAULT 0,")
        .append(RP_DLST).append(" CHAR(1) NOT NULL DEFAULT '1',")
        .append(RP_OUTIN).append(" CHAR(1) NOT NULL DEFAULT '1',")
        .append(RP_STATE).append(" CHAR(1) NOT NULL DEFAULT '1',")
        .append(RP_MULTI).append(" CHAR(1) NOT NULL DEFAULT '1',")
        .append(" CONSTRAINT ").append(RP_CODE).append("_PK PRIMARY KEY(").append(RP_CODE)
        .append("),CONSTRAINT ").append(RP_MAKER).append("_").append("PEER_CODE").append("_FK  FOREIGN KEY(")
        .append(RP_MAKER).append(") REFERENCES ").append("RPEERADDRESS").append("(").append("PEER_CODE")
        .append("),CONSTRAINT IDX_GUID UNIQUE(").append(RP_RUID).append(",").append(RP_MAKER).append("))")
        .toString();

    /**
     * Link table with one unique row per (replica hash, peer code). STATUS defaults to NNOTIFIED,
     * so new links start as pending. Foreign keys tie RP_CODE to the queue table and PEER_CODE to
     * RPEERADDRESS.
     */
    private static final String SQL_CREATE_RADDRESSEE = new StringBuffer("CREATE TABLE ")
        .append(ADDRESSEE_TABLE_NAME).append(" (").append(RP_CODE).append(" BIGINT NOT NULL DEFAULT 0,")
        .append("PEER_CODE").append(" BIGINT NOT NULL DEFAULT 0,").append(STATUS)
        .append(" SMALLINT NOT NULL DEFAULT ").append(NNOTIFIED).append(", CONSTRAINT ")
        .append(RP_CODE).append("_FK FOREIGN KEY (").append(RP_CODE).append(") REFERENCES ")
        .append(QUEUE_TABLE_NAME).append("(").append(RP_CODE).append("), CONSTRAINT ")
        .append("PEER_CODE").append("_FK FOREIGN KEY(").append("PEER_CODE").append(") REFERENCES ")
        .append("RPEERADDRESS").append("(").append("PEER_CODE").append("),CONSTRAINT IDX_UADDR UNIQUE(")
        .append(RP_CODE).append(",").append("PEER_CODE").append("))").toString();
}
