/*
 * Defines the "tag" aggregate: event counts per advertiser, tag and day, built from "ev" logs and
 * partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByTag extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.TAG_ID.id, TableColumnEnum.DAY.id };

    public AggregateByTag() {
        // It has no calculated measures or rollup keys.
        super("tag", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.EVENTS.id }, new int[0],
                new String[] { "ev" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
