/*
 * Supplies the fixed log type name for sampled bid requests.
 */
package com.oblerex.platform.datalog.filter;

public class BidRequestSampleFilter {

    public static String getBidSampleFilterLogType() {
        return "bid_sample";
    }
}
