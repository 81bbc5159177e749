/*
 * Integration tests for HBConnectionManager and HBConnection against databases made by
 * TestDatabases. Every config is set up once in createDatabases, and each test takes connections
 * from the shared manager singleton and returns them, so Config properties a test sets stay for
 * later tests. SaveRecorder, set as HBTEST's interceptor, shows which saves went through an
 * interceptor, and BlockingProvider holds a factory build at a latch so that a race with
 * setConfigProperties can be staged.
 */
package com.oblerex.db;

import static org.junit.Assert.*;

import com.oblerex.exception.TurnException;
import com.oblerex.platform.reporting.metadata.TableRegistry;
import com.oblerex.util.properties.Config;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.hibernate.EmptyInterceptor;
import org.hibernate.connection.DriverManagerConnectionProvider;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;
import org.junit.BeforeClass;
import org.junit.Test;

public class HBConnectionTest {

    private static final HBConnectionManager mgr = HBConnectionManager.getInstance();

    /**
     * Records each entity passed to onSave in a static list shared by all tests; returning false
     * tells Hibernate that the entity's state was not changed.
     */
    public static class SaveRecorder extends EmptyInterceptor {
        static final List<Object> saved = new ArrayList<Object>();

        @Override
        public boolean onSave(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
            saved.add(entity);
            return false;
        }
    }

    /**
     * A connection provider whose configure signals building, then waits on go before the normal
     * setup, so that a test can hold one factory build part-way.
     */
    public static class BlockingProvider extends DriverManagerConnectionProvider {
        static final CountDownLatch building = new CountDownLatch(1);
        static final CountDownLatch go = new CountDownLatch(1);

        @Override
        public void configure(Properties props) {
            building.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            super.configure(props);
        }
    }

    /**
     * Recreates three databases; only HBTEST names SaveRecorder as its interceptor, and the debug
     * property is set for the open-connection tracking that a later test checks.
     */
    @BeforeClass
    public static void createDatabases() throws Exception {
        TestDatabases.create("HBTEST", "MySQL");
        TestDatabases.create("HBRACE", "MySQL");
        TestDatabases.create("HBORACLE", "Oracle", "stubs/oracle-catalog.sql");
        Config.getInstance().setProperty("HBTEST." + HBConnection.INTERCEPTOR_CLASS, SaveRecorder.class.getName());
        Config.getInstance().setProperty("HBConnectionManager.Debug.Connection", "true");
    }

