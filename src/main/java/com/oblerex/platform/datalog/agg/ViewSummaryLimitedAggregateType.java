/*
 * Extends a base aggregate with viewable and measured impressions and a viewability rate, under
 * the base log type plus "_view_sum_lim"; its measure lists also feed li_site and ica_tld.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class ViewSummaryLimitedAggregateType extends ExtendedAggregateType {

    private static final String SUFFIX = "_view_sum_lim";

    public ViewSummaryLimitedAggregateType(AggregateType baseType) {
        super(baseType, getLogType(baseType.getLogType()), rawMeasures(), calcMeasures());
    }

    public static String getLogType(String baseLogType) {
        // For example, "ica_tld" becomes "ica_tld_view_sum_lim".
        return baseLogType + SUFFIX;
    }

    // also replicated in the combined aggregates
    static int[] rawMeasures() {
        return new int[] { TableColumnEnum.VIEWABLE_IMPRESSIONS.id, TableColumnEnum.MEASURED_IMPRESSIONS.id };
    }

    static int[] calcMeasures() {
        return new int[] { TableColumnEnum.VIEWABILITY_RATE.id };
    }
}
