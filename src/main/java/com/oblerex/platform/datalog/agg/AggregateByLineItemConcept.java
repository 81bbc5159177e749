/*
 * Defines the "li_con" aggregate: impressions, clicks and conversions per advertiser, line item,
 * concept and day, with CTR calculated, built from "imp" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByLineItemConcept extends GenericAggregateType {

    /**
     * Used as both the key list and the dimension list.
     */
    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.CONCEPT_ID.id, TableColumnEnum.DAY.id };

    public AggregateByLineItemConcept() {
        super("li_con", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.CONVERSIONS.id }, new int[] { TableColumnEnum.CTR.id },
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
