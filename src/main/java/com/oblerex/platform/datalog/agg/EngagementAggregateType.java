/*
 * Extends a base aggregate with engagement count, engagement time and engagement rate, under the
 * base log type plus "_eng".
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class EngagementAggregateType extends ExtendedAggregateType {

    private static final String SUFFIX = "_eng";

    public EngagementAggregateType(AggregateType baseType) {
        super(baseType, getLogType(baseType.getLogType()), rawMeasures(), calcMeasures());
    }

    public static String getLogType(String baseLogType) {
        // For example, "ica_tld" gives "ica_tld_eng".
        return baseLogType + SUFFIX;
    }

    // also replicated in the combined aggregates
    static int[] rawMeasures() {
        // Returns a fresh array on each call, so callers that merge it never share one instance.
        return new int[] { TableColumnEnum.ENGAGEMENTS.id, TableColumnEnum.ENGAGEMENT_TIME.id };
    }

    static int[] calcMeasures() {
        return new int[] { TableColumnEnum.ENGAGEMENT_RATE.id };
    }
}
