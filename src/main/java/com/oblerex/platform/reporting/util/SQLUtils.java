/*
 * Static helpers that run SQL and Hibernate operations against report database schemas. Most of
 * them borrow a pooled HBConnection from the shared manager and hand it back in a finally block.
 * Update calls all lead into one core executeUpdate, which turns off auto-commit, runs a single
 * statement, commits, and rolls back on SQLException. The select helpers read only the first row
 * of the result. Other groups build SQL text (vendor-specific DROP statements, drop_table
 * scheduling rows, IN filters split into OR-ed chunks, quoted literals), and the persistence
 * helpers stamp Timestamped objects with ReportStoreManager's current time before saving or
 * deleting them in one transaction. Overloads without a schema argument use
 * ReportServiceConfigManager's default database config.
 */
package com.oblerex.platform.reporting.util;

import com.oblerex.db.HBConnection;
import com.oblerex.db.HBConnectionManager;
import com.oblerex.exception.TurnException;
import com.oblerex.platform.reporting.metadata.TableRegistry;
import com.oblerex.platform.reporting.metadata.Timestamped;
import com.oblerex.platform.reporting.store.ReportStoreManager;
import com.oblerex.product.advertiser.data.AdGroupHasCreative;
import com.oblerex.product.advertiser.data.Advertiser;
import com.oblerex.product.dao.DBSessionManager;
import com.oblerex.product.publisher.data.Publisher;
import com.oblerex.util.Logger;
import com.oblerex.util.properties.Config;

import gnu.trove.map.hash.TLongLongHashMap;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;

/**
 * Holds no instance state; every member is static and shares the one connection manager below, so
 * concurrent callers each borrow their own pooled connection.
 */
public class SQLUtils {   

    /**
     * Shared by all methods: SQL is logged at trace level before it runs and again at debug level
     * with the elapsed milliseconds after it completes.
     */
    static Logger logger = new Logger(SQLUtils.class);
    /**
     * Captured once when the class loads; every getConnection and returnConnection here goes
     * through this instance, so a connection borrowed from it must be returned to it.
     */
    private static HBConnectionManager mgr = HBConnectionManager.getInstance();

    /**
     * Get a connection to the default database schema.
     */
    public static HBConnection getConnection()
        throws Exception
    {
        // Resolves the default schema config name on each call rather than caching it.
        return mgr.getConnection(ReportServiceConfigManager.getDatabaseConfig());
    }

    /**
     * Get a connection to the database specified by schemaConfigName.
     */
    public static HBConnection getConnection(String schemaConfigName)
        throws Exception
    {
        return mgr.getConnection(schemaConfigName);
    }

    /**
     * Called from finally blocks even when getConnection threw, so conn can be null here; what
     * happens then is up to the manager.
     */
    public static void returnConnection(HBConnection conn)
    {
        mgr.returnConnection(conn);
    }

    /**
     * Execute a SQL update.
     */
    public static int executeUpdate(String sql)
        throws Exception
    {
        return executeUpdate(ReportServiceConfigManager.getDatabaseConfig(), sql);
    }

    /**
     * Execute a SQL update on the database specified by reportSchema.  Return
     * the number of modified/inserted/deleted rows.
     */
    @Deprecated
    public static int executeUpdate(String reportSchema, String sql)
        throws Exception
    {
        HBConnection conn = null;
        // The connection is borrowed for this one statement only, with a timeout of 0, which JDBC
        // treats as no time limit; the catch rethrows unchanged, and the finally still returns the
        // connection on both paths.
        try {
            conn = getConnection(reportSchema);
            return executeUpdate(sql, conn, 0);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            returnConnection(conn);
        }
    }

    /**
     * Execute a SQL update on the database specified by reportSchema.  Return
     * the number of modified/inserted/deleted rows.
     */
    public static int executeUpdateWithTimeout(String reportSchema, String sql, int timeout)
        throws Exception
    {
        HBConnection conn = null;
        // Same as the schema overload above, except that the caller's timeout, in seconds as
        // JDBC's setQueryTimeout takes it, is passed through.
        try {
            conn = getConnection(reportSchema);
            return executeUpdate(sql, conn, timeout);
        }
        catch (Exception ex) {
            throw ex;
        }
        finally {
            returnConnection(conn);
        }
    }

    /**
     * Execute a SQL update using the specified connection.  Return the number of
     * modified/inserted/deleted rows.
     */
    @Deprecated
    public static int executeUpdate(String sql, HBConnection conn)
        throws Exception
    {
        // Timeout 0 means no limit; failures are logged with a stack trace because expectFailure
        // is false.
        return executeUpdate(sql, conn, 0);
    }

    /**
     * Execute a SQL update using the specified connection.  Return the number of
     * modified/inserted/deleted rows.
     */
    public static int executeUpdate(String sql, HBConnection conn, boolean expectFailure)
        throws Exception
    {
        // No query timeout; only the logging on failure changes with expectFailure.
        return executeUpdate(sql, conn, 0, expectFailure);
    }

