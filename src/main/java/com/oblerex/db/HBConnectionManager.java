/*
 * Keeps one process-wide manager that builds and caches a Hibernate SessionFactory wrapper per
 * configName.database key and hands out HBConnection objects from it. getConnection and
 * getRawConnection both go through getFactory, which builds a factory lazily with makeFactory.
 * makeFactory reads the config's class properties, then applies any Properties bound earlier with
 * setConfigProperties. Rebinding properties closes the cached factory so that the next request
 * rebuilds it, and returnConnection closes a connection's session. When the
 * HBConnectionManager.Debug.Connection flag is on, opened and returned connections are also
 * tracked per thread, so repeated opens of one schema by one thread and connections held over an
 * hour get logged.
 */
package com.oblerex.db;

import com.oblerex.util.Logger;
import com.oblerex.util.properties.Config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.HibernateException;
import org.hibernate.SessionException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class HBConnectionManager {

    private static Logger logger = new Logger(HBConnectionManager.class);

    /**
     * Created eagerly at class initialization; the constructor is private, so this is the instance
     * getInstance returns.
     */
    public static HBConnectionManager _instance = new HBConnectionManager();

    // the period to check for and close idle sessions
    public static final long HIBERNATE_IDLE_PERIOD = 10;
    // the period  to check if open connections are valid
    public static final long HIBERNATE_VALIDATION_PERIOD = 60 * 1000L;
    /**
     * Class property naming the Hibernate mapping resources. makeFactory splits its value on
     * HIBERNATE_MAPPING_DELIMITER, so "a.hbm.xml,b.hbm.xml" yields two resources, and it falls
     * back to HIBERNATE_MAPPING_DEFAULT when the property is unset.
     */
    public static final String HIBERNATE_MAPPING_KEY = "DBConnection.Hibernate.Mapping";
    public static final String HIBERNATE_MAPPING_DELIMITER = ",";
    public static final String HIBERNATE_MAPPING_DEFAULT = "hibernate.metric.hbm.xml";

    /**
     * Config names callers can pass as configName; makeFactory compares against the literal "FDW"
     * to keep that config out of Oracle wallet mode.
     */
    public static final String METRICS2_DB_CONFIG_NAME = "TURN.METRICS2";
    public static final String COMSCORE_DB_CONFIG_NAME = "COMSCORE";
    public static final String MODELS_DB_CONFIG_NAME = "TURN.MODELS";
    public static final String FDW_CONFIG_NAME = "FDW";

    public static HBConnectionManager getInstance() {
        return _instance;
    }

    /**
     * Read once at class load. Java runs static initializers in textual order, and this field
     * comes before the static block, so the block sees the configured value; later changes to the
     * property have no effect here.
     */
    private static boolean oracleWalletEnabled = Config.getInstance().getBooleanProperty("Oracle.Wallet.Enabled", false);

    static {
        // Force the JDK's built-in Xerces parser factories
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");

        // Add support for Oracle Wallet
        //  locations read from properties
        if (oracleWalletEnabled) {
            // Both wallet locations fall back to the same fixed directory when unset. They are
            // applied at class load, before getFactory can build any factory.
            System.setProperty("oracle.net.tns_admin", Config.getInstance().getProperty("oracle.net.tns_admin", "/server/turn/oracle/wallet/production"));
            System.setProperty("oracle.net.wallet_location", Config.getInstance().getProperty("oracle.net.wallet_location", "/server/turn/oracle/wallet/production"));
        }
    }

    // only used for debugging
    private boolean isDebugConnection() {
        // Read from Config on every call rather than cached, so tracking can be toggled at
        // runtime. A connection opened with the flag off and returned with it on simply finds no
        // tracking entry.
        return Config.getInstance().getBooleanProperty("HBConnectionManager.Debug.Connection", false);
    }

    // configName.database -> HBSessionFactory
    private ConcurrentHashMap<String, HBSessionFactory> sessionFactories = new ConcurrentHashMap<String, HBSessionFactory>();
    // configName.database -> configParms
    private HashMap<String, Properties> configProperties = new HashMap<String, Properties>();

    // only used if isDebugConnection() 
    private HashMap<HBConnection, HashMap<String, ThreadInfo>> openConnections = new HashMap<HBConnection, HashMap<String, ThreadInfo>>();
    /**
     * Per-thread count of open connections for each configName, raised in debugConnection and
     * lowered in returnConnection, always under the openConnections monitor. Thread entries are
     * never removed here, so a count can sit at zero.
     */
    private HashMap<Thread, HashMap<String, Integer>> activeThreads = new HashMap<Thread, HashMap<String, Integer>>();

    private HBConnectionManager() {
    }

    /**
     * Joins the two parts with a dot, e.g. ("COMSCORE", "cs") gives "COMSCORE.cs". The same key
     * indexes sessionFactories and configProperties, so both maps must be keyed through this
     * method.
     */
    private String getFactoryKey(String configName, String database) {
        return configName + "." + database;
    }

    // Since this manager is a singleton, the configuration needs to 
    // be bound dynamically before a getConnection() is made
    public synchronized void setConfigProperties(String configName, String database, Properties props) {
        // Runs under this manager's monitor, the same one getFactory holds while calling
        // makeFactory, so a rebind cannot interleave with a build that reads configProperties for
        // the same key.
        String key = getFactoryKey(configName, database);
        configProperties.put(key, props);

        // If we have a sessionFactory, close and remove it so it gets build again
        HBSessionFactory factory = sessionFactories.get(key);
        // Removing before closing makes later getConnection calls miss the cache and rebuild with
        // the new properties. A failure while closing is swallowed because the factory is already
        // detached.
        if (factory != null) {
            sessionFactories.remove(key);
            try {
                factory.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * DBConnection.getDatabaseName supplies the config's default database, so this binds the same
     * key that the single-argument getConnection and getRawConnection look up.
     */
    public void setConfigProperties(String configName, Properties props) {
        setConfigProperties(configName, DBConnection.getDatabaseName(configName), props);
    }

    public HBConnection getConnection(String configName) throws Exception {
        return getConnection(configName, DBConnection.getDatabaseName(configName));
    }
    public HBConnection getRawConnection(String configName) throws Exception {
        return getRawConnection(configName, DBConnection.getDatabaseName(configName));
    }

    /**
     * Returns null both when getConnection throws and when it yields null, and the exception is
     * discarded, so callers cannot tell the cases apart.
     */
    public HBConnection getConnectionNoException(String configName) {
        HBConnection conn = null;
        try {
            conn = getConnection(configName, DBConnection.getDatabaseName(configName));
        } catch (Exception ex) {
        }
        return conn;
    }

    /**
     * Called from getConnection only while tracking is on, and all of it runs under the
     * openConnections monitor that returnConnection also takes. It raises the calling thread's
     * count for configName, records this thread as the holder of conn, then scans every tracked
     * connection for age. Example: a thread that opens the same config twice without returning it
     * reaches a count of 2 and logs the multiple-connections message.
     */
    private void debugConnection(HBSessionFactory factory, String configName, String database, HBConnection conn) {
        if (isDebugConnection()) {
            synchronized (openConnections) {
                HashMap<String, Integer> schemas = activeThreads.get(Thread.currentThread());
                if (schemas == null) {
                    schemas = new HashMap<String, Integer>();

                    schemas.put(configName, 1);
                    activeThreads.put(Thread.currentThread(), schemas);
                } else {
                    Integer cnt = schemas.get(configName);
                    if (cnt == null) {
                        schemas.put(configName, 1);
                    } else {
                        cnt++;
                        schemas.put(configName, cnt);
                        // A count that returnConnection lowered to 0 restarts at 1 here and logs
                        // nothing; only a second unreturned open reaches 2.
                        if (cnt > 1) {
                            logger.debug("Multiple database connections opened by same thread for schema=%s, thread=%s, connections=%s",
                                     configName, Thread.currentThread().getName(), cnt);
                            // Stack dumps use the separate DBConnection.log.stack flag, which
                            // getFactory also checks before building a factory.
                            if (Config.getInstance().getBooleanProperty("DBConnection.log.stack", false)) {
                                dumpThreadStack(configName);
                            }
                        }
                    }
                }
                HashMap<String, ThreadInfo> map = openConnections.get(conn);
                Thread currentThread = Thread.currentThread();
                ThreadInfo threadInfo = new ThreadInfo(currentThread);
                if (map == null) {
                    HashMap<String, ThreadInfo> threadConnection = new HashMap<String, ThreadInfo>();
                    threadConnection.put(currentThread.getName(), threadInfo);
                    openConnections.put(conn, threadConnection);
                } else {
                    map.put(currentThread.getName(), threadInfo);
                }
                // Keep only the current thread for this connection
                HashMap<String, ThreadInfo> threadConnection = new HashMap<String, ThreadInfo>();
                threadConnection.put(Thread.currentThread().getName(), new ThreadInfo(Thread.currentThread()));
                openConnections.put(conn, threadConnection);

                //Debug log for any open connection for more than an hour
                for (HBConnection openConn : openConnections.keySet()) {
                    HashMap<String, ThreadInfo> tis = openConnections.get(openConn);
                    for (ThreadInfo ti : tis.values()) {
                        long timestamp = ti.dbOpenTime;
                        long openTime = System.currentTimeMillis() - timestamp;
                        long connectionCutoffTimeMS = 60 * 60 * 1000L;
                        if (openTime > connectionCutoffTimeMS) {
                            logger.debug("Open connection for schemas=%s Thread=%s for %s seconds",
                                     openConn.getConfigName(), ti.threadName, (openTime / 1000));
                        }
                    }
                }

            }

        }
    }

    /**
     * Uses the same factory lookup as getConnection, but delegates to the factory's
     * getRawConnection and does no debug tracking, so these connections never appear in
     * openConnections.
     */
    public HBConnection getRawConnection(String configName, String database) {
        HBSessionFactory factory = getFactory(configName, database);
        if (factory != null) {
            return factory.getRawConnection();
        } else {
            return null;
        }
    }


    /**
     * Looks up or lazily builds the factory, then takes a connection from it; with tracking on,
     * the connection is logged by identity hash and registered for the current thread. Each
     * connection should go back through returnConnection so its session is closed and the debug
     * counts drop.
     */
    public HBConnection getConnection(String configName, String database) throws Exception {
        HBSessionFactory factory = getFactory(configName, database);
        if (factory != null) {
            HBConnection conn = factory.getConnection();
            if (isDebugConnection()) {
                logger.debug("Opened connection %s to %s", System.identityHashCode(conn), conn.getConfigName());
                debugConnection(factory, configName, database, conn);
            }
            return conn;
        } else {
            return null;
        }
    }

    /**
     * Accepting null lets callers return unconditionally from a finally block, as main does.
     */
    public void returnConnection(HBConnection conn) {
        if (conn == null) {
            return;
        }

        try {
            // Closing only an open session avoids the already-closed exception. If the close
            // throws, the debug bookkeeping below is skipped and the catch blocks handle it.
            if (conn.getSession().isOpen()) {
                conn.getSession().close();
            }

            if (isDebugConnection()) {
                logger.debug("Closed connection %s to %s", System.identityHashCode(conn), conn.getConfigName());
                synchronized (openConnections) {
                    HashMap<String, Integer> schemas = activeThreads.get(Thread.currentThread());
                    if (schemas != null) {
                        Integer cnt = schemas.get(conn.getConfigName());
                        if (cnt != null) {
                            // The count lowered belongs to the returning thread and configName,
                            // while openConnections.remove drops the holder record whichever
                            // thread returns.
                            schemas.put(conn.getConfigName(), cnt - 1);
                        }
                    }
                    openConnections.remove(conn);
                }
            }
        } catch (SessionException ex) {
            // The already-closed case is recognised by exact toString text and logged only at
            // debug level; any other SessionException is logged as an error with a stack trace.
            if (ex.toString().equals("org.hibernate.SessionException: Session was already closed")) {
                logger.debug("HBConnectionManager.returnConnection: SessionException: Hibernate session already closed.");
            } else {
                logger.error("HBConnectionManager.returnConnection: Caught SessionException: " + ex.toString());
                ex.printStackTrace();
            }
        } catch (HibernateException ex) {
            logger.error("HBConnectionManager.returnConnection: HibernateException: " + ex.toString());
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Double-checked lookup: the unlocked read serves the common cached case, and the second read
     * under the monitor lets only one thread build a factory per key while others wait. If
     * makeFactory throws, nothing is cached and the next call tries again.
     */
    private HBSessionFactory getFactory(String configName, String database) {

        String key = getFactoryKey(configName, database);
        HBSessionFactory factory = sessionFactories.get(key);
        if (factory == null) {
            synchronized (this) {
                factory = sessionFactories.get(key);
                if (factory == null) {
                    if (Config.getInstance().getBooleanProperty("DBConnection.log.stack", false)) {
                        dumpThreadStack(key);
                    }
                    factory = makeFactory(configName, database);
                    sessionFactories.put(key, factory);
                }
            }
        }
        return factory;
    }

    /**
     * Returns the live values view of the ConcurrentHashMap, so later builds and removals show
     * through.
     */
    public Collection<HBSessionFactory> getAllHBSessionFactories() {
        return sessionFactories.values();
    }

    /**
     * The key set of openConnections, a live view that only gains entries while debug tracking is
     * on.
     */
    public Set<HBConnection> getAllOpenConnections() {
        return openConnections.keySet();
    }

    /**
     * The lock covers only the lookup, not later iteration of the returned view. conn must
     * currently be tracked: for an untracked conn the lookup yields null and values() throws
     * NullPointerException.
     */
    public Collection<ThreadInfo> getThreadsForHBConnections(HBConnection conn) {
        synchronized (openConnections) {
            return openConnections.get(conn).values();
        }
    }

    /**
     * Per-config DBConnection.DBLinkName class property, or null when unset.
     */
    public String getDBLinkName(String configName) {
        return Config.getInstance().getClassProperty(configName, "DBConnection.DBLinkName", null);
    }

    /**
     * Builds a Hibernate Configuration from the config's class properties and wraps the built
     * factory with configName and the DBConnection.Version value (default -1). The method is not
     * synchronized itself; getFactory calls it under the manager's monitor, which also covers the
     * configProperties read near its end.
     */
    HBSessionFactory makeFactory(String configName, String database) {
        // Wallet mode needs three things: the global flag, an Oracle vendor for this config, and a
        // config other than FDW. In that mode the URL comes from a separate property, and neither
        // username nor password is set on the Configuration.
        boolean shouldUseOracleWallet = oracleWalletEnabled && "Oracle".equalsIgnoreCase(HBConnection.getVendor(configName)) && !"FDW".equalsIgnoreCase(configName);

        String key = getFactoryKey(configName, database);
        String driver = Config.getInstance().getClassProperty(configName, "DBConnection.Driver", null);
        String url;
        if (shouldUseOracleWallet){
            url = Config.getInstance().getClassProperty(configName, "Oracle.Wallet.DBConnection.Url", "");
        } else {
            url = Config.getInstance().getClassProperty(configName, "DBConnection.Url", "");
        }
        String user = Config.getInstance().getClassProperty(configName, "DBConnection.User", "");
        String password = Config.getInstance().getClassProperty(configName, "DBConnection.Password", "");
        String mapping = Config.getInstance().getClassProperty(configName, HIBERNATE_MAPPING_KEY, HIBERNATE_MAPPING_DEFAULT);
        // Pool, batch and timeout values stay strings and go straight into Hibernate properties
        // without being checked here.
        String minConns = Config.getInstance().getClassProperty(configName, "DBConnection.MinConnections", "2");        
        String maxConns = Config.getInstance().getClassProperty(configName, "DBConnection.MaxConnections", "10");
        String jdbcBatchSize = Config.getInstance().getClassProperty(configName, "DBConnection.JDBCBatchSize", "64");        
        String idleTimeout = Config.getInstance().getClassProperty(configName, "DBConnection.IdleTimeout", "120");
        String maxStatements = Config.getInstance().getClassProperty(configName, "DBConnection.MaxStatements", "0");
        int codeVersion = Config.getInstance().getIntClassProperty(configName, "DBConnection.Version", -1);
        boolean showSQL = Config.getInstance().getBooleanClassProperty(configName, "DBConnection.ShowSQL", false);

        boolean cacheEnable = Config.getInstance().getBooleanClassProperty(configName, "DBConnection.Cache.SecondLevel.Enable", true);
        boolean useStructuredEntries = Config.getInstance().getBooleanClassProperty(configName, "DBConnection.Cache.UseStructuredEntries.Enable", true);

        // Checkout timeout resolves in two steps: the global hibernate.c3p0.checkoutTimeout
        // (default "0"), then the same name as a class property of this config overriding it.
        String checkConnTimeout = Config.getInstance().getProperty("hibernate.c3p0.checkoutTimeout", "0");
        String finalCheckConnTimeout = Config.getInstance().getClassProperty(configName, "hibernate.c3p0.checkoutTimeout", checkConnTimeout);        

        // The database type is inferred from substrings of the lowercased URL, tested in the order
        // Oracle, SQL Server, Vertica, with MySQL as the fallback dialect. A URL containing both
        // "oracle" and "vertica" is treated as Oracle.
        boolean isOracle = url.toLowerCase().indexOf("oracle") != -1;
        boolean isSQLServer = url.toLowerCase().indexOf("sqlserver") != -1;
        boolean isVertica = url.toLowerCase().indexOf("vertica") != -1;

        // For non-Oracle databases the database name is always
        // appended to the driver URL
        if (!isOracle) {
            if (isSQLServer) {
                if (!url.endsWith(";")) {
                    url += ";";
                }
                url += "databaseName=" + database + ";";
            } else {
                if (url.endsWith("/")) {
                    url += database;
                } else {
                    url += "/" + database;
                }
            }
        }

        Configuration cfg = new Configuration();
        if (isOracle) {   
            cfg.setProperty("hibernate.dialect", "com.oblerex.db.TurnHBOracleDialect");
        } else if (isSQLServer) {
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
        } else if (isVertica) {
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
        } else {
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLDialect");
        }

        cfg.setProperty("hibernate.connection.driver_class", driver);
        cfg.setProperty("hibernate.connection.url", url); 
        if(!shouldUseOracleWallet){
            cfg.setProperty("hibernate.connection.username", user); 
        }
       
        cfg.setProperty("hibernate.jdbc.batch_size", jdbcBatchSize);
        // Both cache flags are set to false here and overwritten below from cacheEnable and
        // useStructuredEntries, so the later values are the ones in effect.
        cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
        cfg.setProperty("hibernate.cache.use_structured_entries", "false");
        cfg.setProperty("hibernate.jdbc.use_scrollable_resultset", "true");
        if (showSQL) {
            cfg.setProperty("hibernate.show_sql", "true");
        } else {
            cfg.setProperty("hibernate.show_sql", "false");
        }

        // An empty password property leaves hibernate.connection.password unset rather than
        // setting it to an empty string.
        if (!password.equals("")  && !shouldUseOracleWallet) {
            cfg.setProperty("hibernate.connection.password", password); 
        }

        if (cacheEnable) {
            cfg.setProperty("hibernate.cache.use_second_level_cache", "true");
        } else {
            cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
        }

        if (useStructuredEntries) {
            cfg.setProperty("hibernate.cache.use_structured_entries", "true");
        } else {
            logger.info("Disabling structured entries for %s", configName);
            cfg.setProperty("hibernate.cache.use_structured_entries", "false");
        }

        cfg.setProperty("hibernate.cglib.use_reflection_optimizer", "true");
        // C3P0 Connection Pool Setup
        cfg.setProperty("hibernate.c3p0.idle_test_period", Long.toString(HIBERNATE_IDLE_PERIOD));
        // idle_test_period uses the fixed HIBERNATE_IDLE_PERIOD. The idle timeout, pool bounds and
        // statement cache use the per-config values read above, with defaults 120, 2, 10 and 0.
        cfg.setProperty("hibernate.c3p0.timeout", idleTimeout);
        cfg.setProperty("hibernate.c3p0.min_size", minConns);
        cfg.setProperty("hibernate.c3p0.max_size", maxConns);
        cfg.setProperty("hibernate.c3p0.max_statements", maxStatements);

        // turn on statistics
        cfg.setProperty("hibernate.generate_statistics", "true");

        // Read only as a global property, not per config; with the "-1" default the c3p0 timeout
        // properties are left unset.
        String unreturnedConnectionTimeout = Config.getInstance().getProperty("DBConnection.UnreturnedConnectionTimeout", "-1");

        // turn off unreturnedConnectionTimeout feature for REPORT_META or when not configured
        if (!("REPORT_META".equalsIgnoreCase(configName)) && !("-1".equals(unreturnedConnectionTimeout))) {
            // Enabling the timeout also turns on stack-trace capture for unreturned connections,
            // so a connection that is never returned can be traced to where it was checked out.
            cfg.setProperty("hibernate.c3p0.unreturnedConnectionTimeout", unreturnedConnectionTimeout);
            cfg.setProperty("hibernate.c3p0.debugUnreturnedConnectionStackTraces", "true");

            logger.info("UnreturnedConnectionTimeout enabled for config:" + configName);
        }

        // test connections on checkout
        cfg.setProperty("hibernate.c3p0.testConnectionOnCheckout", "true");
        // SQL Server gets "select 1"; every other type, including MySQL and Vertica, gets "select
        // 1 from dual".
        cfg.setProperty("hibernate.c3p0.preferredTestQuery", isSQLServer ? "select 1" : "select 1 from dual");

        // override default checkout timeout, time in ms to wait for fetching connections from c3p0 pool
        // default = 0; 0 implies indefinetly.
        cfg.setProperty("hibernate.c3p0.checkoutTimeout", finalCheckConnTimeout);

        // Blank entries, such as the middle one in "a.hbm.xml,,b.hbm.xml", are skipped before
        // addResource.
        String[] mappingFiles = mapping.split(HIBERNATE_MAPPING_DELIMITER);
        if (mappingFiles != null) {
            for (String m : mappingFiles) {
                if (!m.trim().equals("")) {
                    cfg.addResource(m);
                }
            }
        }
       
        // Set any custom properties for this sessionfactory
        Properties props = configProperties.get(key);
        // Bound properties are applied last, so they override anything set above, including
        // dialect, URL and pool sizes. Keys and values are cast to String, so a non-string entry
        // throws ClassCastException.
        if (props != null) {
            for (Map.Entry<?, ?> entry : props.entrySet()) {
                String propName = (String) entry.getKey();
                String propValue = (String) entry.getValue();
                cfg.setProperty(propName, propValue);
            }
        }

        // At debug level every property is logged with the password value masked; otherwise only
        // driver, URL and username are logged.
        if (logger.isDebugEnabled())
        {
            StringBuilder cfgProperties = new StringBuilder();
            for (Map.Entry<Object, Object> pair : cfg.getProperties().entrySet()) {
                // never log the password
                Object value = "hibernate.connection.password".equals(pair.getKey()) ? "****" : pair.getValue();
                cfgProperties.append("\n" + pair.getKey() + "=" + value);
            }
            logger.debug("Building session factory: config=" + configName + ", database=" + database + cfgProperties);
        } else {
            logger.info("Building session factory: config=" + configName +
                    ", database=" + database +
                    ", driver=" + cfg.getProperty("hibernate.connection.driver_class") +
                    ", url=" + cfg.getProperty("hibernate.connection.url") +
                    ", username=" + cfg.getProperty("hibernate.connection.username"));
        }

        // Any failure here propagates out through getFactory, which then leaves the key uncached.
        SessionFactory hf = cfg.buildSessionFactory();
        return new HBSessionFactory(configName, codeVersion, hf);
    }

    /**
     * Logs the current thread's stack at info level, one line per frame tagged with key. index is
     * incremented before the check, so at most 101 frames are logged.
     */
    private void dumpThreadStack(String key) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack != null) {
            int maxLog = 100;
            int index = 0;
            for (StackTraceElement element : stack) {
                logger.info("Connecting to DB: %s from StackIndex: %s - Class: %s - Method: %s - Line: %s", key, index++, element.getClassName(), element.getMethodName(), element.getLineNumber());
                if (index > maxLog)
                    break;
            }
        }
    }

    /**
     * Manual connectivity loop. Every five seconds it opens a connection for the config named
     * "BAD", runs "select 1 from dual" over the session's JDBC connection and prints CONNECTED on
     * success. The connection is returned in finally, and errors inside the loop are printed while
     * the loop keeps running until the process stops.
     */
    public static void main(String[] args) {
        long t0 = System.currentTimeMillis();
        try {
            while (true) {
                HBConnection conn = null;
                try {
                    conn = HBConnectionManager.getInstance().getConnection("BAD");

                    java.sql.Statement statement = conn.getSession().connection().createStatement();
                    statement.executeQuery("select 1 from dual");
                    System.out.println("CONNECTED");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    HBConnectionManager.getInstance().returnConnection(conn);
                }
                try {
                    Thread.sleep(5000);
                } catch (Exception ignoredEx) {
                }
            }
        } catch (Exception ex) {
            System.out.println("time = " + (System.currentTimeMillis() - t0));
            ex.printStackTrace();
        }
    }

}
