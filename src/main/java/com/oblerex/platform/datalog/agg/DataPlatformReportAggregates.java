/*
 * Registers the ica_tld aggregate with AggregateType, along with its engagement and
 * view-summary-limited extensions. Because init is synchronized and checks the initialized flag,
 * repeated calls do nothing. The flag is set before registration starts, so a reentrant call on
 * the same thread also returns at once.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class DataPlatformReportAggregates {

    private static boolean initialized = false;

    // Called on every AggregateType.getAggregateType: registers once, and must not look aggregates up itself
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Groups by advertiser, top-level site section and day, and the same array serves as both
        // key list and dimension list.
        int[] dimensions = { TableColumnEnum.ADVERTISER_ID.id, TableColumnEnum.TLD_SITE_SECTION_ID.id, TableColumnEnum.DAY.id };
        // Shares li_site's combined raw and calculated measures and lists "li_site" as its only
        // ETL source.
        GenericAggregateType icaTld = new GenericAggregateType(AggregateType.ICA_TLD, dimensions, dimensions,
                AggregateByLineItemSite.combinedRawMeasures(), AggregateByLineItemSite.combinedCalcMeasures(), new String[] { "li_site" }, TableColumnEnum.ADVERTISER_ID.id, PartitionEntityType.Advertiser, null, null, true);
        AggregateType.registerAggregateType(AggregateType.ICA_TLD, icaTld);
        // Each extension takes its keys, dimensions and partition settings from icaTld, so icaTld
        // has to be built before them.
        AggregateType.addExtendedAggregateType(new EngagementAggregateType(icaTld));
        AggregateType.addExtendedAggregateType(new ViewSummaryLimitedAggregateType(icaTld));
    }
}
