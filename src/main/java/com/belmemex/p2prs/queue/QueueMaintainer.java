/*
 * Removes finished replicas from the queue: rows whose state is '0' and whose RP_CODE no longer
 * appears in the addressee table. The constructor prepares the single SELECT, maintain() runs a
 * cycle only when the QueueTuner flag allows it, and destruct() closes the prepared statement.
 * Each cycle first reads the candidate rows under the select lock and then releases that lock. It
 * then deletes each replica's stored data through the storage manager. Finally, under the update
 * lock, it deletes from the queue only the rows whose stored data was actually deleted.
 */
package com.belmemex.p2prs.queue;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.IReplicationService;
import com.belmemex.p2prs.db.DbManager;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.peer.PeerInfo;
import com.belmemex.p2prs.replica.ReplicaInfo;
import com.belmemex.p2prs.storage.IStorageManager;
import com.belmemex.p2prs.utils.RwSync;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/* package */ final class QueueMaintainer implements IDestructive 
	{
		/* package */ QueueMaintainer(final IReplicationService service, final QueueTuner queueTuner) 
			throws SQLException
			{
				// A null service is rejected before its database and storage managers are fetched.
				RSErrMessage.throwNullPointerException(service);
				this.queueTuner = queueTuner;

				dbManager = service.getDbManager();
				storageManager = service.getStorageManager();
				
				Connection conn = dbManager.getConnection();
				// The statement is prepared once, kept in statements so that destruct() can close
				// it, and rerun on every cycle.
				select_all_replicated = conn.prepareStatement(SQL_SELECT_ALL_NOT_IN_ADDREESSEE);
	      statements.add(select_all_replicated);
			}

		public void destruct() 
			{
      	Logger.trace(this, "{ DTOR");
      	// Closes every prepared statement and then empties the list, so a repeated destruct()
      	// finds nothing left to close.
      	DbManager.close(statements);
      	statements.clear();
      	Logger.trace(this, "} DTOR");
	    }
		
		/* package */ void maintain()
			{
				Logger.trace(this, "{ QUEUE MAINTAIN CYCLE");
				if (queueTuner.deleteReplicated())
					{
						deleteReplicated();
					}
				Logger.trace(this, "} QUEUE MAINTAIN CYCLE");
			}
		
		private void deleteReplicated()
			{
				Logger.trace(this, "{ deleteReplicated() ");

				ResultSet rs = null;
				ReplicaInfo ri = null;
				Vector replicas = new Vector(10);
				// 0 - nothing held, 1 - select lock held, 2 - update lock held
				int dbResState = RwSync.RELEASED;
				
				try
					{
						// Get replicas which are no longer addressed to any peer.
				    dbManager.acquireSelect();
				    // dbResState tracks which lock is held, so the cleanup after the catch
				    // releases exactly that one.
				    dbResState = RwSync.SELECT;
				    
		       	rs = select_all_replicated.executeQuery();
         
		       	while(rs.next())
		       		{
		       			String db_flag = "0";
		       			// The ruid and the maker must both be set before hash() is called later,
		       			// because the hash combines them. valueOf starts with maker code 0, and
		       			// setPeerInfo replaces it.
		       			ri = ReplicaInfo.valueOf(rs.getLong(IQueueManager.RP_RUID));
		       			ri.setPeerInfo(PeerInfo.valueOf(rs.getLong(IQueueManager.RP_MAKER)));
		       			ri.setPrio(rs.getInt(IQueueManager.RP_PRIO));
		       			ri.setSize(rs.getLong(IQueueManager.RP_SIZE));
		       			ri.setType(rs.getString(IQueueManager.RP_TYPE));
		       			        			
		  					db_flag = rs.getString(IQueueManager.RP_DLST);
		       			// Null, or any number other than 1, gives false. Text that is not a number
		       			// throws NumberFormatException; the catch logs it, and the cycle ends
		       			// without deleting anything.
		       			if ((db_flag != null) && (Integer.parseInt(db_flag) == 1))
		       				{
		       					ri.setDlst(true);
		       				}
		       			else
		       				{
		       					ri.setDlst(false);
		       				}

		       			db_flag = rs.getString(IQueueManager.RP_ZIPE);
		       			if ((db_flag != null) && (Integer.parseInt(db_flag) == 1))
		       				{
		       					ri.setZipe(true);
		       				}
		       			else
		       				{
		       					ri.setZipe(false);
		       				}

		       			db_flag = rs.getString(IQueueManager.RP_MULTI);
		       			if ((db_flag != null) && (Integer.parseInt(db_flag) == 1))
		       				{
		       					ri.setMulti(true);
		       				}
		       			else
		       				{
		       					ri.setMulti(false);
		       				}
		       			
		       			replicas.add(ri);
		       		}
		       	DbManager.close(rs);
		       	// The select lock is released before the storage deletes, so it is not held during
		       	// file deletion. The update lock is taken only afterwards.
		       	dbManager.releaseSelect();
		       	dbResState = RwSync.RELEASED;
		       	
		       	if(! replicas.isEmpty())
		       		{
				       	boolean deleted = false;
				       	boolean isDataDeleted = false;
				       	// The template already ends in IN (0, so each accepted hash is appended
				       	// with a leading comma and the list stays valid however many follow. For
				       	// two candidates where only the first one's data deletes, the text becomes
				       	// ... IN (0,h1).
				       	StringBuffer sqlDelete = new StringBuffer(SQL_DELETE_ALL_NOT_IN_ADDREESSEE);
				       	
				       	for (int i = 0; i < replicas.size(); i++) 
				       		{
			           		ri = (ReplicaInfo)replicas.get(i);
			           		// A replica whose stored data could not be deleted keeps its queue
			           		// row, so it is selected again and retried on the next cycle.
			           		deleted = this.storageManager.getReplica(ri).delete();
			           		
			           		if (deleted)
			           			{
			           				isDataDeleted = true;
			           				sqlDelete.append(",").append(ri.hash());
			           				
			           				Logger.trace(this, new StringBuffer("CANDIDATE TO DELETE's ACCEPTED: ")
			           				                             .append(ri.dump())
			           				                             .toString());
			           			}
			           	}
		       		
				       	sqlDelete.append(")");
				       	
				       	// When no stored data was deleted, no SQL runs and no update lock is
				       	// taken.
				       	if (isDataDeleted)
				       		{
				       			Logger.trace(this, new StringBuffer("TRY TO EXEC SQL: ")
					           			                             .append(sqlDelete)
					           			                             .toString());
				       			dbManager.acquireUpdate();
				       			dbResState = RwSync.UPDATE;
				       			// The commit runs only when at least one row was deleted.
				       			if (dbManager.executeUpdate(sqlDelete.toString()) > 0 ) 
				       				{
				       					dbManager.commit();
				       				}
				       			
				       		}
		       		}
					}
				catch(Exception e)
					{
						Logger.error(this, e);
					}
				
				// Closes the result set again, which covers the path where an exception skipped
				// the first close.
				DbManager.close(rs);
				// Releases whichever lock is still held. RELEASED means no lock is held at this
				// point.
				if (RwSync.SELECT == dbResState)
					{
						dbManager.releaseSelect();
					}
				else if (RwSync.UPDATE == dbResState)
					{
						dbManager.releaseUpdate();
					}
				Logger.trace(this, "} deleteReplicated()");
			}
		
		private PreparedStatement select_all_replicated			= null;
		private static final int STMTS_NUMBER								= 1;
		private Vector statements = new Vector(STMTS_NUMBER);
		
		private static final String SQL_SELECT_ALL_NOT_IN_ADDREESSEE =
		    new StringBuffer("SELECT * FROM ")           															.append(IQueueManager.QUEUE_TABLE_NAME)
		                                                                                .append(" WHERE (")
			                                                                              .append(IQueueManager.RP_STATE)
			                                                                              .append(" = '0')")
		                                                                                .append(" AND (")
		                                                                                .append(IQueueManager.RP_CODE)
		                                                                                .append(" NOT IN (SELECT ")
  		                                                                              .append(IQueueManager.RP_CODE)
  		                                                                              .append(" FROM ")
  		                                                                              .append(IQueueManager.ADDRESSEE_TABLE_NAME)
  		                                                                              .append("))")
  		                                                                              .toString();
		
		/**
		 * The trailing 0 seeds the IN list, so deleteReplicated() can append ,hash items and then
		 * close the list with a parenthesis.
		 */
		private static final String SQL_DELETE_ALL_NOT_IN_ADDREESSEE =
		    new StringBuffer("DELETE FROM ")           															.append(IQueueManager.QUEUE_TABLE_NAME)
		                                                                                .append(" WHERE ")
		                                                                                .append(IQueueManager.RP_CODE)
		                                                                                .append(" IN (0")
		                                                                                .toString();

		private DbManager dbManager        				= null;
		private QueueTuner queueTuner 								= null;
		private IStorageManager storageManager				= null;
		}
