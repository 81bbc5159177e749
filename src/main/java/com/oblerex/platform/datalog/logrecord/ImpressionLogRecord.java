/*
 * Supplies "imp", the impression log type that many aggregates are built from.
 */
package com.oblerex.platform.datalog.logrecord;

public class ImpressionLogRecord {

    public static String getImpressionLogType() {
        return "imp";
    }
}
