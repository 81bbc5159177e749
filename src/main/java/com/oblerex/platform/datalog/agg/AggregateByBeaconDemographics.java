/*
 * Defines the "bcn_dem" aggregate: beacon fires and unique users per advertiser, beacon,
 * demographic and day, built from "bcn" logs and partitioned by advertiser id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByBeaconDemographics extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.BEACON_ID.id, TableColumnEnum.DEMOGRAPHIC_ID.id, TableColumnEnum.DAY.id };

    public AggregateByBeaconDemographics() {
        // UNIQUE_USERS is marked in TableColumnEnum as a cardinality sketch column.
        super("bcn_dem", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.BEACON_FIRES.id, TableColumnEnum.UNIQUE_USERS.id }, new int[0],
                new String[] { "bcn" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }
}
