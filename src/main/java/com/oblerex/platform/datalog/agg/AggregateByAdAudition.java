/*
 * Defines the "adaud" aggregate: bid and win counts per advertiser, ad and day, with a calculated
 * win rate, built from "bid" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByAdAudition extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.AD_ID.id, TableColumnEnum.DAY.id };

    public AggregateByAdAudition() {
        // It has no rollup keys or nested log types and is loaded to the database.
        super("adaud", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.BIDS.id, TableColumnEnum.WINS.id }, new int[] { TableColumnEnum.WIN_RATE.id },
                new String[] { "bid" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