    /**
     * Execute a SQL update using the specified connection.  Return the number of
     * modified/inserted/deleted rows.
     */
    public static int executeUpdate(String sql, HBConnection conn, int timeout)
        throws Exception
    {
    	// Failures are logged in full, with the SQL and the stack trace.
    	return executeUpdate(sql, conn, timeout, false);
    }
    
    /**
     * Execute a SQL update using the specified connection.  Return the number of
     * modified/inserted/deleted rows.
     * @param expectFailure if true, the failure will not be logged with stack trace, 
     * but expected to be handled by client method. 
     */
    public static int executeUpdate(String sql, HBConnection conn, int timeout, boolean expectFailure)
        throws Exception
    {
        // Declared outside the try so that the catch can roll back on it; the caller owns conn, so
        // it is not returned to the pool here.
        Connection jconn = null;
        Statement stmt = null;
        try {
            logger.trace("Executing SQL: " + sql);
            long t0 = System.currentTimeMillis();
            
            // The statement runs on the JDBC connection beneath the Hibernate session, so it
            // shares that session's connection and transaction state.
            jconn = conn.getSession().connection();
            // Auto-commit is disabled so that the explicit commit or rollback below brackets
            // exactly this statement; this method does not restore the previous setting on the
            // connection.
            jconn.setAutoCommit(false);
            stmt = jconn.createStatement();
            // Seconds; 0 leaves the statement without a time limit.
            stmt.setQueryTimeout(timeout);
            stmt.executeUpdate(sql);
            // The row count of the update; JDBC reports -1 here when the statement produced a
            // result set instead of a count.
            int cnt = stmt.getUpdateCount();
            // Commit comes before the second timestamp, so the logged duration includes the
            // commit.
            jconn.commit();
            
            long t1 = System.currentTimeMillis();
            logger.debug("Completed SQL (" + (t1-t0) + " ms): " + sql);
            return cnt;
        }
        catch (SQLException ex) {
            // An expected failure is logged without a stack trace and with the SQL cut to 100
            // characters: a 250-character statement shows its first 100 characters followed by
            // "...".
            if (expectFailure) {
            	logger.warn("Failed to execute SQL - ignoring as this was expected by caller method. "
            			+ "Truncated sql is: " + sql.substring(0, Math.min(100, sql.length())) + "...");
            } else {
            	logger.warn("Failed to execute SQL: " + sql, ex);
            }
            // Rolls back any partial work before the original SQLException is rethrown; a failed
            // rollback is only logged and does not replace that exception.
            if (jconn != null) {
                try {
                    jconn.rollback();
                }
                catch (SQLException se) {
                    logger.warn("Failed to roll back", ex);
                }
            }
            throw ex;
        }
        finally {
        
            // Only the statement is closed; the connection belongs to the caller and stays open.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close statement", ex);
            }
        }
    }

    /**
     * Execute a SQL update using the specified JDBC connection.  Return the number of
     * modified/inserted/deleted rows.
     */
    public static int executeUpdate(String sql, Connection jconn)
        throws Exception
    {
        // Same flow as the HBConnection version, but on a plain JDBC connection: no query timeout
        // is set, and failures are always logged with a stack trace.
        Statement stmt = null;
        try {
            logger.trace("Executing SQL: " + sql);
            long t0 = System.currentTimeMillis();
            
            jconn.setAutoCommit(false);
            stmt = jconn.createStatement();
            stmt.executeUpdate(sql);
            int cnt = stmt.getUpdateCount();
            jconn.commit();
            
            long t1 = System.currentTimeMillis();
            logger.debug("Completed SQL (" + (t1-t0) + " ms): " + sql);
            return cnt;
        }
        catch (SQLException ex) {
            logger.warn("Failed to execute SQL: " + sql, ex);
            if (jconn != null) {
                try {
                    jconn.rollback();
                }
                catch (SQLException se) {
                    logger.warn("Failed to roll back", ex);
                }
            }
            throw ex;
        }
        finally {
        
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close statement", ex);
            }
        }
    }

    /**
     * The size of the array colNames is the size of the implicit select
     * list, and as such, the size of the returned integer arrays.
     *
     */
    public static int[] getSqlTypes(ResultSet rs, String[] colNames)
        throws TurnException
    {
        // Works in two passes: first a map from column name to JDBC type is built from the result
        // set metadata, then each requested name is looked up in the caller's order.
        try {
            ResultSetMetaData meta = rs.getMetaData();
            int[] sqlTypes = new int[colNames.length];
           
            // Keys are uppercased, so lookups ignore case; if two result columns differ only in
            // case, the later one overwrites the earlier.
            HashMap<String, Integer> sqlTypeMap = new HashMap<String, Integer>();
            // JDBC metadata columns are numbered from 1, hence every i + 1 below.
            for (int i=0; i<meta.getColumnCount(); ++i) {
                /**
                 * Start: Support for Oracle NUMBER type.
                 * A NUMERIC column with precision 38 and scale 0 is treated as INTEGER.
                 */
                int sqltype = -1;
                if(meta.getColumnType(i + 1) == Types.NUMERIC) {
                	// Oracle NUMBER(38,0) is reported as INTEGER, while, for example, NUMBER(10,2)
                	// keeps its NUMERIC type; any other column type passes through unchanged.
                	if(meta.getPrecision(i + 1) == 38 && meta.getScale(i + 1) == 0) {
                		sqltype = Types.INTEGER;
                	} else {
                		sqltype = meta.getColumnType(i + 1);
                	}
                } else {
                	sqltype = meta.getColumnType(i + 1);
                }
                sqlTypeMap.put(meta.getColumnName(i+1).toUpperCase(), sqltype);
                /**
                 * End of Support for Oracle NUMBER Types.
                 */
            }
           
            // The output order follows colNames, not the result set: with colNames {"B","A"},
            // element 0 holds B's type and element 1 holds A's.
            int idx = 0;
            for (String colName : colNames) {
                Integer sqltype = sqlTypeMap.get(colName.toUpperCase());
                if (sqltype == null) {
                    // Any requested name absent from the result set aborts the whole call, so no
                    // partially filled array is ever returned.
                    throw new TurnException("The column " + colName + " cannot be found " +
                                            "in the result set");
                }
                sqlTypes[idx++] = sqltype;
            }
            return sqlTypes;
        }
        catch (SQLException ex) {
            // SQLException is wrapped in TurnException, which is the only checked exception this
            // method declares.
            throw new TurnException("Failed to extract sql types from result set", ex);
        }
    }

    /**
     * A singleton select is a select that is expected to return
     * only one string.  This method executes a singleton select
     * and returns the string.  If no rows are returned, null is
     * returned.  This method can be used to issue queries such
     * as: select hibernate_sequence.nextval from dual
     */
    public static String executeSingletonSelect(String sql)
        throws Exception
    {
        // Runs against the default schema, borrowing and returning its own connection.
        return executeSingletonSelect(ReportServiceConfigManager.getDatabaseConfig(), sql);
    }

    /**
     * A PreparedStatement singleton select is a select that is expected to return
     * only one string.  This method executes a prepared statemnt wiht a string bind arg
     * a singleton select and returns the string.  If no rows are returned, null 
     * is returned.
     */
    public static String executePreparedStatementSingletonSelect(String sql, String columnValue)
        throws Exception
    {    	
        // Runs against the default schema; columnValue is bound to the first placeholder.
        return executePreparedStatementSingletonSelect(ReportServiceConfigManager.getDatabaseConfig(), sql, columnValue);
    }
    
    /**
     * A singleton select is a select that is expected to return
     * only one string.  This method executes a singleton select
     * and returns the string.  If no rows are returned, null is
     * returned.  This method can be used to issue queries such
     * as: select hibernate_sequence.nextval from dual
     */
    public static String executeSingletonSelect(String reportSchema, String sql)
        throws Exception
    {
        // Reads column 1 of the first row only, and later rows are ignored; unlike the update
        // path, auto-commit is left untouched and nothing is committed.
        HBConnection conn = null;
        Connection jconn = null;
        Statement stmt = null;
        String result = null;
        ResultSet rs = null;
        try {
            logger.trace("Executing SQL: " + sql);
            long t0 = System.currentTimeMillis();
            
            conn = getConnection(reportSchema);
            jconn = conn.getSession().connection();
            stmt = jconn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                // getString converts the value to text; a SQL NULL in the first row also yields
                // null, which cannot be told apart from an empty result.
                result = rs.getString(1);
            }
            
            long t1 = System.currentTimeMillis();
            logger.debug("Completed SQL (" + (t1-t0) + " ms): " + sql);
            
            return result;
        }
        catch (SQLException ex) {
            logger.warn("Failed to execute SQL: " + sql, ex);
            // The rollback covers whatever the session's connection had pending before the
            // failure; a failed rollback is logged and the original exception is still thrown.
            if (jconn != null) {
                try {
                    jconn.rollback();
                }
                catch (SQLException se) {
                    logger.warn("Failed to roll back", ex);
                }
            }
            throw ex;
        }
        finally {
            
            // Cleanup order is result set, then statement, then connection, because the first two
            // belong to the connection that is returned last.
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close resultset", ex);
            }
            
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close resultset", ex);
            }
            
            returnConnection(conn);
        }
    }
    
    /**
     * A PreparedStatement singleton select is a select that is expected to return
     * only one string.  This method executes a prepared statemnt wiht a string bind arg
     * a singleton select and returns the string.  If no rows are returned, null 
     * is returned.
     */
    public static String executePreparedStatementSingletonSelect(String reportSchema, String sql, String columnValue)
        throws Exception
    {
        // Same flow as executeSingletonSelect, but the SQL is prepared, so columnValue is sent as
        // a bound parameter rather than spliced into the text.
        HBConnection conn = null;
        Connection jconn = null;
        PreparedStatement stmt = null;
        String result = null;
        ResultSet rs = null;
        try {
            logger.trace("Executing SQL: " + sql);
            long t0 = System.currentTimeMillis();
            
            conn = getConnection(reportSchema);
            jconn = conn.getSession().connection();
            stmt = jconn.prepareStatement(sql);
            // The SQL must contain a ? at position 1; the value is bound there as a string.
            stmt.setString(1, columnValue);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            
            long t1 = System.currentTimeMillis();
            logger.debug("Completed SQL (" + (t1-t0) + " ms): " + sql);
            
            return result;
        }
        catch (SQLException ex) {
            logger.warn("Failed to execute SQL: " + sql, ex);
            if (jconn != null) {
                try {
                    jconn.rollback();
                }
                catch (SQLException se) {
                    logger.warn("Failed to roll back", ex);
                }
            }
            throw ex;
        }
        finally {
            
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close resultset", ex);
            }
            
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close resultset", ex);
            }
            
            returnConnection(conn);
        }
    }

    /**
     * A single row select is a select that is expected to return
     * only one row.  This method executes the select
     * and returns the string array of the row.  If no rows are returned, null is
     * returned.
     */
    public static String[] executeSingleRowSelect(String sql)
        throws Exception
    {
        return executeSingleRowSelect(ReportServiceConfigManager.getDatabaseConfig(), sql);
    }

    /**
     * A single row select is a select that is expected to return
     * only one row.  This method executes the select
     * and returns the string array of the row.  If no rows are returned, null is
     * returned.
     */
    public static String[] executeSingleRowSelect(String reportSchema, String sql)
        throws Exception
    {
        // Returns every column of the first row as strings, or null when the query returns no
        // rows.
        HBConnection conn = null;
        Connection jconn = null;
        Statement stmt = null;
        String[] results = null;
        ResultSet rs = null;
        try {
            logger.trace("Executing SQL: " + sql);
            long t0 = System.currentTimeMillis();
            
            conn = getConnection(reportSchema);
            jconn = conn.getSession().connection();
            stmt = jconn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                // The width comes from the metadata, so "SELECT a, b, c" yields a 3-element array
                // whose entries hold the values of a, b and c in order.
                int width = rs.getMetaData().getColumnCount();
                results = new String[width];
                for (int i = 0; i < width; i++) {
                    // SQL NULL values come back as null entries in the array.
                    results[i] = rs.getString(i + 1);
                }
            }
            
            long t1 = System.currentTimeMillis();
            logger.debug("Completed SQL (" + (t1-t0) + " ms): " + sql);
            
            return results;
        }
        catch (SQLException ex) {
            logger.warn("Failed to execute SQL: " + sql, ex);
            if (jconn != null) {
                try {
                    jconn.rollback();
                }
                catch (SQLException se) {
                    logger.warn("Failed to roll back", ex);
                }
            }
            throw ex;
        }
        finally {
            
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close resultset", ex);
            }
            
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close resultset", ex);
            }
            finally {
            	returnConnection(conn);
            }
        }
    }
    
    /**
     * The vendor name is looked up from the config name and compared exactly against "Oracle";
     * other vendors get a plain DROP TABLE.
     */
    public static String dropTableSQL(String config, String tableName) {
    	
    	String dbVendor = HBConnection.getVendor(config);
    	// PURGE is only added for Oracle
        if(dbVendor.equals("Oracle")) {
        	// On Oracle, PURGE drops the table without keeping it in the recycle bin.
        	return "DROP TABLE " + tableName + " PURGE ";
        }
    	 
        return "DROP TABLE " + tableName;
    }
    
    /**
     * Drops the table from the default schema only if it is found there; every failure is logged
     * and swallowed, so the caller gets no signal either way.
     */
    public static void dropTable(String tableName)
    {
        try {
            // The name is uppercased to match how USER_TABLES stores unquoted identifiers.
            String cnt = executeSingletonSelect("SELECT COUNT(*) FROM USER_TABLES WHERE TABLE_NAME = '" + tableName.toUpperCase() + "'");
            // A null result (no row) or "0" means the table is not present, so nothing is dropped.
            if (cnt != null && (!cnt.equals("0"))) {
                String sql = dropTableSQL(ReportServiceConfigManager.getDatabaseConfig(), tableName);
                executeUpdate(sql);
            }
        }
        catch (Exception ex) {
            logger.warn("Cannot drop table " + tableName, ex);
        }
    }
    
    /**
     * Same check-then-drop as above, with both the lookup and the vendor-specific DROP run against
     * reportSchema.
     */
    public static void dropTable(String reportSchema, String tableName)
    {
        try {
            String cnt = executeSingletonSelect(reportSchema, "SELECT COUNT(*) FROM USER_TABLES "
                                + "WHERE TABLE_NAME = '" + tableName.toUpperCase() + "'");
            if (cnt != null && (!cnt.equals("0"))) {
                String sql = dropTableSQL(reportSchema, tableName);
                executeUpdate(reportSchema, sql);
            }
        }
        catch (Exception ex) {
            logger.warn("Cannot drop table " + tableName + " @ " + reportSchema, ex);
        }
    }
    
    @Deprecated
    public static void scheduleTableToDrop(String tableName, int timeInSec) throws Exception
    {
    	// Schedules the drop in the default schema.
    	scheduleTableToDrop(tableName, timeInSec, ReportServiceConfigManager.getDatabaseConfig());
    }
    
    public static void scheduleTableToDropFromAll(String tableName, int timeInSec) throws Exception 
    {
	    // The schema list is comma-separated with optional spaces after the commas, and defaults
	    // to REPORT1; for example "REPORT1, REPORT2" gives two schemas.
	    String [] schemas = Config.getInstance().getProperty("RreportStoreManager.DBswithDropTable", "REPORT1").split(",\\s*");
	    for(String schema : schemas) {
	    	// An exception from one schema ends the loop, so any schemas after it are not
	    	// scheduled.
	    	SQLUtils.scheduleTableToDrop(tableName, timeInSec, schema);
	    }
    }

    /**
     * Records a future drop by inserting a row into drop_table; only Oracle, MySQL and
     * MySQLCluster are supported, and any other vendor raises ReportServiceException before any
     * SQL runs.
     */
    public static void scheduleTableToDrop(String tableName, int timeInSec, String schema) throws Exception
    {
    	// execute the sql to add data to drop_table table and check for Exceptions, if there is no table drop_table a SQLException should be thrown.
    	String dropSQL = null;
    	String dbVendor = HBConnection.getVendor(schema);
    	if("Oracle".equals(dbVendor)) {
    		// set drop date to the current date plus the input timeInSec parameter
    		dropSQL = "INSERT INTO drop_table(drop_table_id, table_name, drop_date) " +
    				  "SELECT hibernate_sequence.nextval, '" + tableName + "', SYSDATE+" + timeInSec + "/86400 " +
    			      "FROM user_tables WHERE table_name='" + tableName.toUpperCase() + "'";
    		
    	} else if ("MySQL".equals(dbVendor) || "MySQLCluster".equals(dbVendor)) {
    		// On MySQL the id is passed as null and the drop time comes from getTimeExpression;
    		// unlike the Oracle branch, no existence check is made.
    		dropSQL = "INSERT INTO drop_table(drop_table_id, table_name, drop_date) " +
    				  "values (null, '" + tableName + "', " + getTimeExpression(timeInSec) + ")";
    	} else {
    		throw new ReportServiceException("Schema: " + schema + " not supported for drop_table");
    	}
    	logger.info("Created dropSQL: " + dropSQL + "\nfor schema: " + schema);
        // The insert runs on a connection borrowed for just this statement and is committed by
        // executeUpdate.
        executeUpdate(schema, dropSQL);
    }
    
    /**
     * Splits the delay into days, hours, minutes and seconds to build a MySQL ADDTIME interval:
     * 90061 gives 1 day, remainder 3661, then 1 hour, remainder 61, then 1 minute, 1 second, which
     * formats as ADDTIME(NOW(), '1 1:1:1'). Fields are not zero-padded.
     */
    private static String getTimeExpression(int delayInSec) {
    	int day = delayInSec/ 86400;
    	delayInSec = delayInSec % 86400;
    	int hour = delayInSec / 3600;
    	delayInSec = delayInSec % 3600;
    	int minute = delayInSec / 60;
    	delayInSec = delayInSec % 60;
    	// example: "select ADDTIME('1 10:10:10', '1 01:01:01');
    	return String.format("ADDTIME(NOW(), '%s %s:%s:%s')", day, hour, minute, delayInSec);
    }
    
    /**
     * All objects are saved in one transaction, so a failure on any of them rolls back the whole
     * batch; an empty array just begins and commits a transaction with nothing in it.
     */
    public static void saveObjects(Timestamped[] objs, String schemaName)
        throws ReportServiceException
    {
        HBConnection conn = null;
        try {
            conn = getConnection(schemaName);
            conn.beginTransaction();
            for (Timestamped obj : objs) {
                // getNow is called once per object, and the stamp is applied before save so the
                // stored row carries it.
                obj.setLastModifiedDate(ReportStoreManager.getNow());
                conn.save(obj);
            }
            conn.commit();
        }
        catch (Exception ex) {
            // conn is null when getConnection itself failed, in which case there is nothing to
            // roll back.
            if (conn != null) {
                conn.rollback();
            }
            throw new ReportServiceException("Failed to save object", ex);
        }
        finally {
            returnConnection(conn);
        }
    }

    public static void saveObjects(Timestamped[] objs)
        throws ReportServiceException
    {
        // Saves to the default schema.
        saveObjects(objs, ReportServiceConfigManager.getDatabaseConfig());
    }

    public static void deleteObjects(Timestamped[] objs)
    throws ReportServiceException
    {
        // Deletes from the default schema.
        deleteObjects(objs, ReportServiceConfigManager.getDatabaseConfig());        
    }
    
    /**
     * Deletes all objects in one transaction, after stamping each one's last-modified date in
     * memory.
     */
    public static void deleteObjects(Timestamped[] objs, String schemaName)
    throws ReportServiceException
    {
        HBConnection conn = null;
        try {
            conn = getConnection(schemaName);
            conn.beginTransaction();
            for (Timestamped obj : objs) {
                obj.setLastModifiedDate(ReportStoreManager.getNow());
                conn.delete(obj);
            }
            conn.commit();
        }
        catch (Exception ex) {
            // Any failure during rollback is swallowed, including the one raised when conn is null
            // because getConnection failed, so the wrapped original exception is always the one
            // thrown.
            try {
                conn.rollback();
            }
            catch (Exception e) {
            }
            throw new ReportServiceException("Failed to delete object", ex);
        }
        finally {
            // Errors while returning the connection are ignored, so they cannot hide the outcome
            // of the delete.
            try {
                returnConnection(conn);
            }
            catch (Exception e) {
            }
        }
    }
    
    /**
     * Returns the next value of hibernate_sequence in the default schema.
     */
    public static long getUniqueIdForSchema()
        throws Exception
    {
        // Uses Oracle's sequence-from-dual form; a null result makes Long.parseLong throw
        // NumberFormatException.
        String id = executeSingletonSelect("select hibernate_sequence.nextval from dual");
        return Long.parseLong(id);
    }

    public static TableRegistry getTableRegistry(String tableName, String schemaName)
        throws ReportServiceException
    {
        // Exact match on the mapped tableName property; the result is null when no entry matches.
        return (TableRegistry)
            loadObject(TableRegistry.class.getName(),
                       "tableName",
                       tableName,
                       schemaName);
    }
    
    /**
    * @return the single match in the table_registry, or null if there is none
    * @throws ReportServiceException if more than one entry matches
    */
   public static TableRegistry getTableRegistryLikeName(String tableNamePattern, String schemaName)
       throws ReportServiceException
   {
       // The pattern goes into an HQL like comparison, so the caller supplies wildcards such as %;
       // exactly one match is returned, none gives null, and several raise an exception.
       return (TableRegistry)
           loadObjectLike(TableRegistry.class.getName(),
                       "tableName",
                       tableNamePattern,
                       schemaName);
   }

    /**
     * Builds HQL from the class and attribute names by concatenation and binds only the value as a
     * named parameter; it expects zero or one match.
     */
    public static Object loadObject(String className,
                                    String AKAttribute,
                                    String AKValue,
                                    String schemaName)
        throws ReportServiceException
    {
        HBConnection conn = null;
        try {
            conn = getConnection(schemaName);
            Query q = conn.getSession().createQuery("from " + className + " where " + AKAttribute + " = :val");
            q.setString("val", AKValue);
            List result = q.list();
            if (result.size() == 0) {
                return null;
            }
            else if (result.size() != 1) {
                // This exception is thrown inside the try, so the catch below wraps it again as
                // "Failed to load object", with this one as the cause.
                throw new ReportServiceException("Multiple objects returned with the same key", null);
            }
            else {
                return result.get(0);
            }
        }
        catch (Exception ex) {
            throw new ReportServiceException("Failed to load object", ex);
        }
        finally {
            returnConnection(conn);
        }
    }

   /**
    * Same as loadObject, but it compares with like, so AKValuePattern may match several rows and
    * trigger the multiple-objects error.
    */
   public static Object loadObjectLike(String className,
                                   String AKAttribute,
                                   String AKValuePattern,
                                   String schemaName)
       throws ReportServiceException
   {
       HBConnection conn = null;
       try {
           conn = getConnection(schemaName);
           Query q = conn.getSession().createQuery("from " + className + " where " + AKAttribute + " like :val");
           q.setString("val", AKValuePattern);
           List result = q.list();
           if (result.size() == 0) {
               return null;
           }
           else if (result.size() != 1) {
               throw new ReportServiceException("Multiple objects returned with the same key", null);
           }
           else {
               return result.get(0);
           }
       }
       catch (Exception ex) {
           throw new ReportServiceException("Failed to load object", ex);
       }
       finally {
           returnConnection(conn);
       }
   }
    
    /**
     * Wraps the object in a one-element array and saves it to the default schema in its own
     * transaction.
     */
    public static void saveObject(Timestamped obj)
        throws ReportServiceException
    {
        saveObjects(new Timestamped[] { obj });
    }

    /**
     * Wraps the object in a one-element array and saves it to schemaName in its own transaction.
     */
    public static void saveObject(Timestamped obj, String schemaName)
    throws ReportServiceException
    {
        saveObjects(new Timestamped[] {obj}, schemaName);
    }
    
    /**
     * Wraps the object in a one-element array and deletes it from the default schema in its own
     * transaction.
     */
    public static void deleteObject(Timestamped obj)
    throws ReportServiceException
    {
        deleteObjects(new Timestamped[] {obj});
    }
    
    /**
     * Wraps the object in a one-element array and deletes it from schemaName in its own
     * transaction.
     */
    public static void deleteObject(Timestamped obj, String schemaName)
    throws ReportServiceException
    {
        deleteObjects(new Timestamped[] {obj}, schemaName);
    }
    
    /**
     * Looks up by primary key on the caller's session, which yields null when no such row exists;
     * the caller keeps ownership of conn.
     */
    public static Publisher getPublisher(HBConnection conn, long id)
        throws Exception
    {
        return (Publisher) conn.getSession().get(Publisher.class, id);
    }

    /**
     * Primary-key lookup on the caller's session, with null when no such row exists.
     */
    public static Advertiser getAdvertiser(HBConnection conn, long id)
        throws Exception
    {
        return (Advertiser) conn.getSession().get(Advertiser.class, id);
    }

    /**
     * Primary-key lookup of an AdGroupHasCreative on the caller's session, with null when no such
     * row exists.
     */
    public static AdGroupHasCreative getAd(HBConnection conn, long id)
        throws Exception
    {
        return (AdGroupHasCreative) conn.getSession().get(AdGroupHasCreative.class, id);
    }

    /**
     * Points the synonym at the table, replacing any existing synonym of that name; the statement
     * is closed here, but the connection is left to the caller.
     */
    public static void makeSynonym(Connection jconn, String synonym, String table)
        throws Exception
    {
        Statement stmt = null;
        try {
            stmt = jconn.createStatement();
            stmt.executeUpdate("CREATE OR REPLACE SYNONYM " + synonym + " FOR " + table);
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close statement", ex);
            }            
        }
    }

    /**
     * @return true if the synonym exists and points to the given table
     */
    public static boolean validateSynonym(Connection jconn, String synonym, String table)
        throws Exception
    {
        // Both names are uppercased to match the data dictionary, and the result is true as soon
        // as any row matches.
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = jconn.createStatement();
            rs = stmt.executeQuery("SELECT 1 FROM user_synonyms WHERE synonym_name = '" + synonym.toUpperCase() +
                                   "' AND table_name = '" + table.toUpperCase() + "'");
            return rs.next();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close resultset", ex);
            }
            
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (SQLException ex) {
                logger.warn("Cannot close statement", ex);
            }
        }
    }

    /**
     * Appends an IN filter on colName, split into OR-ed IN lists of at most
     * the vendor's maximum number of expressions.
     */
    public static StringBuffer makeInExpressionFilter(String colName, List elems,
                                                      StringBuffer sql)
    {
        // The vendor comes from the default database config (falling back to "Oracle"), and the
        // per-vendor Expressions.Max setting caps each IN list, defaulting to 1000.
        String dbVendor = Config.getInstance().getClassProperty(ReportServiceConfigManager.getDatabaseConfig(),
                                                                "DBConnection.Vendor",
                                                                "Oracle");
        long maxExpressions = Config.getInstance().getLongClassProperty(dbVendor, "Expressions.Max", 1000L);
        // With a maximum of 2, the elements [1,2,3] give "(col IN (1,2) OR col IN (3))", and
        // [1,2,3,4] give "(col IN (1,2) OR col IN (3,4))". An empty list gives "(col IN ())".
        // Values are appended unquoted via toString.
        sql.append("(").append(colName).append(" IN (");
        int cnt = elems.size();
        int inCount = 0;
        for (Object elem : elems) {
            sql.append(elem.toString());
            --cnt;
            ++inCount;
            if (inCount < maxExpressions) {
                if (cnt > 0) {
                    sql.append(",");
                }
            }
            else {
                // When a list fills exactly at the last element, the loop stops here, so no empty
                // trailing "OR col IN ()" is opened.
                if (cnt == 0) {
                    break;
                }
                inCount = 0;
                sql.append(") OR ").append(colName).append(" IN (");
            }
        }
        sql.append("))");
        
        return sql;
    }

    public static StringBuffer makeInExpressionFilter(String colName, List elems,
                                                      StringBuffer sql, String getter)
    {
        // Same as the quoting variant, with quote false, so the getter results are appended as
        // bare text.
        return makeInExpressionFilter(colName, elems, sql, getter, false);
    }

    /**
     * Like makeInExpressionFilter, but takes each value from the named getter
     * (when not null) and optionally quotes the values.
     */
    public static StringBuffer makeInExpressionFilter(String colName, List elems,
                                                      StringBuffer sql, String getter,
                                                      boolean quote)
    {
        String dbVendor = Config.getInstance().getClassProperty(ReportServiceConfigManager.getDatabaseConfig(),
                                                                "DBConnection.Vendor",
                                                                "Oracle");
        
        // The chunk size is resolved the same way as in the unquoted overload, from the default
        // config's vendor.
        long maxExpressions = Config.getInstance().getLongClassProperty(dbVendor, "Expressions.Max", 1000L);
        sql.append("(").append(colName).append(" IN (");
        int cnt = elems.size();
        int inCount = 0;
        for (Object elem : elems) {
            String value;
            if (getter != null) {
                try {
                    // Looks up a public no-argument method by name on each element's runtime
                    // class; any failure, including a getter that returns null, is rethrown as
                    // IllegalArgumentException.
                    Method method = elem.getClass().getMethod(getter);
                    value = method.invoke(elem).toString();
                }
                catch (Exception ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
            else {
                value = elem.toString();
            }
            // Quoting doubles embedded single quotes, so O'Brien becomes 'O''Brien'.
            if (quote) {
                sql.append("'")
                    .append(value.replaceAll("'", "''"))
                    .append("'");
            }
            else {
                sql.append(value);
            }
            --cnt;
            ++inCount;
            if (inCount < maxExpressions) {
                if (cnt > 0) {
                    sql.append(",");
                }
            }
            else {
                // Stops once the last element fills a chunk, so no empty trailing IN list is
                // opened.
                if (cnt == 0) {
                    break;
                }
                inCount = 0;
                sql.append(") OR ").append(colName).append(" IN (");
            }
        }
        sql.append("))");
        
        return sql;
    }

    /**
     * Get a map from (package id) -> (insertion order id)
     *
     * @return map from (package id) -> (insertion order id)
     * @throws Exception
     */
    static public TLongLongHashMap getPackagToInsertionOrderMap() throws Exception
    {
    	// Reads every packag row from the PRODUCT_ADVERTISER session rather than from a report
    	// schema, and builds an in-memory map from packag_id to insertion_order_id.
    	HBConnection conn = null;
    	Statement stmt = null;
    	ResultSet rs = null;
    	TLongLongHashMap packagToInsertionOrderMap = new TLongLongHashMap();
        try {
            conn = DBSessionManager.getInstance().getHBConnection("PRODUCT_ADVERTISER");
            stmt = conn.getConnection().createStatement();
            rs = stmt.executeQuery("SELECT packag_id, insertion_order_id FROM packag");
            while (rs.next()) {
                // getLong returns 0 for SQL NULL, so a package without an insertion order maps to
                // 0; a repeated packag_id keeps the last value read.
                long packagId = rs.getLong(1);
                long insertionOrderId = rs.getLong(2);
                packagToInsertionOrderMap.put(packagId, insertionOrderId);
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    logger.warn("Cannot close resultset", e);
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException e) {
                    logger.warn("Cannot close statement", e);
                }
            }
            // The connection came from DBSessionManager, so the finally ends with that manager's
            // clear() instead of returnConnection.
            DBSessionManager.getInstance().clear();
        }
        return packagToInsertionOrderMap;
    }


    /**
     * Get the schema version of a given schema.  In case of failure, this call returns -1.
     *
     * @param schema
     */
    public static long getSchemaVersion(String schema)
    {
    	// -1 is the failure sentinel; it is returned when either borrowing the connection or
    	// reading the version throws.
    	long version = -1L;
        HBConnection conn = null;
    	try {
    		conn = HBConnectionManager.getInstance().getConnection(schema);
            version = conn.getSchemaVersion();
    	}
        catch (Exception e) {
            logger.error("Cannot check schema version - %e", e);
            // The finally block still runs after this return, handing back the connection, which
            // may be null.
            return version;
        }
        finally {
        	HBConnectionManager.getInstance().returnConnection(conn);
        }
    	
        return version;
    }
    
    /**
     * Quotes a string as a SQL literal, or returns NULL for null.
     */
    public static String toSQLString(String string)
    {
        // Null becomes the bare NULL keyword, not a quoted string, so the result can be spliced
        // directly into SQL.
        if(string == null) return "NULL";
        
        // Embedded quotes are doubled: it's becomes 'it''s'.
        return "'" + string.replace("'", "''" ) + "'";
    }

    public static String[] toSQLStrings(String[] strings)
    {
        // The result has the same length and order as the input, with null elements turned into
        // NULL.
        String[] sqlStrings = new String[strings.length];
        
        for(int i = 0; i < strings.length; i ++)
        {
            sqlStrings[i] = toSQLString(strings[i]);
        }
        
        return sqlStrings;
    }
    
    public static List<String> toSQLStrings(List<String> strings)
    {
        // Keeps the input order; each element is quoted the same way as in toSQLString.
        List<String> sqlStrings = new ArrayList<String>(strings.size());
        
        for(String string: strings)
        {
            sqlStrings.add(toSQLString(string));
        }
        
        return sqlStrings;
    }
}
