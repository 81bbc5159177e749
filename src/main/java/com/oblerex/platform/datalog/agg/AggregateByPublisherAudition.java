/*
 * Defines the "pubaud" aggregate: bids and wins per publisher, ad code and day, with win rate
 * calculated, built from "bid" logs and partitioned by publisher id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByPublisherAudition extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.PUBLISHER_ID.id, TableColumnEnum.AD_CODE_ID.id, TableColumnEnum.DAY.id };

    public AggregateByPublisherAudition() {
        // Mirrors "adaud" on the publisher side.
        super("pubaud", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.BIDS.id, TableColumnEnum.WINS.id }, new int[] { TableColumnEnum.WIN_RATE.id },
                new String[] { "bid" }, TableColumnEnum.PUBLISHER_ID.id, PartitionEntityType.Publisher, null, null, true);
    }
}
