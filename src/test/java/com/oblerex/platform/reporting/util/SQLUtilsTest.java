/*
 * Runs SQLUtils against test databases made by TestDatabases: SQLTEST, which
 * ReportService.DatabaseConfig names as the default configuration, and PRODUCT_ADVERTISER. The
 * tests share these databases and the Config singleton, so rows written by one test stay visible
 * to the others. Each borrowed HBConnection is returned in a finally block. The vendor settings
 * for the SQLSERVER and ORA names serve only to reach vendor-specific branches.
 * MySQL.Expressions.Max caps IN lists at two values so that splitting shows up with three.
 */
package com.oblerex.platform.reporting.util;

import static org.junit.Assert.*;

import com.oblerex.db.HBConnection;
import com.oblerex.db.TestDatabases;
import com.oblerex.exception.TurnException;
import com.oblerex.platform.reporting.metadata.TableRegistry;
import com.oblerex.platform.reporting.metadata.Timestamped;
import com.oblerex.util.properties.Config;

import gnu.trove.map.hash.TLongLongHashMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLUtilsTest {

    @BeforeClass
    public static void createDatabases() throws Exception {
        TestDatabases.create("SQLTEST", "MySQL");
        TestDatabases.create("PRODUCT_ADVERTISER", "MySQL");
        // Calls without a configuration name, such as executeUpdate(sql), go to this
        // configuration.
        Config.getInstance().setProperty("ReportService.DatabaseConfig", "SQLTEST");
        Config.getInstance().setProperty("SQLSERVER.DBConnection.Vendor", "SQLServer");
        Config.getInstance().setProperty("ORA.DBConnection.Vendor", "Oracle");
        // With a cap of two, makeInExpressionFilter splits three values into two IN lists joined
        // by OR.
        Config.getInstance().setProperty("MySQL.Expressions.Max", "2");
    }

    @Test
    public void rawSql() throws Exception {
        // One statement inserting two rows reports 2.
        assertEquals(2, SQLUtils.executeUpdate("INSERT INTO packag VALUES (1, 10), (2, 20)"));
        assertEquals(1, SQLUtils.executeUpdate("SQLTEST", "UPDATE packag SET insertion_order_id = 11 WHERE packag_id = 1"));
        // Both rows are updated, so row 1 goes from 11 to 12 and row 2 from 20 to 21.
        assertEquals(2, SQLUtils.executeUpdateWithTimeout("SQLTEST", "UPDATE packag SET insertion_order_id = insertion_order_id + 1", 30));
        HBConnection conn = SQLUtils.getConnection();
        try {
            assertEquals(1, SQLUtils.executeUpdate("DELETE FROM packag WHERE packag_id = 2", conn, true));
            // This overload takes the plain JDBC Connection held inside the pooled one.
            assertEquals(1, SQLUtils.executeUpdate("INSERT INTO packag VALUES (3, 30)", conn.getConnection()));
        } finally {
            SQLUtils.returnConnection(conn);
        }
        // Row 1 was inserted with 10, set to 11, then incremented to 12, and the value comes back
        // as a string.
        assertEquals("12", SQLUtils.executeSingletonSelect("SELECT insertion_order_id FROM packag WHERE packag_id = 1"));
        // Row 3 is the one inserted with 30 on the borrowed connection.
        assertEquals("3", SQLUtils.executePreparedStatementSingletonSelect("SELECT packag_id FROM packag WHERE insertion_order_id = ?", "30"));
        // Only the first row is returned, each column as a string, and row 1 sorts first.
        assertArrayEquals(new String[] { "1", "12" }, SQLUtils.executeSingleRowSelect("SELECT * FROM packag ORDER BY packag_id"));
        // No matching row gives null rather than an empty array.
        assertNull(SQLUtils.executeSingleRowSelect("SELECT * FROM packag WHERE packag_id = 99"));
    }

    @Test
    public void failedUpdateRollsBackAndRethrows() throws Exception {
        HBConnection conn = SQLUtils.getConnection();
        try {
            Connection jconn = conn.getConnection();
            // With autocommit off, the advertiser insert stays uncommitted, so a rollback can undo
            // it.
            jconn.setAutoCommit(false);
            jconn.createStatement().executeUpdate("INSERT INTO advertiser VALUES (500)");
            try {
                // The failing statement runs on the same connection. The call must roll back and
                // rethrow the SQLException, which is why the count below is 0.
                SQLUtils.executeUpdate("INSERT INTO no_such_table VALUES (1)", conn, 0);
                fail("a failing statement");
            } catch (SQLException expected) {
            }
            ResultSet rs = jconn.createStatement().executeQuery("SELECT COUNT(*) FROM advertiser");
            rs.next();
            assertEquals(0, rs.getInt(1));
        } finally {
            SQLUtils.returnConnection(conn);
        }
    }

    @Test
    public void sqlTypesByColumnName() throws Exception {
        HBConnection conn = SQLUtils.getConnection();
        try {
            ResultSet rs = conn.getConnection().createStatement().executeQuery("SELECT * FROM drop_table");
            // Types come back in the order of the names asked for, and the mixed-case names still
            // match the columns drop_date and table_name.
            assertArrayEquals(new int[] { Types.TIMESTAMP, Types.VARCHAR }, SQLUtils.getSqlTypes(rs, new String[] { "Drop_Date", "TABLE_NAME" }));
            try {
                // A name that is absent from the result set throws TurnException.
                SQLUtils.getSqlTypes(rs, new String[] { "no_such_column" });
                fail("a column not in the result");
            } catch (TurnException expected) {
            }
        } finally {
            SQLUtils.returnConnection(conn);
        }
    }

    @Test
    public void objectsAreStampedSavedLoadedAndDeleted() throws Exception {
        TableRegistry a = TestDatabases.registry("fact_a");
        TableRegistry b = TestDatabases.registry("fact_b");
        // Saving stamps each object, so a last-modified date is set afterwards.
        SQLUtils.saveObjects(new Timestamped[] { a, b });
        assertNotNull(a.getLastModifiedDate());
        assertEquals(a.getId(), SQLUtils.getTableRegistry("fact_a", "SQLTEST").getId());
        // The name is a LIKE pattern, in which _ also matches any single character.
        assertEquals(b.getId(), SQLUtils.getTableRegistryLikeName("%_b", "SQLTEST").getId());
        // No match gives null.
        assertNull(SQLUtils.loadObject(TableRegistry.class.getName(), "tableName", "fact_c", "SQLTEST"));
        try {
            // fact_% matches both fact_a and fact_b, and more than one match throws
            // ReportServiceException.
            SQLUtils.loadObjectLike(TableRegistry.class.getName(), "tableName", "fact_%", "SQLTEST");
            fail("several matches");
        } catch (ReportServiceException expected) {
        }
        SQLUtils.deleteObject(a);
        assertNull(SQLUtils.getTableRegistry("fact_a", "SQLTEST"));
    }

    @Test
    public void failedSaveRollsBack() throws Exception {
        try {
            // The lambda is a Timestamped with no mapping, so the save fails. fact_lost, saved
            // before it in the same call, must not be kept either.
            SQLUtils.saveObjects(new Timestamped[] { TestDatabases.registry("fact_lost"), date -> { } }, "SQLTEST");
            fail("an unmapped object");
        } catch (ReportServiceException expected) {
        }
        assertNull(SQLUtils.getTableRegistry("fact_lost", "SQLTEST"));
    }

    @Test
    public void mappedProductObjects() throws Exception {
        SQLUtils.executeUpdate("INSERT INTO publisher VALUES (7)");
        SQLUtils.executeUpdate("INSERT INTO advertiser VALUES (8)");
        SQLUtils.executeUpdate("INSERT INTO ad_group_has_creative VALUES (9)");
        HBConnection conn = SQLUtils.getConnection();
        try {
            assertEquals(Long.valueOf(7), SQLUtils.getPublisher(conn, 7).getId());
            assertEquals(Long.valueOf(8), SQLUtils.getAdvertiser(conn, 8).getId());
            assertEquals(Long.valueOf(9), SQLUtils.getAd(conn, 9).getId());
            // Id 8 is an advertiser, not a publisher, so the lookup gives null.
            assertNull(SQLUtils.getPublisher(conn, 8));
        } finally {
            SQLUtils.returnConnection(conn);
        }
    }

    @Test
    public void tablesAreScheduledToDrop() throws Exception {
        // 90061 seconds is 1 day, 1 hour, 1 minute and 1 second.
        SQLUtils.scheduleTableToDrop("old_fact", 90061, "SQLTEST");
        long delay = Long.parseLong(SQLUtils.executeSingletonSelect("SELECT TIMESTAMPDIFF(SECOND, NOW(), drop_date) FROM drop_table WHERE table_name = 'old_fact'"));
        // The window allows up to six seconds between scheduling and the select.
        assertTrue("drop in " + delay + " s", delay > 90055 && delay <= 90061);

        // Both schemas in this comma-separated list, space included, must receive a drop_table
        // row.
        Config.getInstance().setProperty("RreportStoreManager.DBswithDropTable", "SQLTEST, PRODUCT_ADVERTISER");
        SQLUtils.scheduleTableToDropFromAll("older_fact", 60);
        for (String schema : new String[] { "SQLTEST", "PRODUCT_ADVERTISER" }) {
            assertEquals("1", SQLUtils.executeSingletonSelect(schema, "SELECT COUNT(*) FROM drop_table WHERE table_name = 'older_fact'"));
        }
        try {
            // The SQLSERVER vendor has no drop_table, so scheduling there throws
            // ReportServiceException.
            SQLUtils.scheduleTableToDrop("old_fact", 60, "SQLSERVER");
            fail("a vendor without drop_table");
        } catch (ReportServiceException expected) {
        }
        // The Oracle vendor adds PURGE with a trailing space, while SQLTEST's MySQL gives a plain
        // DROP TABLE.
        assertEquals("DROP TABLE t PURGE ", SQLUtils.dropTableSQL("ORA", "t"));
        assertEquals("DROP TABLE t", SQLUtils.dropTableSQL("SQLTEST", "t"));
    }

    @Test
    public void inExpressionFiltersAndLiterals() {
        assertEquals("(id IN (1,2) OR id IN (3))", SQLUtils.makeInExpressionFilter("id", Arrays.asList(1, 2, 3), new StringBuffer()).toString());
        assertEquals("(id IN (1,2))", SQLUtils.makeInExpressionFilter("id", Arrays.asList(1, 2), new StringBuffer()).toString());
        // The string names a method that is called on each value, here turning a into A. Without
        // the boolean, the values are not quoted.
        assertEquals("(n IN (A,B) OR n IN (C))", SQLUtils.makeInExpressionFilter("n", Arrays.asList("a", "b", "c"), new StringBuffer(), "toUpperCase").toString());
        // true quotes each value and doubles its single quote, so o'k becomes 'o''k'. The filter
        // is appended to what the buffer already holds.
        assertEquals("x AND (n IN ('o''k'))", SQLUtils.makeInExpressionFilter("n", Arrays.asList(TestDatabases.registry("o'k")), new StringBuffer("x AND "), "getTableName", true).toString());

        // null becomes the bare keyword NULL, also inside the array form, while strings are quoted
        // with inner quotes doubled.
        assertEquals("NULL", SQLUtils.toSQLString(null));
        assertArrayEquals(new String[] { "'it''s'", "NULL" }, SQLUtils.toSQLStrings(new String[] { "it's", null }));
        assertEquals(Arrays.asList("'a'"), SQLUtils.toSQLStrings(Arrays.asList("a")));
    }

    @Test
    public void packagMapAndSchemaVersion() throws Exception {
        SQLUtils.executeUpdate("PRODUCT_ADVERTISER", "INSERT INTO packag VALUES (41, 410), (42, 420)");
        // Only the two rows inserted into PRODUCT_ADVERTISER are expected, so the map is read from
        // that database.
        TLongLongHashMap packagToInsertionOrder = SQLUtils.getPackagToInsertionOrderMap();
        assertEquals(2, packagToInsertionOrder.size());
        assertEquals(420, packagToInsertionOrder.get(42));
        assertEquals(1, SQLUtils.getSchemaVersion("SQLTEST"));
        // An unknown configuration name gives -1 rather than throwing.
        assertEquals(-1, SQLUtils.getSchemaVersion("NO_SUCH_CONFIG"));
    }
}
