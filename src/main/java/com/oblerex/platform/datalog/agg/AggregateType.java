/*
 * Maintains a process-wide registry that maps aggregate log-type names to AggregateType instances.
 * The static initializer fills it once, from built-in classes, from extended wrappers around some
 * of them, and from aggregates described under the "AggregateType" configuration node. Static
 * helpers answer questions over that registry: which names belong to which report lists, which
 * extended types hang off a base type, the concatenated measure lists of a base plus its
 * extensions, and which registered type best covers a set of group-by columns. The abstract
 * instance side declares the column lists, partition key and compatibility lists each aggregate
 * must supply, gives defaults for optional behaviour, and builds comma-separated column and
 * SUM/HLL/MAX expression strings from those lists. Several lists are read from configuration
 * lazily and cached for the life of the class, so later configuration changes are not seen.
 */
package com.oblerex.platform.datalog.agg;

import com.google.common.collect.ImmutableSet;
import com.oblerex.platform.datalog.Aggable;
import com.oblerex.platform.datalog.PartitionEntityType;
import com.oblerex.platform.datalog.filter.BidRequestSampleFilter;
import com.oblerex.platform.datalog.filter.ImpressionSampleFilter;
import com.oblerex.platform.datalog.logrecord.ImpressionLogRecord;
import com.oblerex.platform.reporting.metadata.TableDefinition;
import com.oblerex.platform.reporting.metadata.column.TableColumn;
import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;
import com.oblerex.platform.reporting.query.AggregateQuery;
import com.oblerex.platform.reporting.util.ReportServiceConfigManager;
import com.oblerex.util.Logger;
import com.oblerex.util.core.ArrayUtil;
import com.oblerex.util.core.StringUtil;
import com.oblerex.util.properties.Config;
import com.oblerex.util.properties.ContainerProperty;
import com.oblerex.util.properties.MalformedProperty;
import com.oblerex.util.properties.MissingPropertyException;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Subclasses supply the key, dimension and measure column ids and the partition key. The static
 * members hold the instances, and each log-type name resolves to the single object stored for it
 * in aggTypes.
 */
public abstract class AggregateType {

    /**
     * Log-type name constants, several of which are used below as aggTypes keys, in the default
     * end-of-day list and in isCombinedAggregate.
     */
    public static final String LI_APP = "li_app";
    public static final String LI_VIEW = "li_view";
    public static final String LI_VIEW_SUMMARY = "li_view_sum";

    public static final String ICA_TLD = "ica_tld";

    public static final String ICA_GEO = "ica_geo";
    public static final String ICA_VM = "ica_vm";
    public static final String LI_DIAG = "li_diag";
    public static final String LI_TLD_GEO = "li_tld_geo";
    public static final String LI_APP_GEO = "li_app_geo";
    public static final String PLC = "plc";
    public static final String LI_DEAL = "li_deal";
    public static final String PG_DEAL = "pg_deal";
    public static final String LI_GEO = "li_geo";
    public static final String UU_PKG = "uu_pkg";
    public static final String DP_ADV_MP = "dp_adv_mp";
    public static final String DP_FREQ = "dp_freq";
    public static final String DP_FREQ_MP = "dp_freq_mp";
    public static final String DP_FREQ_ADV = "dp_freq_adv";
    public static final String DP_MP_OVERLAP = "dp_mp_overlap";
    public static final String VIDEO_ERROR = "vid_err";


    /**
     * Configuration keys read lazily by the three getters below; each value is a comma-separated
     * list of log-type names.
     */
    private static final String REPORT_SERVICE_UTZ_INJECTED_AGGTYPES_KEY = "ReportService.ReportETL.UTZInjectedAggTypes";
    private static final String REPORT_SERVICE_EOD_AGGTYPES_KEY = "ReportService.ReportETL.EODAggTypes";
    private static final String REPORT_SERVICE_TRANSFORM_AGGTYPES_KEY = "ReportService.ReportETL.transformAggTypes";

    //One of the logger that can be used for all aggregate type.
    private static final Logger logger = new Logger(AggregateType.class);

    /**
     * Advertiser-side report aggregate names; entries built with the extended classes' getLogType
     * helpers name extended forms of a base type such as li.
     */
    public static final String[] ADVERTISER_AGG_LOG_TYPES = { "ad", "li", "ad_bc", "li_bc", "adv_cat", "li_hour", "li_mod", "prof_bc", "behavior", "li_site", "li_tpc", "li_exp", "li_con", "advmk_min",
            EngagementAggregateType.getLogType("ad"), EngagementAggregateType.getLogType("li"), EngagementAggregateType.getLogType("li_hour"), EngagementAggregateType.getLogType("li_exp"), EngagementAggregateType.getLogType("li_con"),
            ViewSummaryLimitedAggregateType.getLogType("li"), NielsenAggregateType.getLogType("li") };

    public static final String[] PUBLISHER_AGG_LOG_TYPES = { "pub", "pubac", "pubuc", "pubcc", "pubal", "pubdt", "pubavt", "pubaud", "pubac_hour",
            EngagementAggregateType.getLogType("pub"), EngagementAggregateType.getLogType("pubac"), EngagementAggregateType.getLogType("pubuc"), EngagementAggregateType.getLogType("pubcc"),
            EngagementAggregateType.getLogType("pubal"), EngagementAggregateType.getLogType("pubdt"), EngagementAggregateType.getLogType("pubavt"), EngagementAggregateType.getLogType("pubac_hour"),
            ViewSummaryLimitedAggregateType.getLogType("pubavt") };

    /**
     * Extended log types that addAggregateTypesFromConfig still registers in aggTypes but does not
     * add to configAggLogTypes or dbConfigAggLogTypes, so they stay out of the customer lists
     * built from those sets.
     */
    public static final String[] READ_ONLY_AGG_LOG_TYPES = { EngagementAggregateType.getLogType("li_site"), ViewSummaryLimitedAggregateType.getLogType("li_site"), EngagementAggregateType.getLogType("ica_tld"), ViewSummaryLimitedAggregateType.getLogType("ica_tld") };

