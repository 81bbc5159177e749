/*
 * Builds a fresh database on a local MariaDB server, named after a config, and points that
 * config's Config properties at it. Each call drops any earlier database of that name, runs
 * schema.sql and then any extra scripts in order, and sets the config's URL, database, driver,
 * user and vendor.
 */
package com.oblerex.db;

import com.oblerex.platform.reporting.metadata.TableRegistry;
import com.oblerex.util.properties.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Makes a fresh MariaDB database from schema.sql (and other scripts) and a config that names it.
 */
public class TestDatabases {

    public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306";

    public static void create(String configName, String vendor, String... scripts) throws Exception {
        // For example, "HBTEST" gives the database oblerex_test_hbtest.
        String database = "oblerex_test_" + configName.toLowerCase();
        try (Connection conn = DriverManager.getConnection(SERVER + "/", "root", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + database);
            stmt.execute("CREATE DATABASE " + database);
            stmt.execute("USE " + database);
            run(stmt, "src/main/resources/schema.sql");
            for (String script : scripts) {
                run(stmt, script);
            }
        }
        Config config = Config.getInstance();
        // The URL holds only the server; the database name goes in its own property.
        config.setProperty(configName + ".DBConnection.Url", SERVER);
        config.setProperty(configName + ".DBConnection.Database", database);
        config.setProperty(configName + ".DBConnection.Driver", "org.mariadb.jdbc.Driver");
        config.setProperty(configName + ".DBConnection.User", "root");
        config.setProperty(configName + ".DBConnection.Vendor", vendor);
    }

    public static TableRegistry registry(String tableName) {
        TableRegistry registry = new TableRegistry();
        registry.setTableName(tableName);
        return registry;
    }

    private static void run(Statement stmt, String script) throws Exception {
        // Removes whole lines that start with "--", then treats every ";" as the end of a
        // statement and skips blank pieces.
        String sql = new String(Files.readAllBytes(Paths.get(script)), "UTF-8").replaceAll("(?m)^--.*$", "");
        for (String statement : sql.split(";")) {
            if (!statement.trim().isEmpty()) {
                stmt.execute(statement);
            }
        }
    }
}
