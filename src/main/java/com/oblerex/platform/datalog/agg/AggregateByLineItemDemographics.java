/*
 * Defines the "li_dem" aggregate: impressions and unique users per advertiser, line item,
 * demographic and day, built from "imp" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByLineItemDemographics extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.DEMOGRAPHIC_ID.id, TableColumnEnum.DAY.id };

    public AggregateByLineItemDemographics() {
        // It has no calculated measures, and UNIQUE_USERS is a cardinality sketch column.
        super("li_dem", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.UNIQUE_USERS.id }, new int[0],
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