    public static final String[] PARTNER_AGG_LOG_TYPES = { "ev_cat" };

    public static final String[] DEMOGRAPHICS_AGG_LOG_TYPES = { "li_dem", "bcn_dem" };

    /**
     * Both partial-scan lists are empty, so ALL_PP_AGG_LOG_TYPES, which getAggLogTypes returns
     * when isForSAE is true, is built from two empty arrays.
     */
    public static final String[] ALL_PS_PP_AGG_LOG_TYPES = {};

    /**
     * Union of the four fixed lists in advertiser, publisher, partner, demographics order.
     * Configured aggregate names are not part of it; getReportAggLogTypes and
     * getReportAggLogTypesForDbLoad append them separately.
     */
    public static final String[] ALL_REPORT_AGG_LOG_TYPES = StringUtil.mergeStringArrays(StringUtil.mergeStringArrays(StringUtil.mergeStringArrays(ADVERTISER_AGG_LOG_TYPES, PUBLISHER_AGG_LOG_TYPES), PARTNER_AGG_LOG_TYPES), DEMOGRAPHICS_AGG_LOG_TYPES);

    public static final String[] ALL_SCAN_PP_AGG_LOG_TYPES = {};

    public static final String[] ALL_PP_AGG_LOG_TYPES = StringUtil.mergeStringArrays(ALL_PS_PP_AGG_LOG_TYPES, ALL_SCAN_PP_AGG_LOG_TYPES);

    /**
     * Registry from log-type name to its aggregate. Built-in types are put first, then extended
     * wrappers, then configured types, and a later put under the same name replaces the earlier
     * entry without warning.
     */
    protected static HashMap<String, AggregateType> aggTypes;

    /**
     * Created empty in the static block. getLogScannerAggTypes hands out this live map, and
     * isLogPPAggType answers only from whatever entries have been put into it.
     */
    protected static HashMap<String, AggregateType> logScannerAggTypes = null;

    public static HashMap<String, AggregateType> getLogScannerAggTypes() {
        return logScannerAggTypes;
    }

    /**
     * True only when the map exists and holds a non-null value for the name; an absent name and a
     * name mapped to null both give false.
     */
    public static boolean isLogPPAggType(String aggType) {
        if (logScannerAggTypes == null)
            return false;
        if (logScannerAggTypes.get(aggType) == null)
            return false;
        return true;
    }

    /**
     * Parses the configured list on first call, falling back to li and li_hour, and caches it. The
     * split does not trim, so spaces in the configured value stay part of the names.
     * getDimensionListStr and getCollapseRawSchema use this set to decide whether user-time-zone
     * columns are emitted.
     */
    public static final ImmutableSet<String> getUTZInjectedAggTypes() {
        if (utzInjectedAggTypes == null) {
            String[] injectedAggTypes = Config.getInstance().getProperty(REPORT_SERVICE_UTZ_INJECTED_AGGTYPES_KEY, "li,li_hour").split(",");
            utzInjectedAggTypes = ImmutableSet.copyOf(injectedAggTypes);
        }
        return utzInjectedAggTypes;
    }

    public static ImmutableSet<String> getEODAggregatesReportETL() {
        if (eodAggregates == null) {
            // The default is a fixed name list that also includes engagement and
            // view-summary-limited forms of ica_geo and ica_vm. It is joined with commas so it can
            // serve as the property default, and whichever string comes back is split.
            String[] defaultEODAggregates = { "li_site", ICA_TLD, ICA_GEO, EngagementAggregateType.getLogType(ICA_GEO), ViewSummaryLimitedAggregateType.getLogType(ICA_GEO),
                    ICA_VM, EngagementAggregateType.getLogType(ICA_VM), ViewSummaryLimitedAggregateType.getLogType(ICA_VM), LI_APP, EngagementAggregateType.getLogType(LI_APP), "pubdt",
                    EngagementAggregateType.getLogType("pubdt"), LI_TLD_GEO, LI_APP_GEO, PLC };

            String[] eodAggArray = Config.getInstance().getProperty(REPORT_SERVICE_EOD_AGGTYPES_KEY, StringUtil.join(defaultEODAggregates, ",")).split(",");
            // Cached, so the property is read again only while this field is still null.
            eodAggregates = ImmutableSet.copyOf(eodAggArray);
        }
        return eodAggregates;
    }

    public static final ImmutableSet<String> getTransformAggTypes() {
        if (transformAggregates == null) {
            // Same lazy pattern as the two getters above, with li_site and li_app as the default
            // transform list.
            String[] transformAggTypes = Config.getInstance().getProperty(REPORT_SERVICE_TRANSFORM_AGGTYPES_KEY, "li_site,li_app").split(",");
            transformAggregates = ImmutableSet.copyOf(transformAggTypes);
        }
        return transformAggregates;
    }

    /**
     * Caches for the three lazy getters above; each stays null until the first call of its getter.
     */
    private static ImmutableSet<String> utzInjectedAggTypes = null;

    private static ImmutableSet<String> eodAggregates = null;

    private static ImmutableSet<String> transformAggregates = null;

    /**
     * Fixed report names plus the partial-scan list, which is empty. Configured types are absent,
     * so getAggLogTypesHavingDim and isDatalogAggLogType look only at the names listed in the
     * fixed arrays.
     */
    public static final String[] ALL_AGG_LOG_TYPES = StringUtil.mergeStringArrays(ALL_REPORT_AGG_LOG_TYPES, ALL_PS_PP_AGG_LOG_TYPES);

    public static final String[] LIST_LOG_TYPES = new String[] { "ad", "li", "li_exp", "pub", "pubac", "pubavt", "li_bc" };

    public static final String[] MONTH_SUMMARY_LOG_TYPES = new String[] { "ad", "li", "li_exp", "pub", "pubac", "pubavt" };

    /**
     * Base log type mapped to the extended wrappers built on it, in the order
     * addExtendedAggregateType registered them. That order fixes where each extension's measures
     * land in getFullRawMeasureList and getFullCalcMeasureList.
     */
    protected static HashMap<String, List<ExtendedAggregateType>> extendedAggTypes = null;

