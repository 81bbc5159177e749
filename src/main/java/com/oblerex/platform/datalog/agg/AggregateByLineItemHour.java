/*
 * Defines the "li_hour" aggregate: impressions, clicks, conversions and media cost per advertiser,
 * line item, day and hour, with CTR and eCPM calculated, built from "imp" logs and partitioned by
 * advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByLineItemHour extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.DAY.id, TableColumnEnum.HOUR.id };

    public AggregateByLineItemHour() {
        // HOUR is its only rollup key, and "li" lists "li_hour" among its ETL sources.
        super("li_hour", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.CONVERSIONS.id, TableColumnEnum.MEDIA_COST.id }, new int[] { TableColumnEnum.CTR.id, TableColumnEnum.ECPM.id },
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, new int[] { TableColumnEnum.HOUR.id }, null, true);
    }
}
