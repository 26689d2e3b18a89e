package com.belmemex.p2prs.db;

import com.belmemex.icelog.Logger;
import com.belmemex.p2prs.error.RSErrMessage;
import com.belmemex.p2prs.utils.RwSync;
import com.belmemex.p2ptl.destructive.IDestructive;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * DbManager of the P2PRS application. Cares of all interactions with the
 * database.
 * 
 */
public class DbManager implements IDestructive{
	
	/**
	 * DbManager constructor. Creates a database connection specified
	 *  by the driver and url parameters. 
	 * @param String driver
	 * @param String url
	 * @param Properties connection properties
	 * @exception ClassNotFoundException
	 * @exception SQLException
	 */
	public DbManager ( String driver, String url, Properties info )
		throws ClassNotFoundException, SQLException {
		Logger.trace( this, "{ CTOR for: " + url );
		RSErrMessage.throwNullPointerException( driver );
		RSErrMessage.throwNullPointerException( url );
		{
			this.url = url;
			this.driver = driver;
			// Loading the driver class lets it register with DriverManager before getConnection
			// looks it up.
			Class.forName( driver );
			connection = DriverManager.getConnection( url, info );
			// With auto-commit off, executeUpdate changes stay pending until commit().
			// closeConnection commits them before closing.
			connection.setAutoCommit( false );
		}
		Logger.trace( this, "} CTOR" );
	}
	
	/**
	 * DbManager destructor
	 */
	public void destruct() {
		Logger.trace( this, "{ DTOR for: " + url );
		// The statement is closed before the connection it was created from.
		closeStatement();
		closeConnection();
		driver = null;
		rwSync = null;
		statement = null;
		connection = null;
		Logger.trace( this, "} DTOR" );
	}
	
	/**
	 * Commits all changes made to the database
	 */
	public void commit() throws Exception {
		try { connection.commit(); }
		catch( Exception e ) {
			Logger.error( this, e );
			throw e;
		}
	}
	/** @return Connection database connection */
	public Connection getConnection() { return connection; }
	
	/**
	 * Execute an update against database
	 * @return int
	 * @exception Exception
	 */
	public int executeUpdate( String  sqlStmt ) throws Exception {
		int result = 0;
		// The failure is held so the statement is closed on both paths before it is rethrown.
		Exception exception  = null;
		try {
			// Only one statement is kept per instance; creating one closes the previous one.
			createStatement();
			result = statement.executeUpdate( sqlStmt );
		} catch ( Exception e ) {
			Logger.error( this, "Update failed: "
					+ sqlStmt +" due to: " + e.getMessage() );
			exception = e;
		} closeStatement();
		if ( null != exception ) throw exception;
		return result;
	}
	public void enableSync( boolean isSync ) { this.isSync = isSync; }
	/** Acquire for select */
	public final void acquireSelect() {
		// Read access is requested only while isSync is true. Whether it was is kept for this
		// thread, so the release matches the acquire even if enableSync is called in between.
		synced.set( Boolean.valueOf( isSync ) );
		if ( synced.get() == Boolean.TRUE ) rwSync.requestRead();
	}
	/** Release for select */
	public final void releaseSelect() { if ( synced.get() == Boolean.TRUE ) rwSync.readAccomplished(); }
	
	/** Acquire for update/insert/delete */
	public final void acquireUpdate() {
		synced.set( Boolean.valueOf( isSync ) );
		if ( synced.get() == Boolean.TRUE ) rwSync.requestWrite();
	}
	/** Release for updated/inserted/deleted */
	public final void releaseUpdate() { if ( synced.get() == Boolean.TRUE ) rwSync.writeAccomplished(); }
	
	/**
	 * Creates a table in a database
	 * @param  aClause String table creation SQL clause
	 * @return                   boolean false if the clause failed
	 * @exception SQLException
	 */
	public boolean createTable( String aClause ) throws SQLException {
		boolean result = true;
		// A failure creating the statement is thrown. Only execute or commit failures turn into
		// false, and the statement is closed either way.
		Statement stmt = connection.createStatement();
		try { 
			stmt.execute( aClause );
			connection.commit();
		} catch (SQLException e) {
			result = false;
		} close ( stmt );
		return result;
	}
	
	/** @return The url of database */
	public String getUrl() { return url; }
	/** @return The driver of the database */
	public String getDriver() { return driver; }
	/** @return RwSync The internal read & write synchronizer */
	public RwSync getRwSync() { return rwSync; }
	
	/** Closes all statement from a vector of statements */
	public static final void close( Vector statements ) {
		Object o = null;
		// Walks from the end, closing the last-added entry first. Null entries are skipped and
		// closed ones are set to null, so the size never changes. A second call closes only
		// entries that failed before.
		for( int i = statements.size() - 1; i >= 0; --i ) {
			try {
				o = statements.get( i );
				if ( null == o ) continue;
				// Reflection accepts any element with a public no-argument close(), such as
				// Statement, ResultSet or Connection.
				o.getClass().getMethod( "close", null ).invoke( o, null );
				statements.set( i, null );
			} catch ( Exception e ) {
				Logger.error( DbManager.class, e );
			}
		}
	}
	/** Closes statement specified by param */
	public static final void close( Statement stmt ) {
		try { if ( null != stmt ) stmt.close(); }
		catch( Exception e ) { Logger.error( DbManager.class, e ); }
	}
	/** Closes resultset specified by param */
	public static final void close( ResultSet rs ) {
		try { if ( null != rs ) rs.close(); }
		catch( Exception e ) { Logger.error( DbManager.class, e ); }
	}
	
	//----------------------- privates ---------------------------
	/** Creates a database statement */
	private final void createStatement() throws SQLException {
		closeStatement();
		statement = connection.createStatement();
	}
	/** Closes the active statement */
	private final void closeStatement() {
		try { if ( null != statement ) statement.close(); }
		catch( Exception e ) { Logger.warning( e.getMessage() ); }
		// Cleared even when close() failed, so createStatement never reuses it.
		statement = null;
	}
	/** Closes active connection with the database */
	private final void closeConnection() {
		try {
			if ( null != connection ) {
				// Pending work is committed before closing. If commit or close throws, connection
				// stays non-null and the second attempt below closes it without committing.
				connection.commit();
				connection.close();
				connection = null;
			}
		} catch( Exception e ) {
			Logger.error( this, e );
		}
		try { if ( null != connection ) connection.close(); }
		catch ( Exception e ) { Logger.error( this, e ); }
	}
	/** The URL of database */
	private String url = null;
	/** Driver of database */
	private String driver = null;
	/** Database connection */
	protected Connection connection = null;
	/** The statement opened against the database */
	private Statement statement = null;
	/** The db read & write synchronizer */
	protected RwSync rwSync = new RwSync();
	
	/**
	 * Volatile so enableSync from one thread is seen by acquire calls on others.
	 */
	protected volatile boolean isSync = true;
	
	/** Whether this thread's last acquire took access from rwSync */
	private final ThreadLocal synced = new ThreadLocal();
}
