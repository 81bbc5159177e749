/*
 * Defines the "li_bc" aggregate: beacon fires and conversions per advertiser, line item, beacon
 * and day, built from "bcn" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByLineItemBeacon extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.BEACON_ID.id, TableColumnEnum.DAY.id };

    public AggregateByLineItemBeacon() {
        // It has no rollup keys or calculated measures.
        super("li_bc", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.BEACON_FIRES.id, TableColumnEnum.CONVERSIONS.id }, new int[0],
                new String[] { "bcn" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
