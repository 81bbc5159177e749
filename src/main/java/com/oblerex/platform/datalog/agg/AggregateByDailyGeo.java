/*
 * Defines the "geo" aggregate: impressions and clicks per advertiser, geo and day, built from
 * "imp" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByDailyGeo extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.GEO_ID.id, TableColumnEnum.DAY.id };

    public AggregateByDailyGeo() {
        // It has no calculated measures, rollup keys or nested log types.
        super("geo", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id }, new int[0],
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
