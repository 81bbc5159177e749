/*
 * Checks the static registry of aggregate types: lookup by log type, extended and base types, full
 * measure lists, covering and rollup choices, the SQL text built for the report ETL, and the ETL
 * and report-schema lists read from Config. A class-level setup writes the ETL settings into the
 * shared Config before any test runs. The expected sets and dimension lists depend on that shared
 * state. The helper that turns columns into ids keeps the arrays in the same order as the values
 * they are compared with.
 */
package com.oblerex.platform.datalog.agg;

import static com.oblerex.platform.reporting.metadata.column.TableColumnEnum.*;
import static org.junit.Assert.*;

import com.google.common.collect.ImmutableSet;
import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;
import com.oblerex.util.properties.Config;
import com.oblerex.util.properties.MissingPropertyException;

import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class AggregateTypeTest {

    @BeforeClass
    public static void settings() {
        // The path names no file, so the settings this class reads come from the setProperty calls
        // that follow.
        System.setProperty("config.file", "target/no-such-config.properties");
        Config config = Config.getInstance();
        // li_hour is named here, which is why its dimension list in the ETL tests carries day_utz
        // and hour_utz while li's does not.
        config.setProperty("ReportService.ReportETL.UTZInjectedAggTypes", "li_hour,pub");
        config.setProperty("ReportService.ReportETL.EODAggTypes", "li_site,pubdt");
        config.setProperty("ReportService.ReportETL.transformAggTypes", "li_app");
    }

    /**
     * Keeps the given order, so ids(ADVERTISER_ID, DAY) yields the advertiser id and then the day
     * id, matching how the measure and column arrays are compared.
     */
    static int[] ids(TableColumnEnum... columns) {
        return Arrays.stream(columns).mapToInt(c -> c.id).toArray();
    }

    @Test
    public void registryFindsEveryAggregateAndItsExtendedTypes() {
        // Each registered log type must map back to an aggregate that reports the same log type.
        for (String logType : AggregateType.ALL_AGG_LOG_TYPES) {
            assertEquals(logType, AggregateType.getAggregateType(logType).getLogType());
        }
        AggregateType icaTld = AggregateType.getAggregateType(AggregateType.ICA_TLD);
        // Extended log types come back in a fixed order, and each extended type points back to the
        // aggregate it extends.
        assertArrayEquals(new String[] { "ica_tld_eng", "ica_tld_view_sum_lim" }, AggregateType.getExtendedLogTypes(AggregateType.ICA_TLD));
        assertSame(icaTld, AggregateType.getExtendedAggregateTypes(AggregateType.ICA_TLD)[1].getBaseType());
        assertArrayEquals(new String[] { "li_eng", "li_view_sum_lim", "li_nielsen" }, AggregateType.getExtendedLogTypes("li"));
        assertEquals("li", AggregateType.getBaseLogType("li_nielsen"));
        // li_nielsen extends li and is expected to share its dimension list.
        assertArrayEquals(AggregateType.getAggregateType("li").getDimensionList(), AggregateType.getAggregateType("li_nielsen").getDimensionList());
        // ad_bc has no extended types, and the lookup gives null rather than an empty array.
        assertNull(AggregateType.getExtendedLogTypes("ad_bc"));
    }

    @Test
    public void fullMeasureListsAddExtendedMeasuresExceptToCombinedAggregates() {
        assertArrayEquals(ids(IMPRESSIONS, CLICKS, CONVERSIONS, MEDIA_COST, ENGAGEMENTS, ENGAGEMENT_TIME), AggregateType.getFullRawMeasureList("ad"));
        assertArrayEquals(ids(CTR, ECPM, ENGAGEMENT_RATE, VIEWABILITY_RATE), AggregateType.getFullCalcMeasureList("li"));
        assertArrayEquals(ids(BEACON_FIRES, CONVERSIONS), AggregateType.getFullRawMeasureList("ad_bc"));
        // li_site and ICA_TLD, the combined aggregates here, expect one and the same raw list, and
        // ICA_TLD's calculated list lacks the ECPM that li's has.
        int[] combinedRaw = ids(IMPRESSIONS, CLICKS, MEDIA_COST, ENGAGEMENTS, ENGAGEMENT_TIME, VIEWABLE_IMPRESSIONS, MEASURED_IMPRESSIONS);
        assertArrayEquals(combinedRaw, AggregateType.getFullRawMeasureList("li_site"));
        assertArrayEquals(combinedRaw, AggregateType.getFullRawMeasureList(AggregateType.ICA_TLD));
        assertArrayEquals(ids(CTR, ENGAGEMENT_RATE, VIEWABILITY_RATE), AggregateType.getFullCalcMeasureList(AggregateType.ICA_TLD));
    }

    @Test
    public void logTypeQueries() {
        // The answer depends on the boolean as well as the name: an extended type passes with
        // false, while li fails with true.
        assertTrue(AggregateType.isAggLogType("pubavt_view_sum_lim", false));
        assertFalse(AggregateType.isAggLogType("li", true));
        // isDatalogAggLogType accepts bcn_dem and refuses geo.
        assertTrue(AggregateType.isDatalogAggLogType("bcn_dem"));
        assertFalse(AggregateType.isDatalogAggLogType("geo"));
        // Exactly these five types carry the HOUR dimension, so a new hourly aggregate changes
        // this set.
        assertEquals(ImmutableSet.of("li_hour", "li_hour_eng", "advmk_min", "pubac_hour", "pubac_hour_eng"), AggregateType.getAggLogTypesHavingDim(HOUR.id));
        // imp and the two sample types are compressed, while the aggregate li is not.
        assertTrue(AggregateType.compressLog("imp") && AggregateType.compressLog("imp_sample") && AggregateType.compressLog("bid_sample"));
        assertFalse(AggregateType.compressLog("li"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void registerRefusesARegisteredLogType() {
        // li is already in the registry, so a second registration under the same log type must
        // throw.
        AggregateType.registerAggregateType("li", new AggregateByLineItem());
    }

    @Test
    public void choosesTheAggregateCoveringTheColumns() {
        // The candidates are not ordered by size, so the two finders can pick different types.
        String[] logTypes = { "li_hour", "ad", "li" };
        int[] cols = ids(ADVERTISER_ID, DAY);
        // The smallest covering type is li, although it comes last in the array.
        assertEquals("li", AggregateType.findSmallestCoveringAggType(logTypes, cols).getLogType());
        // The in-order finder takes the first candidate that covers the columns, which is li_hour.
        assertEquals("li_hour", AggregateType.findInorderCoveringAggType(logTypes, cols).getLogType());
        // li_hour has HOUR among its dimensions, so a query by day without HOUR needs its rows
        // rolled up.
        assertTrue(AggregateType.requiresRollup(new String[] { "li_hour" }, cols));
        assertTrue(AggregateType.requiresRollup(new String[] { "li_hour_eng" }, ids(ADVERTISER_ID, LINE_ITEM_ID, DAY)));
    }

    @Test
    public void noRollupWhenHourIsQueriedOrTheTypeHasNoRollupKeys() {
        // Once HOUR is among the queried columns, the hourly rows already match the query and no
        // rollup is needed.
        assertFalse(AggregateType.requiresRollup(new String[] { "li_hour" }, ids(ADVERTISER_ID, DAY, HOUR)));
        assertFalse(AggregateType.requiresRollup(new String[] { "li_hour_eng" }, ids(ADVERTISER_ID, LINE_ITEM_ID, DAY, HOUR)));
        // With li also offered, the same day-level columns need no rollup.
        assertFalse(AggregateType.requiresRollup(new String[] { "li_hour", "li" }, ids(ADVERTISER_ID, DAY)));
        // Neither li_hour nor ad covers PUBLISHER_ID, so both finders give null.
        assertNull(AggregateType.findSmallestCoveringAggType(new String[] { "li_hour", "ad" }, ids(PUBLISHER_ID)));
        assertNull(AggregateType.findInorderCoveringAggType(new String[] { "li_hour", "ad" }, ids(PUBLISHER_ID)));
    }

    @Test
    public void etlSqlText() {
        Properties applyMax = new Properties();
        applyMax.setProperty("applyMax", "true");
        // With applyMax true, max_frequency uses MAX, unique_users uses HLL and impressions uses
        // SUM. Each is read through the given alias and named after its column.
        assertEquals("SUM(r.impressions) AS impressions, HLL(r.unique_users) AS unique_users, MAX(r.max_frequency) AS max_frequency",
                AggregateType.getRawMeasureExpressions("r", ids(IMPRESSIONS, UNIQUE_USERS, MAX_FREQUENCY), applyMax));
        // Every raw measure of ad_bc is summed, in the order of its raw measure list.
        assertEquals("SUM(g.beacon_fires) AS beacon_fires, SUM(g.conversions) AS conversions", AggregateType.getAggregateType("ad_bc").getRawMeasureSumExpressions("g", "ad_bc"));
        assertEquals("market_timezone_id, advertiser_id, line_item_id, day, day_mtz, day_utz, hour, hour_mtz, hour_utz", AggregateType.getAggregateType("li_hour").getDimensionListStr());
        // Each column is read as r::name AS name, except tld_site_section_id, which comes from
        // tld_collapse::collapse_val. The double space before it is part of the expected text.
        assertEquals("r::market_timezone_id AS market_timezone_id, r::advertiser_id AS advertiser_id,  tld_collapse::collapse_val AS tld_site_section_id, r::day AS day, r::day_mtz AS day_mtz, "
                + "r::impressions AS impressions, r::clicks AS clicks, r::media_cost AS media_cost, r::engagements AS engagements, r::engagement_time AS engagement_time, "
                + "r::viewable_impressions AS viewable_impressions, r::measured_impressions AS measured_impressions", AggregateType.getAggregateType(AggregateType.ICA_TLD).getCollapseRawSchema("r"));
    }

    @Test
    public void maxOnlyWhenAskedAndUserTimeZoneOnlyForInjectedTypes() {
        Properties noMax = new Properties();
        noMax.setProperty("applyMax", "false");
        // With applyMax false, or with no Properties at all, max_frequency is summed like the
        // other measures.
        assertEquals("SUM(r.max_frequency) AS max_frequency", AggregateType.getRawMeasureExpressions("r", ids(MAX_FREQUENCY), noMax));
        assertEquals("SUM(r.max_frequency) AS max_frequency", AggregateType.getRawMeasureExpressions("r", ids(MAX_FREQUENCY), null));
        // li is not in the UTZ-injected setting, so unlike li_hour it has no day_utz column.
        assertEquals("market_timezone_id, advertiser_id, line_item_id, day, day_mtz", AggregateType.getAggregateType("li").getDimensionListStr());
    }

    @Test
    public void etlListsFromTheSettings() {
        // Each comma-separated setting from the class setup becomes a set.
        assertEquals(ImmutableSet.of("li_hour", "pub"), AggregateType.getUTZInjectedAggTypes());
        assertEquals(ImmutableSet.of("li_site", "pubdt"), AggregateType.getEODAggregatesReportETL());
        assertEquals(ImmutableSet.of("li_app"), AggregateType.getTransformAggTypes());
    }

    @Test
    public void reportSchemasByPartitionType() throws Exception {
        AggregateType pub = AggregateType.getAggregateType("pub_eng");
        // Must run before the report schemas are set: while ReportService.ReportSchemas is absent,
        // the lookup throws MissingPropertyException.
        try {
            pub.getAvailableReportSchemas();
            fail("no report schemas are set");
        } catch (MissingPropertyException expected) {
        }
        Config.getInstance().setProperty("ReportService.ReportSchemas", "R1,R2");
        Config.getInstance().setProperty("ReportService.PastPerfReportSchemas", "PP1");
        // pub_eng takes the general list, split at commas.
        assertArrayEquals(new String[] { "R1", "R2" }, pub.getAvailableReportSchemas());
        // Built with the PPPublisher partition type, this aggregate is expected to read
        // ReportService.PastPerfReportSchemas instead.
        AggregateType pastPerf = new GenericAggregateType("pp", ids(PUBLISHER_ID), ids(PUBLISHER_ID), ids(IMPRESSIONS), new int[0], new String[] { "imp" }, PUBLISHER_ID.id,
                PartitionEntityType.PPPublisher, null, null, true);
        assertArrayEquals(new String[] { "PP1" }, pastPerf.getAvailableReportSchemas());
    }
}