    /**
     * Reverse map from an extended log type to the base log type it wraps. Base types have no
     * entry, so getBaseLogType returns null for them.
     */
    protected static HashMap<String, String> baseLogTypes = null;

    /**
     * Names of configured aggregates and of their non-read-only extended forms. This is a HashSet,
     * so their order in the arrays built from it is not defined.
     */
    protected static Set<String> configAggLogTypes = null;

    /**
     * Subset of configAggLogTypes whose configuration set dbLoad to true.
     */
    protected static Set<String> dbConfigAggLogTypes = null;

    static {
        // Both maps must exist before anything is registered. The order of the steps below
        // matters, because configured types may refer to built-in ones with @name.attribute, which
        // getAggregateAttribute resolves through aggTypes.
        logScannerAggTypes = new HashMap<String, AggregateType>();
        aggTypes = new HashMap<String, AggregateType>();

        aggTypes.put("ad", new AggregateByAd());

        aggTypes.put("li", new AggregateByLineItem());

        aggTypes.put("ad_bc", new AggregateByAdBeacon());

        aggTypes.put("li_bc", new AggregateByLineItemBeacon());

        aggTypes.put("adv_cat", new AggregateByAdvertiserCategory());

        aggTypes.put("li_hour", new AggregateByLineItemHour());

        aggTypes.put("li_mod", new AggregateByLineItemModelScorerType());

        aggTypes.put("prof_bc", new AggregateByProfileBeacon());

        aggTypes.put("behavior", new AggregateByBehavior());

        aggTypes.put("li_site", new AggregateByLineItemSite());

        aggTypes.put("li_tpc", new AggregateByLineItemThirdPartyCost());

        aggTypes.put("li_exp", new AggregateByLineItemExperiment());

        aggTypes.put("li_con", new AggregateByLineItemConcept());

        aggTypes.put("pubac", new AggregateByPublisherAdCode());

        aggTypes.put("pubuc", new AggregateByPublisherURLChannel());

        aggTypes.put("pubcc", new AggregateByPublisherCustomChannel());

        aggTypes.put("pub", new AggregateByPublisher());

        aggTypes.put("pubal", new AggregateByPublisherAdLayout());

        aggTypes.put("pubdt", new AggregateByPublisherDetails());

        aggTypes.put("pubavt", new AggregateByPublisherAdvertiser());

        aggTypes.put("pubaud", new AggregateByPublisherAudition());

        aggTypes.put("pubac_hour", new AggregateByPublisherAdCodeHour());

        aggTypes.put("advmk_min", new AggregateByAdvertiserMarketMinute());

        aggTypes.put("geo", new AggregateByDailyGeo());

        aggTypes.put("sitesec", new AggregateByDailySiteSec());

        aggTypes.put("tag", new AggregateByTag());

        aggTypes.put("tut", new AggregateByTuT());

        aggTypes.put("ev_cat", new AggregateByPartnerEvent());

        aggTypes.put("adaud", new AggregateByAdAudition());

        aggTypes.put("li_dem", new AggregateByLineItemDemographics());
        aggTypes.put("bcn_dem", new AggregateByBeaconDemographics());

        // baseLogTypes and extendedAggTypes must be created before the first
        // addExtendedAggregateType call, which writes to both.
        baseLogTypes = new HashMap<String, String>();

        extendedAggTypes = new HashMap<String, List<ExtendedAggregateType>>();
        // Each wrapper gets a fresh base instance rather than the one stored in aggTypes. Wrappers
        // are grouped under the base instance's getLogType value, so the three built on
        // AggregateByLineItem share one list, in the order engagement, view-summary-limited,
        // Nielsen.
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByAd()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByLineItem()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByLineItemHour()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByLineItemSite()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByLineItemExperiment()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByLineItemConcept()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisher()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisherAdCode()));

        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisherURLChannel()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisherCustomChannel()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisherAdLayout()));

        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisherDetails()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisherAdvertiser()));
        addExtendedAggregateType(new EngagementAggregateType(new AggregateByPublisherAdCodeHour()));

        addExtendedAggregateType(new ViewSummaryLimitedAggregateType(new AggregateByLineItemSite()));
        addExtendedAggregateType(new ViewSummaryLimitedAggregateType(new AggregateByPublisherAdvertiser()));
        addExtendedAggregateType(new ViewSummaryLimitedAggregateType(new AggregateByLineItem()));
        addExtendedAggregateType(new NielsenAggregateType(new AggregateByLineItem()));

        // Runs after all built-in and extended registrations, so @references in the configuration
        // can resolve. It also runs before EXT_AGG_LOG_TYPES is computed, so that set includes the
        // configured names.
        addAggregateTypesFromConfig();

        // Snapshot taken once; names registered later through registerAggregateType do not appear
        // in getLoadToStoreAggLogTypesSet.
        EXT_AGG_LOG_TYPES = ImmutableSet.copyOf(getReportAggLogTypes());
    }

    /**
     * Reads each child container of the AggregateType node as one aggregate named by its key.
     * dimensions, rawMeasures, calcMeasures, compatibleLogTypes and partitionKeyType are required,
     * dbLoad defaults to false, and extendedAggregateTypes is optional. An
     * IllegalArgumentException or MalformedProperty stops the loop and is only logged, so
     * containers processed before the failing one stay registered and later ones are skipped.
     */
    protected static void addAggregateTypesFromConfig() {
        // The sets are replaced even when the node is missing, so the list getters later see empty
        // sets rather than null.
        configAggLogTypes = new HashSet<String>();
        dbConfigAggLogTypes = new HashSet<String>();
        try {
            ContainerProperty root = Config.getInstance().getPropertyNode("AggregateType");
            if (root == null) {
                // No more aggregate types are defined
                return;
            }
            ContainerProperty[] typeContainers = root.getChildContainers();
            for (ContainerProperty typeContainer : typeContainers) {
                String logType = typeContainer.getKeyName();
                String dimensionStr = typeContainer.getValue("dimensions");
                String rawMeasureStr = typeContainer.getValue("rawMeasures");
                String calcMeasureStr = typeContainer.getValue("calcMeasures");
                // A missing column list rejects this aggregate and, through the catch below, every
                // container after it.
                if (dimensionStr == null || rawMeasureStr == null || calcMeasureStr == null) {
                    throw new IllegalArgumentException("Not all columns are specified for " + logType);
                }
                // Each list mixes column names and @aggregate.attribute references; a reference
                // expands in place to the referenced aggregate's whole list.
                int[] dimensionList = getColumns(dimensionStr);
                int[] rawMeasureList = getColumns(rawMeasureStr);
                int[] calcMeasureList = getColumns(calcMeasureStr);
                String compatibleLogTypeStr = typeContainer.getValue("compatibleLogTypes");
                if (compatibleLogTypeStr == null) {
                    throw new IllegalArgumentException("No compatible log types are specified for " + logType);
                }
                // For example "li, @pub.compatibleLogTypes" yields li followed by every name in
                // pub's ETL-compatible list.
                String[] compatibleLogTypes = getArray(compatibleLogTypeStr);
                String partitionKeyTypeStr = typeContainer.getValue("partitionKeyType");
                if (partitionKeyTypeStr == null) {
                    throw new IllegalArgumentException("No partition key type type is specified for " + logType);
                }
                PartitionEntityType partitionKeyType;
                // A reference such as @li.partitionKeyType copies another aggregate's partition
                // type; otherwise only the literal words advertiser and publisher are accepted.
                if (isAttributeReference(partitionKeyTypeStr)) {
                    partitionKeyType = (PartitionEntityType) getAggregateAttribute(partitionKeyTypeStr);
                } else if ("advertiser".equals(partitionKeyTypeStr)) {
                    partitionKeyType = PartitionEntityType.Advertiser;
                } else if ("publisher".equals(partitionKeyTypeStr)) {
                    partitionKeyType = PartitionEntityType.Publisher;
                } else {
                    throw new IllegalArgumentException("Invalid partition type " + partitionKeyTypeStr + " for " + logType);
                }
                int partitionKeyField;
                // Advertiser partitions key on the advertiser id column; every other type,
                // including one copied by reference, keys on the publisher id column.
                if (partitionKeyType.equals(PartitionEntityType.Advertiser)) {
                    partitionKeyField = TableColumnEnum.ADVERTISER_ID.id;
                } else {
                    partitionKeyField = TableColumnEnum.PUBLISHER_ID.id;
                }
                boolean dbLoad = typeContainer.getBoolean("dbLoad", false);
                // The same dimension array is passed for both of the first two array arguments.
                GenericAggregateType aggType = new GenericAggregateType(logType, dimensionList, dimensionList, rawMeasureList, calcMeasureList, compatibleLogTypes, partitionKeyField, partitionKeyType, null,
                        null, dbLoad);
                // put replaces any earlier aggregate of the same name, including a built-in one.
                aggTypes.put(logType, aggType);
                configAggLogTypes.add(logType);
                if (dbLoad) {
                    dbConfigAggLogTypes.add(logType);
                }
                // Optional comma list of wrapper kinds: engagement, viewability, view_summary,
                // view_summary_limited and nielsen. An unknown kind is skipped silently by the
                // continue below.
                String extendedAggregateTypeStr = typeContainer.getValue("extendedAggregateTypes");
                if (extendedAggregateTypeStr != null) {
                    String[] extendedAggregateTypes = getArray(extendedAggregateTypeStr);
                    for (String extendedAggregateType : extendedAggregateTypes) {
                        //Extended aggregate of the configured kind built on top of the generic aggregate.
                        ExtendedAggregateType extAggType;
                        if (extendedAggregateType.equals("engagement")) {
                            extAggType = new EngagementAggregateType(aggType);
                        } else if (extendedAggregateType.equals("viewability")) {
                            extAggType = new ViewabilityAggregateType(aggType);
                        } else if (extendedAggregateType.equals("view_summary")) {
                            extAggType = new ViewSummaryAggregateType(aggType);
                        } else if (extendedAggregateType.equals("view_summary_limited")) {
                            extAggType = new ViewSummaryLimitedAggregateType(aggType);
                        } else if (extendedAggregateType.equals("nielsen")) {
                            extAggType = new NielsenAggregateType(aggType);
                        } else {
                            continue;
                        }
                        // The wrapper is registered in aggTypes and linked to its base before the
                        // read-only check, so even a read-only extended name can be looked up with
                        // getAggregateType.
                        addExtendedAggregateType(extAggType);
                        // Only wrappers whose names are outside READ_ONLY_AGG_LOG_TYPES join the
                        // customer list, and they join the DB list only if the base aggregate has
                        // dbLoad set.
                        if (Arrays.stream(READ_ONLY_AGG_LOG_TYPES).noneMatch(extAggType.getLogType()::equals)) {
                            configAggLogTypes.add(extAggType.getLogType());
                            if (dbLoad) {
                                dbConfigAggLogTypes.add(extAggType.getLogType());
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // The failure is logged, not rethrown, so class loading continues with whatever was
            // registered up to that point.
            logger.error(e, "Cannot load custom aggregate types");
        } catch (MalformedProperty e) {
            logger.error(e, "Cannot load custom aggregate types");
        }
    }

    protected static boolean isAttributeReference(String elem) {
        return elem.startsWith("@");
    }

    /**
     * Splits on commas and trims each element. References that return a String or String[] are
     * added, while a reference to any other attribute kind, such as dimensions, adds nothing.
     * Plain elements are kept as written, so an empty element between two commas becomes an empty
     * name.
     */
    protected static String[] getArray(String value) throws IllegalArgumentException {
        String[] elems = value.split(",");
        ArrayList<String> array = new ArrayList<String>();
        for (String elem : elems) {
            elem = elem.trim();
            if (isAttributeReference(elem)) {
                Object attribute = getAggregateAttribute(elem);
                if (attribute instanceof String) {
                    array.add((String) attribute);
                } else if (attribute instanceof String[]) {
                    Collections.addAll(array, (String[]) attribute);
                }
            } else {
                array.add(elem);
            }
        }
        return array.toArray(new String[array.size()]);
    }

    protected static int[] getColumns(String value) throws IllegalArgumentException {
        String[] elems = value.split(",");
        TIntArrayList array = new TIntArrayList();
        for (String elem : elems) {
            elem = elem.trim();
            if (isAttributeReference(elem)) {
                array.add((int[]) getAggregateAttribute(elem));
            } else {
                array.add(TableColumnEnum.getColumnByName(elem).id);
            }
        }
        return array.toArray();
    }

    protected static Object getAggregateAttribute(String elem) {
        // Strips the @ and splits on dots, so "@li_site.rawMeasures" gives li_site and
        // rawMeasures. Only aggregates already in aggTypes can be referenced, which means a
        // built-in one or a configured one loaded earlier. An unknown name or attribute throws
        // IllegalArgumentException.
        String[] parts = elem.substring(1).split("\\.");
        AggregateType aggType = aggTypes.get(parts[0]);
        if (aggType != null) {
            if (parts[1].equals("dimensions")) {
                return aggType.getDimensionList();
            } else if (parts[1].equals("rawMeasures")) {
                // For an AggregateByLineItemSite instance, the class constants RAW_MEASURE_LIST
                // and CALC_MEASURE_LIST are returned instead of the instance getters' results.
                return (aggType instanceof AggregateByLineItemSite) ? AggregateByLineItemSite.RAW_MEASURE_LIST : aggType.getRawMeasureList();
            } else if (parts[1].equals("calcMeasures")) {
                return (aggType instanceof AggregateByLineItemSite) ? AggregateByLineItemSite.CALC_MEASURE_LIST : aggType.getCalcMeasureList();
            } else if (parts[1].equals("compatibleLogTypes")) {
                return aggType.etlAggCompatibleLogTypes();
            } else if (parts[1].equals("partitionKeyType")) {
                return aggType.getPartitionKeyType();
            } else {
                throw new IllegalArgumentException("Invalid aggregate attribute " + parts[1]);
            }
        } else {
            throw new IllegalArgumentException("Unknown referenced aggregate " + parts[0]);
        }
    }

    /**
     * Unlike the static block and the config loader, this refuses to overwrite: a name already
     * present throws IllegalArgumentException and leaves the registry unchanged.
     */
    public static void registerAggregateType(String logType, AggregateType aggType) {
        if (aggTypes.containsKey(logType)) {
            throw new IllegalArgumentException("Agg Type " + logType + " already registered");
        }
        aggTypes.put(logType, aggType);
    }

    /**
     * isForSAE true selects the partial-scan list, false the fixed report list.
     */
    public static String[] getAggLogTypes(boolean isForSAE) {
        return isForSAE ? ALL_PP_AGG_LOG_TYPES : ALL_REPORT_AGG_LOG_TYPES;
    }

    /**
     * Fixed report names come first in their declared order, then configured names in set order. A
     * configured name that repeats a fixed one appears twice.
     */
    public static String[] getReportAggLogTypes() {
        List<String> list = new ArrayList<String>(ALL_REPORT_AGG_LOG_TYPES.length + configAggLogTypes.size());
        Collections.addAll(list, ALL_REPORT_AGG_LOG_TYPES);
        list.addAll(configAggLogTypes);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the set built at class load from getReportAggLogTypes, with duplicates collapsed by
     * ImmutableSet.copyOf.
     */
    public static Set<String> getLoadToStoreAggLogTypesSet() {
        return EXT_AGG_LOG_TYPES;
    }

    /**
     * Like getReportAggLogTypes, but appends only the configured names marked dbLoad.
     */
    public static String[] getReportAggLogTypesForDbLoad() {
        List<String> list = new ArrayList<>(ALL_REPORT_AGG_LOG_TYPES.length + dbConfigAggLogTypes.size());
        Collections.addAll(list, ALL_REPORT_AGG_LOG_TYPES);
        list.addAll(dbConfigAggLogTypes);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns a fresh array copied from the set, so callers may change it without affecting the
     * registry.
     */
    public static String[] getCustomerAggLogTypes() {
        return configAggLogTypes.toArray(new String[configAggLogTypes.size()]);
    }

    public static String[] getDbCustomerAggLogTypes() {
        return dbConfigAggLogTypes.toArray(new String[dbConfigAggLogTypes.size()]);
    }

    /**
     * Calls DataPlatformReportAggregates.init() before each lookup, then returns null for an
     * unregistered name.
     */
    public static AggregateType getAggregateType(String logType) {
        DataPlatformReportAggregates.init();
        return aggTypes.get(logType);
    }

    /**
     * Registers the wrapper under its own name, appends it to its base's list (creating that list
     * on first use) and records the reverse mapping. Registering the same wrapper name twice
     * replaces the aggTypes and baseLogTypes entries but leaves both objects in the base's list.
     */
    public static void addExtendedAggregateType(ExtendedAggregateType extendedAggType) {
        aggTypes.put(extendedAggType.getLogType(), extendedAggType);
        String baseLogType = extendedAggType.getBaseType().getLogType();
        List<ExtendedAggregateType> types = extendedAggTypes.get(baseLogType);
        if (types == null) {
            types = new ArrayList<ExtendedAggregateType>();
            extendedAggTypes.put(baseLogType, types);
        }
        types.add(extendedAggType);
        baseLogTypes.put(extendedAggType.getLogType(), baseLogType);
    }

    /**
     * Returns a new array in registration order. It returns null, not an empty array, when the
     * name has no extensions or is itself an extended name.
     */
    public static ExtendedAggregateType[] getExtendedAggregateTypes(String logType) {
        List<ExtendedAggregateType> extTypes = extendedAggTypes.get(logType);
        if (extTypes != null) {
            return extTypes.toArray(new ExtendedAggregateType[extTypes.size()]);
        } else {
            return null;
        }
    }

    /**
     * Maps the extended types to their log-type names in the same order; null when there are none.
     */
    public static String[] getExtendedLogTypes(String logType) {
        ExtendedAggregateType[] extAggTypes = getExtendedAggregateTypes(logType);
        if (extAggTypes != null && extAggTypes.length > 0) {
            String[] extLogTypes = new String[extAggTypes.length];
            int i = 0;
            for (ExtendedAggregateType extAggType : extAggTypes) {
                extLogTypes[i++] = extAggType.getLogType();
            }
            return extLogTypes;
        } else {
            return null;
        }
    }

    /**
     * Precondition: logType must be registered, since its base lists are read directly. For a base
     * with extensions, the result is the base's raw measures followed by each extension's in
     * registration order. With 3 base measures and extensions of 2 and 1, the array has 6 entries,
     * copied at offsets 0, 3 and 5.
     */
    public static int[] getFullRawMeasureList(String logType) {
        AggregateType baseType = getAggregateType(logType);
        ExtendedAggregateType[] extTypes = getExtendedAggregateTypes(logType);
        if (extTypes == null || extTypes.length == 0) {
            return baseType.getRawMeasureList();
        } else if (isCombinedAggregate(logType)) {
            // Measures and Dimension are replicated in the li_site aggregate, extended aggregates do not have extra raw measures
            return baseType.getRawMeasureList();
        } else {
            // The first pass sizes the array and the second copies each list at the running
            // offset; both passes must see the same lists for the offsets to line up.
            int size = baseType.getRawMeasureList().length;
            for (ExtendedAggregateType extType : extTypes) {
                size += extType.getRawMeasureList().length;

            }
            int[] rawMeasureList = new int[size];
            System.arraycopy(baseType.getRawMeasureList(), 0, rawMeasureList, 0, baseType.getRawMeasureList().length);
            int offset = baseType.getRawMeasureList().length;
            for (ExtendedAggregateType extType : extTypes) {
                System.arraycopy(extType.getRawMeasureList(), 0, rawMeasureList, offset, extType.getRawMeasureList().length);
                offset += extType.getRawMeasureList().length;
            }
            return rawMeasureList;
        }
    }

    /**
     * Same layout as getFullRawMeasureList applied to the calculated measures, including the
     * shortcut for combined aggregates.
     */
    public static int[] getFullCalcMeasureList(String logType) {
        AggregateType baseType = getAggregateType(logType);
        ExtendedAggregateType[] extTypes = getExtendedAggregateTypes(logType);
        if (extTypes == null || extTypes.length == 0) {
            return baseType.getCalcMeasureList();
        } else if (isCombinedAggregate(logType)) {
            return baseType.getCalcMeasureList();
        } else {
            int size = baseType.getCalcMeasureList().length;
            for (ExtendedAggregateType extType : extTypes) {
                size += extType.getCalcMeasureList().length;

            }
            int[] calcMeasureList = new int[size];
            System.arraycopy(baseType.getCalcMeasureList(), 0, calcMeasureList, 0, baseType.getCalcMeasureList().length);
            int offset = baseType.getCalcMeasureList().length;
            for (ExtendedAggregateType extType : extTypes) {
                System.arraycopy(extType.getCalcMeasureList(), 0, calcMeasureList, offset, extType.getCalcMeasureList().length);
                offset += extType.getCalcMeasureList().length;
            }
            return calcMeasureList;
        }
    }

    /**
     * Null for base types and unknown names.
     */
    public static String getBaseLogType(String logType) {
        return baseLogTypes.get(logType);
    }

    /**
     * Scans only ALL_AGG_LOG_TYPES, so a configured name is not considered unless it appears in
     * that array.
     */
    public static Set<String> getAggLogTypesHavingDim(int dim) {
        HashSet<String> logTypes = new HashSet<String>();
        for (String t : ALL_AGG_LOG_TYPES) {
            AggregateType agg = AggregateType.getAggregateType(t);
            if (ArrayUtil.containsInIntArray(agg.getDimensionList(), dim)) {
                logTypes.add(t);
            }
        }
        return logTypes;
    }

    /**
     * Linear scan by equals; with isForSAE true, the list searched is built from two empty arrays.
     */
    public static boolean isAggLogType(String logType, boolean isForSAE) {
        for (String t : getAggLogTypes(isForSAE)) {
            if (logType.equals(t)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDatalogAggLogType(String logType) {
        for (String t : ALL_AGG_LOG_TYPES) {
            if (logType.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the candidate with the fewest dimensions among those whose dimension list passes
     * ArrayUtil.listContains with cols and whose includesRequiredDimensions accepts cols. The
     * comparison is strict, so on a tie the earlier name wins: dimension counts 5, 3, 3 pick the
     * second. Returns null when no name qualifies.
     */
    public static AggregateType findSmallestCoveringAggType(String[] logTypes, int[] cols) {
        AggregateType bestAggType = null;
        int aggSize = -1;
        for (String logType : logTypes) {
            AggregateType aggType = getAggregateType(logType);
            int[] aggDimList = aggType.getDimensionList();
            if ((bestAggType == null || aggDimList.length < aggSize) && ArrayUtil.listContains(aggDimList, cols)
                    && aggType.includesRequiredDimensions(cols)) {
                aggSize = aggDimList.length;
                bestAggType = aggType;
            }
        }
        return bestAggType;
    }

    /**
     * Returns the first name in array order that passes the same two checks, without comparing
     * sizes; null if none does.
     */
    public static AggregateType findInorderCoveringAggType(String[] logTypes, int[] cols) {
        AggregateType firstAggType = null;
        for (String logType : logTypes) {
            AggregateType aggType = getAggregateType(logType);
            int[] aggDimList = aggType.getDimensionList();
            if (firstAggType == null && ArrayUtil.listContains(aggDimList, cols)
                    && aggType.includesRequiredDimensions(cols)) {
                firstAggType = aggType;
                break;
            }
        }
        return firstAggType;
    }

    /**
     * Precondition: some name must cover cols, because the chosen type is dereferenced. A type
     * without a rollup key list never needs rollup; otherwise rollup is needed when cols fails
     * ArrayUtil.listContains against the rollup keys.
     */
    public static boolean requiresRollup(String[] logTypes, int[] cols) {
        AggregateType bestAggType = findSmallestCoveringAggType(logTypes, cols);
        int[] rollupCols = bestAggType.getRollupKeyList();
        if (rollupCols != null) {
            return !ArrayUtil.listContains(cols, rollupCols);
        }
        return false;
    }

    /**
     * True only for the impression log type and for the impression and bid-request sample log
     * types named by those classes.
     */
    public static boolean compressLog(String logType) {
        return logType.equals(ImpressionLogRecord.getImpressionLogType())
                || logType.equals(ImpressionSampleFilter.getImpressionSampleLogType())
                || logType.equals(BidRequestSampleFilter.getBidSampleFilterLogType());
    }

    /**
     * Checked against psAggCompatibleLogTypes, which is empty by default, so the base
     * implementation returns false for every name.
     */
    public boolean isPsAggregateCompatible(String logType) {
        String[] logTypes = psAggCompatibleLogTypes();
        for (String l : logTypes) {
            if (l.equals(logType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by equals against the subclass's ETL-compatible list.
     */
    public boolean isETLAggregateCompatible(String logType) {
        String[] logTypes = etlAggCompatibleLogTypes();
        for (String l : logTypes) {
            if (l.equals(logType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record-level checks accept every record unless a subclass overrides them.
     */
    public boolean isPsAggregateCompatible(Aggable agg) {
        return true;
    }

    public boolean isETLAggregateCompatible(Aggable agg) {
        return true;
    }

    /**
     * The default nested list is null, which this method treats as having no compatible types.
     */
    public boolean isNestedCompatible(String logType) {
        String[] logTypes = compatibleNestedLogTypes();
        if (logTypes == null) {
            return false;
        }
        for (String l : logTypes) {
            if (l.equals(logType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default paired with the null compatibleNestedLogTypes: depth -1, and getNext below returns
     * no record.
     */
    public int getNestedDepth() {
        return -1;
    }

    public Aggable getNext(int index, ImpressionLogRecord raw) {
        return null;
    }

    public boolean filterOut(Aggable rec) {
        return false;
    }

    /**
     * Accepts any group-by columns by default, so the covering searches then rely only on the
     * dimension check.
     */
    public boolean includesRequiredDimensions(int[] groupByColumns) {
        return true;
    }

    // list of aggregates that are acquired by aggregating other aggregates
    public abstract String[] etlAggCompatibleLogTypes();

    // list of aggregates that are acquired from partially aggregated aggregates
    public String[] psAggCompatibleLogTypes() {
        return new String[0];
    }

    // aggregates acquired from raw logs embedded in nested log
    public String[] compatibleNestedLogTypes() {
        return null;
    }

    /**
     * Null means no rollup keys, which requiresRollup reads as never needing rollup.
     */
    public int[] getRollupKeyList() {
        return null;
    }

    public abstract int[] getKeyList();

    public abstract int[] getDimensionList();

    public abstract int[] getRawMeasureList();

    public abstract int[] getCalcMeasureList();

    public int[] getJoinCalcMeasureList() {
        return new int[0];
    }

    public int[] getJoinRawMeasureList() {
        return new int[0];
    }

    /**
     * The join lists are empty unless overridden, so by default this merges two empty arrays.
     */
    public int[] getAllJoinMeasureList() {
        return ArrayUtil.mergeArrays(getJoinRawMeasureList(), getJoinCalcMeasureList());
    }

    public int[] getAllMeasureList() {
        // A null calculated list is accepted here and yields the raw list alone.
        if (getCalcMeasureList() == null) {
            return getRawMeasureList();
        }
        return ArrayUtil.mergeArrays(getRawMeasureList(), getCalcMeasureList());
    }

    public abstract String getLogType();

    public abstract int getPartitionKeyField();

    public abstract PartitionEntityType getPartitionKeyType();

    public String[] getListSQLs() {
        return null;
    }

    public String getListDatabaseConfig() {
        return null;
    }

    public String getPreGroupByJoinSQL(AggregateQuery query) {
        return null;
    }

    /**
     * Optional behaviour flags that default to enabled; a subclass overrides one to return false.
     */
    public boolean supportInceptionToDateOptimization() {
        return true;
    }

    public boolean archiveHistorical() {
        return true;
    }

    public boolean isIOTRequired() {
        return true;
    }

    public boolean dropStaleRawTables() {
        return true;
    }

    /**
     * Advertiser and Publisher partitions read the configured report schemas, and PPAdvertiser and
     * PPPublisher read getConfiguredPastPerfReportSchemas. Any other partition type gets null.
     */
    public String[] getAvailableReportSchemas() throws MissingPropertyException {
        String[] reportSchemas = null;

        if (getPartitionKeyType() == PartitionEntityType.Advertiser || getPartitionKeyType() == PartitionEntityType.Publisher) {
            reportSchemas = ReportServiceConfigManager.getConfiguredReportSchemas();
        } else if (getPartitionKeyType() == PartitionEntityType.PPAdvertiser || getPartitionKeyType() == PartitionEntityType.PPPublisher) {
            reportSchemas = ReportServiceConfigManager.getConfiguredPastPerfReportSchemas();
        }
        return reportSchemas;
    }

    /**
     * Linear membership tests over the subclass's lists; each call fetches the list again through
     * its getter.
     */
    public boolean isDimension(int column) {
        for (int col : getDimensionList()) {
            if (column == col) {
                return true;
            }
        }
        return false;
    }

    public boolean isRawMeasure(int column) {
        for (int col : getRawMeasureList()) {
            if (column == col) {
                return true;
            }
        }
        return false;
    }

    public boolean isCalcMeasure(int column) {
        for (int col : getCalcMeasureList()) {
            if (column == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get max age of data, -1 mean forever
     */
    public int getMaxAge() {
        return -1;
    }

    /**
     * Collapse support is off by default, with no collapse dimensions or condition.
     */
    public boolean isCollapsible() {
        return false;
    }

    public Map<Integer, Long> getCollapseDimensions() {
        return null;
    }

    public String getCollapseCondition() {
        return null;
    }

    public boolean insertNonZeroOnly() {
        return false;
    }

    /**
     * Defaults to true; the dbLoad flag read from configuration is handed to
     * GenericAggregateType's constructor.
     */
    public boolean isDbLoad() {
        return true;
    }

    public String getRawMeasureSumExpressions(String groupByRel, String logType) {
        // Uses the full raw list of the logType argument, not of this instance, so a base's
        // expressions also cover every extension's measures. No options are passed, so MAX is
        // never chosen here.
        return getRawMeasureExpressions(groupByRel, getFullRawMeasureList(logType), null);
    }

    /**
     * Emits one FUNC(relation.column) AS column term per measure, comma separated, in measure
     * order. Sketch columns use HLL, ApplyMax columns use MAX only when options holds
     * applyMax=true, and all others use SUM. Example: relation g with a plain column a and a
     * sketch column b gives "SUM(g.a) AS a, HLL(g.b) AS b"; an empty measure array gives an empty
     * string.
     */
    public static String getRawMeasureExpressions(String relation, int[] measures, Properties options) {
        StringBuffer buffer = new StringBuffer();
        for (int measure : measures) {
            TableColumnEnum column = TableColumnEnum.getColumnById(measure);
            String colName = column.getName();
            String func = "SUM";
            // The sketch check comes first, so a column that is both a sketch and an ApplyMax
            // column gets HLL.
            if (column.isA(TableColumn.Membership.CardinalitySketchColumn)) {
                func = "HLL";
            } else if (column.isA(TableColumn.Membership.ApplyMaxColumn) && (options != null) && "true".equals(options.getProperty("applyMax"))) {
                func = "MAX";
            }
            // The separator is added only once a term is already present, so the string never
            // starts with a comma.
            buffer.append((buffer.length() > 0) ? ", " : "").append(func).append("(").append(relation).append(".").append(colName).append(") AS ").append(colName);
        }
        return buffer.toString();
    }

    /**
     * Starts with the market time zone column, then each dimension. A time dimension is followed
     * by its market-time-zone column and, when this type's log type is in getUTZInjectedAggTypes,
     * by its user-time-zone column. For dimensions d and x, with d a time column and the type
     * listed: MTZ, d, M(d), U(d), x, where M and U give the columns TableDefinition returns for d.
     */
    public String getDimensionListStr() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(TableColumnEnum.MARKET_TIMEZONE_ID.name);
        // add dimensions
        for (int dimensionId : getDimensionList()) {
            // The time zone column has already been written, so each dimension is preceded by a
            // comma.
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            String name = TableColumnEnum.getColumnById(dimensionId).name;
            buffer.append(name);
            if (TableColumnEnum.getColumnById(dimensionId).isA(TableColumn.Membership.TimeColumn)) {
                buffer.append(", ");
                String nameMtz = TableColumnEnum.getColumnById(TableDefinition.getMarketTimeZoneColumn(dimensionId)).name;
                buffer.append(nameMtz);
                if (getUTZInjectedAggTypes().contains(getLogType())) {
                    buffer.append(", ");
                    String nameUtz = TableColumnEnum.getColumnById(TableDefinition.getUserTimeZoneColumn(dimensionId)).name;
                    buffer.append(nameUtz);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Same column order as getDimensionListStr, but each term is written relation::name AS name.
     * Site-section dimensions, both TLD and plain, are read from tld_collapse::collapse_val
     * instead of the relation.
     */
    public String getCollapseRawSchema(String relation) {
        StringBuffer buffer = new StringBuffer();
        String colName = TableColumnEnum.MARKET_TIMEZONE_ID.name;
        buffer.append(relation).append("::").append(colName).append(" AS ").append(colName);
        // add dimensions
        for (int dimensionId : getDimensionList()) {
            buffer.append(", ");
            // The term starts with an extra space after the comma already appended, unlike the
            // other terms.
            if (TableColumnEnum.getColumnById(dimensionId) == TableColumnEnum.TLD_SITE_SECTION_ID) {
                buffer.append(" tld_collapse::collapse_val AS ").append(TableColumnEnum.TLD_SITE_SECTION_ID.name);
            } else if (TableColumnEnum.getColumnById(dimensionId) == TableColumnEnum.SITE_SECTION_ID) {
                buffer.append(" tld_collapse::collapse_val AS ").append(TableColumnEnum.SITE_SECTION_ID.name);
            } else {
                String name = TableColumnEnum.getColumnById(dimensionId).name;
                buffer.append(relation).append("::").append(name).append(" AS ").append(name);
            }

            if (TableColumnEnum.getColumnById(dimensionId).isA(TableColumn.Membership.TimeColumn)) {
                buffer.append(", ");
                String nameMtz = TableColumnEnum.getColumnById(TableDefinition.getMarketTimeZoneColumn(dimensionId)).name;
                buffer.append(relation).append("::").append(nameMtz).append(" AS ").append(nameMtz);
                if (getUTZInjectedAggTypes().contains(getLogType())) {
                    buffer.append(", ");
                    String nameUtz = TableColumnEnum.getColumnById(TableDefinition.getUserTimeZoneColumn(dimensionId)).name;
                    buffer.append(relation).append("::").append(nameUtz).append(" AS ").append(nameUtz);
                }
            }
        }
        // add measures
        for (int measureId : getFullRawMeasureList(ICA_TLD)) {
            // The measures come from the full raw list of ica_tld, which as a combined aggregate
            // is ica_tld's own raw list, whatever this instance's type.
            buffer.append(", ");
            String name = TableColumnEnum.getColumnById(measureId).name;
            buffer.append(relation).append("::").append(name).append(" AS ").append(name);
        }
        return buffer.toString();
    }

    // Report aggregate log types, including the configured ones, fixed when the class is loaded
    private static final Set<String> EXT_AGG_LOG_TYPES;

    /**
     * Names whose full measure lists are just the base lists; getCollapseRawSchema relies on this
     * for ica_tld.
     */
    public static boolean isCombinedAggregate(String logType) {
        return "li_site".equals(logType) ||
                ICA_TLD.equals(logType);
    }


}
