/*
 * Defines the "pubac_hour" aggregate: impressions, clicks and revenue per publisher, ad code, day
 * and hour, built from "imp" logs and partitioned by publisher id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByPublisherAdCodeHour extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.PUBLISHER_ID.id, TableColumnEnum.AD_CODE_ID.id, TableColumnEnum.DAY.id, TableColumnEnum.HOUR.id };

    public AggregateByPublisherAdCodeHour() {
        // HOUR is its only rollup key, and unlike "pubac" it has no calculated measures.
        super("pubac_hour", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.REVENUE.id }, new int[0],
                new String[] { "imp" }, TableColumnEnum.PUBLISHER_ID.id, PartitionEntityType.Publisher, new int[] { TableColumnEnum.HOUR.id }, null, true);
    }
}
