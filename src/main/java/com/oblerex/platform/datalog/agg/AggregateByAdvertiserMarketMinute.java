/*
 * Defines the "advmk_min" aggregate: impressions and media cost per advertiser, market and minute
 * of each day, built from "imp" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByAdvertiserMarketMinute extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.MARKET_ID.id, TableColumnEnum.DAY.id, TableColumnEnum.HOUR.id, TableColumnEnum.MINUTE.id };

    public AggregateByAdvertiserMarketMinute() {
        // MINUTE is its only rollup key, and it has no calculated measures.
        super("advmk_min", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.MEDIA_COST.id }, new int[0],
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, new int[] { TableColumnEnum.MINUTE.id }, null, true);
    }
}
