/*
 * Defines the "pubac" aggregate: impressions, clicks and revenue per publisher, ad code and day,
 * with CTR and eCPM calculated, partitioned by publisher id.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class AggregateByPublisherAdCode extends GenericAggregateType {

    private static final int[] DIMENSION_LIST = { TableColumnEnum.PUBLISHER_ID.id, TableColumnEnum.AD_CODE_ID.id, TableColumnEnum.DAY.id };

    public AggregateByPublisherAdCode() {
        // It accepts both "imp" logs and the hourly "pubac_hour" aggregate as ETL sources.
        super("pubac", DIMENSION_LIST, DIMENSION_LIST, new int[] { TableColumnEnum.IMPRESSIONS.id, TableColumnEnum.CLICKS.id, TableColumnEnum.REVENUE.id }, new int[] { TableColumnEnum.CTR.id, TableColumnEnum.ECPM.id },
                new String[] { "imp", "pubac_hour" }, TableColumnEnum.PUBLISHER_ID.id, PartitionEntityType.Publisher, null, null, true);
    }
}
