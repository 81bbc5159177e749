/*
 * Supplies the fixed log type name for sampled impressions.
 */
package com.oblerex.platform.datalog.filter;

public class ImpressionSampleFilter {

    public static String getImpressionSampleLogType() {
        return "imp_sample";
    }
}
