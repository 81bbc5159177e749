package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;
import com.oblerex.util.core.ArrayUtil;

// Combined aggregate: its measure lists replicate those of its engagement and view summary limited types
public class AggregateByLineItemSite extends GenericAggregateType {

    public static final int[] RAW_MEASURE_LIST = { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.MEDIA_COST.id };

    public static final int[] CALC_MEASURE_LIST = { TableColumnEnum.CTR.id };

    private static final int[] DIMENSION_LIST = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.LINE_ITEM_ID.id, TableColumnEnum.TLD_SITE_SECTION_ID.id, TableColumnEnum.SITE_SECTION_ID.id,
            TableColumnEnum.DAY.id };

    public AggregateByLineItemSite() {
        super("li_site", DIMENSION_LIST, DIMENSION_LIST, combinedRawMeasures(), combinedCalcMeasures(),
                new String[] { "imp" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
    }

    // the measures of a combined aggregate (li_site, ica_tld): its own, then those of its engagement and view summary limited types
    static int[] combinedRawMeasures() {
        return ArrayUtil.mergeArrays(RAW_MEASURE_LIST, ArrayUtil.mergeArrays(EngagementAggregateType.rawMeasures(), ViewSummaryLimitedAggregateType.rawMeasures()));
    }

    static int[] combinedCalcMeasures() {
        return ArrayUtil.mergeArrays(CALC_MEASURE_LIST, ArrayUtil.mergeArrays(EngagementAggregateType.calcMeasures(), ViewSummaryLimitedAggregateType.calcMeasures()));
    }
}
