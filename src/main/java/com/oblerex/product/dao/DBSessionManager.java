/*
 * Caches one HBConnection per config name for each thread, borrowing it from HBConnectionManager
 * on first request and reusing it after that. A thread must call clear() when done, which returns
 * each of its cached connections and empties its map; until then the thread keeps holding them.
 */
package com.oblerex.product.dao;

import com.oblerex.db.HBConnection;
import com.oblerex.db.HBConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps this thread's connections, one a config, until clear() returns them.
 */
public class DBSessionManager {

    private static final DBSessionManager instance = new DBSessionManager();

    private final ThreadLocal<Map<String, HBConnection>> connections = ThreadLocal.withInitial(HashMap::new);

    public static DBSessionManager getInstance() {
        return instance;
    }

    public HBConnection getHBConnection(String configName) throws Exception {
        HBConnection conn = connections.get().get(configName);
        if (conn == null) {
            conn = HBConnectionManager.getInstance().getConnection(configName);
            // The connection is stored only after a successful borrow, so if getConnection throws,
            // nothing is cached and the next call tries again.
            connections.get().put(configName, conn);
        }
        return conn;
    }

    public void clear() {
        for (HBConnection conn : connections.get().values()) {
            HBConnectionManager.getInstance().returnConnection(conn);
        }
        // Emptying the map after returning the connections makes a later getHBConnection borrow
        // afresh instead of reusing a connection that was already returned.
        connections.get().clear();
    }
}
