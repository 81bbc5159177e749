/*
 * Defines the "ev_cat" aggregate: events and unique users per advertiser, event category and day,
 * built from "ev" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByPartnerEvent extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.EVENT_CATEGORY_ID.id, TableColumnEnum.DAY.id };

    public AggregateByPartnerEvent() {
        // It has no calculated measures and is loaded to the database.
        super("ev_cat", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.EVENTS.id, TableColumnEnum.UNIQUE_USERS.id }, new int[0],
                new String[] { "ev" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
