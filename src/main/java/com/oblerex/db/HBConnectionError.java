/*
 * Logs a failed Hibernate transaction, with its exception and config name, through one static
 * logger.
 */
package com.oblerex.db;

import com.oblerex.util.Logger;

import org.hibernate.HibernateException;

public class HBConnectionError {

    private static Logger logger = new Logger(HBConnectionError.class);

    public static void logTrxError(HibernateException e, String configName) {
        logger.error(e, "Transaction failed on config %s", configName);
    }
}
