/*
 * Extends a base aggregate with Nielsen impressions and reach, and no calculated measures, under
 * the base log type plus "_nielsen".
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class NielsenAggregateType extends ExtendedAggregateType {

    private static final String SUFFIX = "_nielsen";

    public NielsenAggregateType(AggregateType baseType) {
        super(baseType, getLogType(baseType.getLogType()), new int[] { TableColumnEnum.NIELSEN_IMPRESSIONS.id, TableColumnEnum.NIELSEN_REACH.id }, new int[0]);
    }

    public static String getLogType(String baseLogType) {
        // For example, "li" becomes "li_nielsen".
        return baseLogType + SUFFIX;
    }
}
