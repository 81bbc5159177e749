/*
 * Enumerates report columns, dimensions first and then raw and calculated measures, each with a
 * numeric id, a lower-case name and optional memberships. Ids follow declaration order starting at
 * 1, so getColumnById indexes values() directly, while getColumnByName scans the constants for a
 * matching name. TableDefinition relies on these names to find time zone variants.
 */
package com.oblerex.platform.reporting.metadata.column;

import java.util.Arrays;
import java.util.Locale;

public enum TableColumnEnum implements TableColumn {

    // dimensions
    MARKET_TIMEZONE_ID, ADVERTISER_ID, PUBLISHER_ID, LINE_ITEM_ID, AD_ID, BEACON_ID,
    ADVERTISER_CATEGORY_ID, MODEL_SCORER_TYPE_ID, PROFILE_ID, BEHAVIOR_ID, SITE_SECTION_ID,
    TLD_SITE_SECTION_ID, VENDOR_ID, EXPERIMENT_ID, CONCEPT_ID, AD_CODE_ID, URL_CHANNEL_ID,
    CUSTOM_CHANNEL_ID, AD_LAYOUT_ID, MARKET_ID, GEO_ID, TAG_ID, EVENT_CATEGORY_ID, DEMOGRAPHIC_ID,
    DAY(Membership.TimeColumn), DAY_MTZ, DAY_UTZ, HOUR(Membership.TimeColumn), HOUR_MTZ, HOUR_UTZ,
    MINUTE(Membership.TimeColumn), MINUTE_MTZ, MINUTE_UTZ,
    // raw measures
    IMPRESSIONS, CLICKS, CONVERSIONS, MEDIA_COST, REVENUE, UNIQUE_USERS(Membership.CardinalitySketchColumn),
    MAX_FREQUENCY(Membership.ApplyMaxColumn), BEACON_FIRES, EVENTS, THIRD_PARTY_COST, BIDS, WINS,
    ENGAGEMENTS, ENGAGEMENT_TIME, VIEWABLE_IMPRESSIONS, MEASURED_IMPRESSIONS, IN_VIEW_TIME,
    NIELSEN_IMPRESSIONS, NIELSEN_REACH(Membership.CardinalitySketchColumn),
    // calculated measures
    CTR, ECPM, WIN_RATE, ENGAGEMENT_RATE, VIEWABILITY_RATE;

    public final int id;
    public final String name;
    private final Membership[] memberships;

    TableColumnEnum(Membership... memberships) {
        // The id is one more than the ordinal, so ADVERTISER_ID (ordinal 1) gets id 2; inserting
        // or reordering constants changes every later id.
        this.id = ordinal() + 1;
        // ADVERTISER_CATEGORY_ID becomes "advertiser_category_id", and Locale.ROOT keeps the
        // result independent of the default locale.
        this.name = name().toLowerCase(Locale.ROOT);
        this.memberships = memberships;
    }

    public String getName() {
        return name;
    }

    public boolean isA(Membership membership) {
        return Arrays.asList(memberships).contains(membership);
    }

    public static TableColumnEnum getColumnById(int id) {
        // An id of 0, or one above the number of constants, throws ArrayIndexOutOfBoundsException.
        return values()[id - 1];
    }

    public static TableColumnEnum getColumnByName(String name) {
        for (TableColumnEnum column : values()) {
            if (column.name.equals(name)) {
                return column;
            }
        }
        throw new IllegalArgumentException("Unknown column " + name);
    }
}
