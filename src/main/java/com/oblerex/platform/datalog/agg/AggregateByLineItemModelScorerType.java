/*
 * Defines the "li_mod" aggregate: impressions, clicks and conversions per advertiser, line item,
 * model scorer type and day, built from "imp" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByLineItemModelScorerType extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.MODEL_SCORER_TYPE_ID.id, TableColumnEnum.DAY.id };

    public AggregateByLineItemModelScorerType() {
        // It has no calculated measures, rollup keys or nested log types.
        super("li_mod", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.CONVERSIONS.id }, new int[0],
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
