/*
 * Extends a base aggregate with viewable impressions, measured impressions, in-view time and
 * viewability rate, under the base log type plus "_view_sum".
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class ViewSummaryAggregateType extends ExtendedAggregateType {

    private static final String SUFFIX = "_view_sum";

    public ViewSummaryAggregateType(AggregateType baseType) {
        // A superset of the limited variant's measures, which leaves out IN_VIEW_TIME.
        super(baseType, getLogType(baseType.getLogType()),
                new int[] { TableColumnEnum.VIEWABLE_IMPRESSIONS.id, TableColumnEnum.MEASURED_IMPRESSIONS.id, TableColumnEnum.IN_VIEW_TIME.id },
                new int[] { TableColumnEnum.VIEWABILITY_RATE.id });
    }

    public static String getLogType(String baseLogType) {
        return baseLogType + SUFFIX;
    }
}
