/*
 * Defines the "li" aggregate: impressions, clicks, conversions, media cost, unique users and max
 * frequency per advertiser, line item and day, with CTR and eCPM calculated, partitioned by
 * advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByLineItem extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.DAY.id };

    public AggregateByLineItem() {
        // It accepts "imp", "ad" and "li_hour" as ETL aggregation sources, and MAX_FREQUENCY is
        // marked as an apply-max column.
        super("li", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.CONVERSIONS.id, TableColumnEnum.MEDIA_COST.id, TableColumnEnum.UNIQUE_USERS.id, TableColumnEnum.MAX_FREQUENCY.id }, new int[] { TableColumnEnum.CTR.id, TableColumnEnum.ECPM.id },
                new String[] { "imp", "ad", "li_hour" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
