/*
 * Wraps a single Hibernate session, opened from a named configuration with that configuration's
 * interceptor, and tracks at most one current transaction on it. Static getters read connection
 * settings for a configuration name from Config. The instance getVendor decides whether
 * tableExists and viewExists run an Oracle dictionary count or a SQL Server INFORMATION_SCHEMA
 * check; either way the query runs over the session's JDBC connection. The query helpers bind
 * string arguments by position and can cap the number of rows.
 */
package com.oblerex.db;

import com.oblerex.exception.TurnException;
import com.oblerex.util.properties.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class HBConnection {

	public static final String INTERCEPTOR_CLASS = "HBConnection.Interceptor.Class";

	String configName = null;
	SessionFactory factory = null;
	Session session = null;
	/**
	 * Holds the current transaction, or null. beginTransaction sets it; commit and rollback clear
	 * it.
	 */
	Transaction tx = null;

	/**
	 * Leaves factory and session null, so the methods that touch the session need the two-argument
	 * constructor.
	 */
	public HBConnection() {

	}

	public HBConnection(String configName, SessionFactory factory) {
		this.configName = configName;
		this.factory = factory;
		Interceptor interceptor = HBInterceptorFactory.getInterceptor(configName);
		// The session is opened once here and kept for the object's lifetime; nothing in this
		// class closes it.
		session = factory.openSession(interceptor);
	}

	public SessionFactory getSessionFactory() {
		return factory;
	}

	public String getConfigName() {
		return configName;
	}

	public static String getVendor(String config) {
		return Config.getInstance().getClassProperty(config, "DBConnection.Vendor", null);
	}

	public static String getDatabase(String config) {
		return Config.getInstance().getClassProperty(config, "DBConnection.Database", null);
	}

	public static String getUser(String config) {
		return Config.getInstance().getClassProperty(config, "DBConnection.User", null);
	}

	public static String getPassword(String config) {
		return Config.getInstance().getClassProperty(config, "DBConnection.Password", null);
	}

	public static String getHost(String config) {
		return Config.getInstance().getClassProperty(config, "DBConnection.Host", null);
	}

	/**
	 * Falls back to 0 when the port property is absent.
	 */
	public static int getPort(String config) {
		return Config.getInstance().getIntClassProperty(config, "DBConnection.Port", 0);
	}

	public String getVendor() {
		return getVendor(configName);
	}

	/**
	 * Get the JDBC connection underlying the Hibernate session.
	 */
	public Connection getConnection() {
		return session.connection();
	}

	public void beginTransaction() {
		try {
			// An open transaction is committed before a new one starts, so two calls in a row end
			// the first unit of work instead of nesting. A failure is logged, then rethrown
			// wrapped.
			if (tx != null) {
				tx.commit();
			}
			tx = session.beginTransaction();
		} catch (HibernateException e) {
			HBConnectionError.logTrxError(e, configName);

			throw new HibernateException(e);
		}
	}

	public void beginTransaction(int timeOutinSeconds) {
		try {
			if (tx != null) {
				tx.commit();
			}
			// Fetches the session's transaction object so the timeout can be set before begin()
			// starts it.
			tx = session.getTransaction();
			tx.setTimeout(timeOutinSeconds);
			tx.begin();
		} catch (HibernateException e) {
			HBConnectionError.logTrxError(e, configName);

			throw new HibernateException(e);
		}
	}

	public void rollback() {
		// Rollback errors are swallowed and tx is cleared anyway, so a new transaction can still
		// be started afterwards.
		try {
			if (tx != null) {
				tx.rollback();
			}
		} catch (Exception ex) {
		}
		tx = null;
	}

	public void commit() {
		// Does nothing when no transaction is open. If commit throws, the exception skips the
		// reset below and tx keeps the failed transaction.
		if (tx != null) {
			tx.commit();
		}
		tx = null;
	}

	public void save(Object obj) {
		session.saveOrUpdate(obj);
	}

	public void merge(Object obj) {
		session.merge(obj);
	}

	public void delete(Object obj) {
		session.delete(obj);
	}

	public void refresh(Object obj) {
		session.refresh(obj);
	}

	public int executeUpdate(String query) {
		Query q = session.createQuery(query);
		return q.executeUpdate();
	}
	
	public List executeQuery(String query) {
		return executeQuery(query, new String[0]);
	}
	public List executeQuery(String query, String[] args) {
		return executeQuery(query, args, -1);
	}
	public List executeQuery(String query, String[] args, int maxRows) {
		Query q = session.createQuery(query);
		// A negative maxRows means no limit. The single-argument overloads pass -1; zero is passed
		// through as given.
		if (maxRows >= 0){
			q.setMaxResults(maxRows);
		}
		
		// Parameters are bound positionally from index 0, always as strings. For example, args
		// {"a","b"} binds "a" to the first placeholder and "b" to the second. Null or empty args
		// bind nothing.
		if(args != null && args.length >0){
			for(int i=0;i < args.length;i++){
				q.setString(i, args[i]);
			}
		}
		return q.list();
	}

	public Session getSession() {
		return session;
	}

	public long getSchemaVersion() throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = getSession().connection().prepareStatement("SELECT max(schema_version) schema_version FROM schema_info");

			rs = pstmt.executeQuery();

			// An aggregate query returns one row, so on an empty schema_info the null max is read
			// by getLong as 0. The -1 below is returned only if no row arrives.
			if (rs.next()) {
				return rs.getLong("schema_version");
			}

			return -1;

		} finally {
			// The result set is closed before its statement, and close errors are ignored. The
			// connection stays open because it belongs to the session.
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}

			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignore) {
			}
		}

	}

	public boolean tableExists(String object) throws Exception {
		String vendor = getVendor();
		// Exact, case-sensitive comparison; a null vendor makes equals throw NullPointerException.
		// Oracle's dictionary stores unquoted names in upper case, hence toUpperCase; SQL Server
		// gets the name as given.
		if (vendor.equals("Oracle")) {
			return objectExistsOracle(object.toUpperCase(), "user_tables", "table_name");
		} else if (vendor.equals("SQLServer")) {
			return objectExistsSQLServer(object, "BASE TABLE");
		} else {
			throw new TurnException("Unknown vendor for " + configName + ":" + vendor);
		}
	}

	public boolean viewExists(String object) throws Exception {
		String vendor = getVendor();
		if (vendor.equals("Oracle")) {
			return objectExistsOracle(object.toUpperCase(), "user_views", "view_name");
		} else if (vendor.equals("SQLServer")) {
			return objectExistsSQLServer(object, "VIEW");
		} else {
			throw new TurnException("Unknown vendor for " + configName + ":" + vendor);
		}
	}

	private boolean objectExistsOracle(String object, String objectType, String nameCol) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// Only the dictionary view and column names are concatenated, and they come from the
			// two fixed callers above; the object name is a bound parameter.
			pstmt = getSession().connection().prepareStatement("SELECT Count(*) FROM " + objectType + " WHERE " + nameCol + " = ?");
			pstmt.setString(1, object);

			rs = pstmt.executeQuery();

			if (rs.next() && rs.getInt(1) > 0) {
				return true;
			}

			return false;

		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}

			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignore) {
			}
		}
	}

	private boolean objectExistsSQLServer(String object, String objectType) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// The IF EXISTS form always yields exactly one row holding 1 or 0. TABLE_CATALOG
			// limits the match to the database configured for this connection.
			pstmt = getSession()
					.connection()
					.prepareStatement(
							"IF EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.TABLES"
									+ "     WHERE TABLE_TYPE=? AND TABLE_NAME=? AND TABLE_CATALOG=?)"
									+ "        SELECT 1 ELSE SELECT 0");
			pstmt.setString(1, objectType);
			pstmt.setString(2, object);
			pstmt.setString(3, DBConnection.getDatabaseName(configName));

			rs = pstmt.executeQuery();

			if (rs.next() && rs.getInt(1) > 0) {
				return true;
			}

			return false;

		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}

			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ignore) {
			}
		}
	}

	public static void main(String args[]) {
		try {
			// Checks one name that should exist and one that may not against each of two
			// configurations, returning each connection to the manager before the next.
			HBConnection conn = HBConnectionManager.getInstance().getConnection("REPORT1");

			System.out.println(conn.tableExists("foo"));
			System.out.println(conn.viewExists("foo"));

			System.out.println(conn.tableExists("table_registry"));
			System.out.println(conn.viewExists("table_registry"));

			HBConnectionManager.getInstance().returnConnection(conn);

			conn = HBConnectionManager.getInstance().getConnection("OLAP");

			System.out.println(conn.tableExists("fact_imp_061001"));
			System.out.println(conn.viewExists("fact_imp_061001"));
			System.out.println(conn.tableExists("fact_imp_061001_fv"));
			System.out.println(conn.viewExists("fact_imp_061001_fv"));

			HBConnectionManager.getInstance().returnConnection(conn);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
