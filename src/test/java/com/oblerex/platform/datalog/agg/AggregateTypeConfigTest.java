/*
 * Tests the aggregate types that AggregateType loads from Config properties prefixed
 * "AggregateType.". All settings are put in place in the @BeforeClass method, and the tests check
 * the report log-type lists, how "@type.attribute" references expand, and that a faulty definition
 * is logged and left out.
 */
package com.oblerex.platform.datalog.agg;

import static com.oblerex.platform.datalog.agg.AggregateTypeTest.ids;
import static com.oblerex.platform.reporting.metadata.column.TableColumnEnum.*;
import static org.junit.Assert.*;

import com.google.common.collect.ImmutableSet;
import com.oblerex.util.Logger;
import com.oblerex.util.properties.Config;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

// AggregateType reads its settings once, when it is loaded: they are set here before that
public class AggregateTypeConfigTest {

    @BeforeClass
    public static void settings() {
        // Points config.file at a file that does not exist, before anything is loaded.
        System.setProperty("config.file", "target/no-such-config.properties");
        // Values such as "@li.dimensions" refer to another type's list; the expected key list
        // shows that they expand in place, ahead of site_section_id.
        define("cust", "@li.dimensions, site_section_id", "@li_site.rawMeasures, bids", "@li_site.calcMeasures", "@li.compatibleLogTypes, li_site", "@li.partitionKeyType");
        set("cust.dbLoad", "TRUE");
        set("cust.extendedAggregateTypes", "engagement, view_summary_limited, unknown");
        define("pcust", "publisher_id, day", "impressions", "ctr", "imp", "publisher");
        set("pcust.extendedAggregateTypes", "nielsen");
        // li_site's extended log types are read-only: not customer types
        define("li_site", "@li_site.dimensions", "@li_site.rawMeasures", "@li_site.calcMeasures", "imp", "advertiser");
        set("li_site.dbLoad", "true");
        set("li_site.extendedAggregateTypes", "engagement");
        // loaded last and refused: an unknown column
        define("zz", "advertiser_id, nope", "impressions", "ctr", null, "advertiser");
        set("zz.dbLoad", "maybe");
    }

    private static void set(String key, String value) {
        Config.getInstance().setProperty("AggregateType." + key, value);
    }

    /**
     * A null compatibleLogTypes sets no property at all, so zz starts with none.
     */
    private static void define(String logType, String dimensions, String rawMeasures, String calcMeasures, String compatibleLogTypes, String partitionKeyType) {
        set(logType + ".dimensions", dimensions);
        set(logType + ".rawMeasures", rawMeasures);
        set(logType + ".calcMeasures", calcMeasures);
        if (compatibleLogTypes != null) {
            set(logType + ".compatibleLogTypes", compatibleLogTypes);
        }
        set(logType + ".partitionKeyType", partitionKeyType);
    }

    /**
     * Merges the arrays into one set, so order and duplicates do not affect the comparisons.
     */
    private static Set<String> setOf(String[]... arrays) {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        for (String[] array : arrays) {
            builder.add(array);
        }
        return builder.build();
    }

    @Test
    public void configuredTypesJoinTheReportLists() {
        // Extended types are named as base plus suffix (cust_eng, cust_view_sum_lim,
        // pcust_nielsen); "unknown" adds nothing, and li_site's engagement extension is not a
        // customer type.
        String[] customer = { "cust", "cust_eng", "cust_view_sum_lim", "pcust", "pcust_nielsen", "li_site" };
        // Only types with dbLoad set to true, accepted as both "TRUE" and "true", are loaded to
        // the database, together with their extensions; pcust sets no dbLoad.
        String[] dbCustomer = { "cust", "cust_eng", "cust_view_sum_lim", "li_site" };
        assertEquals(setOf(customer), setOf(AggregateType.getCustomerAggLogTypes()));
        assertEquals(setOf(dbCustomer), setOf(AggregateType.getDbCustomerAggLogTypes()));
        assertEquals(setOf(AggregateType.ALL_REPORT_AGG_LOG_TYPES, customer), setOf(AggregateType.getReportAggLogTypes()));
        assertEquals(setOf(AggregateType.ALL_REPORT_AGG_LOG_TYPES, dbCustomer), setOf(AggregateType.getReportAggLogTypesForDbLoad()));
        assertEquals(setOf(AggregateType.getReportAggLogTypes()), AggregateType.getLoadToStoreAggLogTypesSet());
    }

    @Test
    public void attributeReferencesAndPartitionKeys() {
        AggregateType cust = AggregateType.getAggregateType("cust");
        assertArrayEquals(ids(ADVERTISER_ID, LINE_ITEM_ID, DAY, SITE_SECTION_ID), cust.getKeyList());
        // The expected list is li_site's RAW_MEASURE_LIST plus bids, not the combined measures
        // that li_site's constructor passes.
        assertArrayEquals(ids(IMPRESSIONS, CLICKS, MEDIA_COST, BIDS), cust.getRawMeasureList());
        assertArrayEquals(ids(CTR), cust.getCalcMeasureList());
        // The li reference supplies imp, ad and li_hour, followed by the listed li_site.
        assertArrayEquals(new String[] { "imp", "ad", "li_hour", "li_site" }, cust.etlAggCompatibleLogTypes());
        assertEquals(ADVERTISER_ID.id, cust.getPartitionKeyField());
        // The partition key follows partitionKeyType: "advertiser" gives ADVERTISER_ID and
        // "publisher" gives PUBLISHER_ID.
        assertEquals(PUBLISHER_ID.id, AggregateType.getAggregateType("pcust").getPartitionKeyField());
        // An extended type's base is the same cust instance, not a copy.
        assertSame(cust, ((ExtendedAggregateType) AggregateType.getAggregateType("cust_view_sum_lim")).getBaseType());
    }

    @Test
    public void badDefinitionIsLoggedAndNotLoaded() {
        // zz is refused at load because of its unknown column "nope".
        assertNull(AggregateType.getAggregateType("zz"));
        long errors = Logger.getCounters().get("error").getCount();
        set("zz.dimensions", "advertiser_id, day"); // now: no compatible log types
        // Each reload logs one error for zz's next fault: first the missing compatible log types,
        // then the dbLoad value "maybe".
        AggregateType.addAggregateTypesFromConfig();
        assertEquals(errors + 1, Logger.getCounters().get("error").getCount());
        set("zz.compatibleLogTypes", "imp"); // now: a malformed dbLoad
        AggregateType.addAggregateTypesFromConfig();
        assertEquals(errors + 2, Logger.getCounters().get("error").getCount());
        assertNull(AggregateType.getAggregateType("zz"));
        assertFalse(setOf(AggregateType.getCustomerAggLogTypes()).contains("zz"));
    }
}
