/*
 * Resolves a config's database name by delegating to HBConnection.getDatabase.
 */
package com.oblerex.db;

public class DBConnection {

    public static String getDatabaseName(String configName) {
        return HBConnection.getDatabase(configName);
    }
}
