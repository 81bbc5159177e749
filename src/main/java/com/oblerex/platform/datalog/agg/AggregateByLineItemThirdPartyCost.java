/*
 * Defines the "li_tpc" aggregate: impressions and third-party cost per advertiser, line item,
 * vendor and day, built from "imp" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByLineItemThirdPartyCost extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.VENDOR_ID.id, TableColumnEnum.DAY.id };

    public AggregateByLineItemThirdPartyCost() {
        // It has no calculated measures or rollup keys.
        super("li_tpc", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.THIRD_PARTY_COST.id }, new int[0],
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
