/*
 * Defines the "tut" aggregate: unique users per advertiser, tag and day, built from "ev" logs and
 * partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByTuT extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.TAG_ID.id, TableColumnEnum.DAY.id };

    public AggregateByTuT() {
        // It uses the same keys as "tag" but counts unique users instead of events.
        super("tut", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.UNIQUE_USERS.id }, new int[0],
                new String[] { "ev" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
