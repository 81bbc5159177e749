/*
 * Defines the "adv_cat" aggregate: impressions, clicks and media cost per advertiser, advertiser
 * category and day, with CTR calculated, built from "imp" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByAdvertiserCategory extends GenericAggregateType {

    /**
     * Serves as both the key list and the dimension list.
     */
    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.ADVERTISER_CATEGORY_ID.id, TableColumnEnum.DAY.id };

    public AggregateByAdvertiserCategory() {
        super("adv_cat", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.MEDIA_COST.id }, new int[] { TableColumnEnum.CTR.id },
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
