/*
 * Extends a base aggregate with viewable impressions alone, and no calculated measures, under the
 * base log type plus "_view".
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class ViewabilityAggregateType extends ExtendedAggregateType {

    private static final String SUFFIX = "_view";

    public ViewabilityAggregateType(AggregateType baseType) {
        super(baseType, getLogType(baseType.getLogType()), new int[] { TableColumnEnum.VIEWABLE_IMPRESSIONS.id }, new int[0]);
    }

    public static String getLogType(String baseLogType) {
        // For example, "li" gives "li_view".
        return baseLogType + SUFFIX;
    }
}
