/*
 * Hands out the current time as a new Date on each call.
 */
package com.oblerex.platform.reporting.store;

import java.util.Date;

public class ReportStoreManager {

    public static Date getNow() {
        return new Date();
    }
}
