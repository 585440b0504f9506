/*
 * Runs queries against the ProcessAudit database alias and returns disconnected CachedRowSet
 * copies of the results, so callers can read rows after the statement and connection are closed.
 * All connections come from one static data source bound to that alias, which is also used to look
 * up the database type and major version.
 */
package com.wm.monitor.util;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.monitor.db.DbUtil;
import com.wm.monitor.db.ISDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetFactory;
import javax.sql.rowset.RowSetProvider;

public class MonitorDbUtil {

	private static final DataSource dataSource = new ISDataSource("ProcessAudit");

	/* Get the CachedRowSet */   
	public static ResultSet getResultSet(String query) throws SQLException{
		Connection conn = null;
		Statement stmt = null;
	    CachedRowSet rowSet = null;
		try {
			// The connection is held in a local variable, so each call uses and closes its own
			// connection.
			conn = dataSource.getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			RowSetFactory aFactory = RowSetProvider.newFactory();
			rowSet= aFactory.createCachedRowSet();
			// Rows are copied into the cached set here, before finally closes the statement and
			// connection.
			rowSet.populate(rs);
			
			 
		} catch (SQLException e ) {
			// On failure the connection is dropped from the ProcessAudit pool and both references
			// are nulled, so finally skips closing them, and the exception is rethrown.
			JDBCConnectionManager.removeConnection ("ProcessAudit", conn);
			stmt =null ;
			conn=null ;
			throw e ;
		} finally {
			if (stmt != null) { stmt.close(); }
			if (conn != null) { conn.close(); }
		}
		return rowSet ;
		
	}
	
	/* Get the CachedRowSet */   
	public static ResultSet getResultSet(PreparedStatement stmt) throws SQLException{
	    // The connection comes from the caller's statement, and finally closes both, so the caller
	    // cannot reuse either after this returns.
	    Connection conn = stmt.getConnection();
	    CachedRowSet rowSet = null;
		try {
		    ResultSet rs = stmt.executeQuery();
			RowSetFactory aFactory = RowSetProvider.newFactory();
			rowSet= aFactory.createCachedRowSet();
			rowSet.populate(rs);			 
		} catch (SQLException e ) {
			JDBCConnectionManager.removeConnection ("ProcessAudit", conn);
			stmt =null ;
			conn=null ;
			throw e ;
		} finally {
			if (stmt != null) { stmt.close(); }
			if (conn != null) { conn.close(); }
		}
		return rowSet ;
		
	}
	/*Get the dataSource*/
	public static DataSource getISDataSource(){
		return dataSource;
	}
	/*Get the DataBase*/
	public static int getDataBase(){
		return DbUtil.getDBTypeForAlias("ProcessAudit");
	}
	/*Getting the DataBase Version*/
	public static int getDataBaseVersion(){
		Connection conn = null;
		DatabaseMetaData databaseMetaData = null;
		int version  = 0 ;
		try{
			conn =  dataSource.getConnection();
			databaseMetaData = conn.getMetaData();
			// Stays 0 when the connection or metadata lookup fails, since those errors are only
			// printed.
			version = databaseMetaData.getDatabaseMajorVersion();
		}catch (SQLException e ) {
			e.printStackTrace();
		}finally{
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return version;
	}
}
