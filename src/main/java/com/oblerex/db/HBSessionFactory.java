package com.oblerex.db;

import org.hibernate.SessionFactory;

/**
 * The Hibernate session factory of one config and database.
 */
public class HBSessionFactory {

    private final String configName;
    private final SessionFactory factory;

    public HBSessionFactory(String configName, int codeVersion, SessionFactory factory) {
        this.configName = configName;
        this.factory = factory;
    }

    public HBConnection getConnection() {
        return new HBConnection(configName, factory);
    }

    /**
     * A connection whose session is opened without the configured interceptor.
     */
    public HBConnection getRawConnection() {
        HBConnection conn = new HBConnection();
        conn.configName = configName;
        conn.factory = factory;
        conn.session = factory.openSession();
        return conn;
    }

    public void close() {
        factory.close();
    }
}