    /**
     * Runs SQL through the underlying JDBC connection and returns column 1 of the first row as
     * text.
     */
    private static String selectOne(HBConnection conn, String sql) throws Exception {
        ResultSet rs = conn.getConnection().createStatement().executeQuery(sql);
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void connectionsArePerConfigAndDatabase() throws Exception {
        HBConnection conn = mgr.getConnection("HBTEST");
        HBConnection other = mgr.getConnection("HBTEST");
        assertEquals("oblerex_test_hbtest", selectOne(conn, "SELECT DATABASE()"));
        // Connections of one config share a session factory, and returning a connection closes its
        // session.
        assertSame(conn.getSessionFactory(), other.getSessionFactory());
        mgr.returnConnection(conn);
        mgr.returnConnection(other);
        assertFalse(conn.getSession().isOpen());

        // An unknown config gives null from the NoException variant and an exception from
        // getConnection.
        assertNull(mgr.getConnectionNoException("NO_SUCH_CONFIG"));
        try {
            mgr.getConnection("NO_SUCH_CONFIG");
            fail("a config that the settings don't hold");
        } catch (Exception expected) {
        }

        Properties props = new Properties();
        props.setProperty("hibernate.jdbc.batch_size", "7");
        // New properties make the next getConnection build a fresh factory; a batch size of 7
        // shows that they reached Hibernate's settings.
        mgr.setConfigProperties("HBTEST", props);
        HBConnection rebuilt = mgr.getConnection("HBTEST");
        assertNotSame(conn.getSessionFactory(), rebuilt.getSessionFactory());
        assertEquals(7, ((SessionFactoryImplementor) rebuilt.getSessionFactory()).getSettings().getJdbcBatchSize());
        mgr.returnConnection(rebuilt);
    }

    @Test
    public void propertiesSetWhileTheFactoryIsBuiltTakeEffect() throws Exception {
        // The builder thread stalls in BlockingProvider.configure while building HBRACE's factory;
        // the setter starts, and the build is released only once the setter is BLOCKED on a
        // monitor or has finished.
        Properties blocking = new Properties();
        blocking.setProperty("hibernate.connection.provider_class", BlockingProvider.class.getName());
        mgr.setConfigProperties("HBRACE", blocking);
        Thread builder = new Thread(() -> mgr.returnConnection(mgr.getConnectionNoException("HBRACE")));
        builder.start();
        BlockingProvider.building.await();
        Properties props = new Properties();
        props.setProperty("hibernate.jdbc.batch_size", "7");
        Thread setter = new Thread(() -> mgr.setConfigProperties("HBRACE", props));
        setter.start();
        // BLOCKED means waiting to enter a synchronized block; the isAlive check ends the loop if
        // the setter finishes without blocking.
        while (setter.isAlive() && setter.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        BlockingProvider.go.countDown();
        builder.join();
        setter.join();
        HBConnection conn = mgr.getConnection("HBRACE");
        // The next connection must see batch size 7, so the properties set during the build are
        // not lost when that build finishes.
        assertEquals(7, ((SessionFactoryImplementor) conn.getSessionFactory()).getSettings().getJdbcBatchSize());
        mgr.returnConnection(conn);
    }

    @Test
    public void unitOfWork() throws Exception {
        HBConnection conn = mgr.getConnection("HBTEST");
        TableRegistry kept = TestDatabases.registry("kept");
        // Two saves are committed and one is rolled back: the queries below find both "kept" rows
        // and no "rolled_back", and the interceptor saw the kept entity.
        conn.beginTransaction();
        conn.save(kept);
        conn.save(TestDatabases.registry("kept_too"));
        conn.commit();
        conn.beginTransaction(30);
        conn.save(TestDatabases.registry("rolled_back"));
        conn.rollback();
        assertTrue(SaveRecorder.saved.contains(kept));

        assertEquals(2, conn.executeQuery("from TableRegistry where tableName like ?", new String[] { "kept%" }).size());
        // The third argument limits the result to one row, though the table holds at least two.
        assertEquals(1, conn.executeQuery("from TableRegistry", null, 1).size());
        assertEquals(0, conn.executeQuery("from TableRegistry where tableName = ?", new String[] { "rolled_back" }).size());

        conn.beginTransaction();
        // The HQL update goes around the loaded entity, so refresh is needed before its name reads
        // "renamed".
        assertEquals(1, conn.executeUpdate("update TableRegistry set tableName = 'renamed' where tableName = 'kept'"));
        conn.refresh(kept);
        assertEquals("renamed", kept.getTableName());
        kept.setTableName("merged");
        conn.merge(kept);
        conn.commit();
        assertEquals("merged", selectOne(conn, "SELECT table_name FROM table_registry WHERE table_registry_id = " + kept.getId()));
        conn.beginTransaction();
        conn.delete(kept);
        conn.commit();
        // Deleting kept leaves only kept_too.
        assertEquals("1", selectOne(conn, "SELECT COUNT(*) FROM table_registry"));
        assertEquals(1, conn.getSchemaVersion());
        mgr.returnConnection(conn);

        // The raw connection's session is opened without the configured interceptor, so
        // SaveRecorder does not record this save.
        HBConnection raw = mgr.getRawConnection("HBTEST");
        TableRegistry unseen = TestDatabases.registry("raw");
        raw.save(unseen);
        assertFalse(SaveRecorder.saved.contains(unseen));
        mgr.returnConnection(raw);
    }

    @Test
    public void debugTrackingShowsConnectionsWhileOut() throws Exception {
        // With debug tracking on, a connection is listed as open, with the name of the thread that
        // took it, until it is returned.
        HBConnection conn = mgr.getConnection("HBTEST");
        assertTrue(mgr.getAllOpenConnections().contains(conn));
        assertEquals(Thread.currentThread().getName(), mgr.getThreadsForHBConnections(conn).iterator().next().threadName);
        mgr.returnConnection(conn);
        assertFalse(mgr.getAllOpenConnections().contains(conn));
    }

    @Test
    public void tablesAndViewsOnOracleCatalog() throws Exception {
        HBConnection conn = mgr.getConnection("HBORACLE");
        conn.getConnection().createStatement().execute("CREATE VIEW packag_view AS SELECT * FROM packag");
        assertTrue(conn.tableExists("packag"));
        assertFalse(conn.viewExists("packag"));
        assertTrue(conn.viewExists("packag_view"));
        assertFalse(conn.tableExists("packag_view"));
        assertFalse(conn.tableExists("no_such_table"));

        // Changing the vendor after connecting makes the next lookup throw TurnException, so the
        // vendor is read on each call; the setting stays in Config.
        Config.getInstance().setProperty("HBORACLE.DBConnection.Vendor", "Sybase");
        try {
            conn.tableExists("packag");
            fail("unknown vendor");
        } catch (TurnException expected) {
        } finally {
            mgr.returnConnection(conn);
        }
    }
}
