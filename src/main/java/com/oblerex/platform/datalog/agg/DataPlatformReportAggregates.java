package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;
import com.oblerex.util.core.ArrayUtil;

public class DataPlatformReportAggregates {

    private static boolean initialized = false;

    // Called on every AggregateType.getAggregateType: registers once, and must not look aggregates up itself
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        int[] dimensions = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.TLD_SITE_SECTION_ID.id, TableColumnEnum.DAY.id };
        int[] rawMeasures = { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.MEDIA_COST.id };
        int[] calcMeasures = { TableColumnEnum.CTR.id };
        GenericAggregateType icaTld = new GenericAggregateType(AggregateType.ICA_TLD, dimensions, dimensions,
                ArrayUtil.mergeArrays(rawMeasures, ArrayUtil.mergeArrays(EngagementAggregateType.rawMeasures(), ViewSummaryLimitedAggregateType.rawMeasures())),
                ArrayUtil.mergeArrays(calcMeasures, ArrayUtil.mergeArrays(EngagementAggregateType.calcMeasures(), ViewSummaryLimitedAggregateType.calcMeasures())),
                new String[] { "li_site" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
        AggregateType.registerAggregateType(AggregateType.ICA_TLD, icaTld);
        AggregateType.addExtendedAggregateType(new EngagementAggregateType(icaTld));
        AggregateType.addExtendedAggregateType(new ViewSummaryLimitedAggregateType(icaTld));
    }
}
