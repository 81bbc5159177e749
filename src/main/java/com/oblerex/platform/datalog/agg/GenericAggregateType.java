/*
 * An aggregate type whose properties are all fixed by constructor arguments and returned as given.
 * The Aggregate* classes and DataPlatformReportAggregates build their aggregates through it, and
 * ExtendedAggregateType wraps one to add measures. Arrays are stored and returned by reference, so
 * a caller that modifies a returned array changes the aggregate's definition.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;

public class GenericAggregateType extends AggregateType {

    private final String logType;
    /**
     * Column ids that identify a row; the Aggregate* classes pass the same array for both keys and
     * dimensions.
     */
    private final int[] keyList;
    private final int[] dimensionList;
    private final int[] rawMeasureList;
    private final int[] calcMeasureList;
    /**
     * Log types this aggregate can be built from, such as "imp" or the log type of an hourly
     * aggregate.
     */
    private final String[] etlAggCompatibleLogTypes;
    private final int partitionKeyField;
    private final PartitionEntityType partitionKeyType;
    /**
     * Null when the aggregate has no rollup keys; otherwise it holds a time column such as HOUR or
     * MINUTE.
     */
    private final int[] rollupKeyList;
    private final String[] compatibleNestedLogTypes;
    /**
     * Whether the aggregate is loaded into the database; the Aggregate* classes and ica_tld pass
     * true.
     */
    private final boolean dbLoad;

    public GenericAggregateType(String logType, int[] keyList, int[] dimensionList, int[] rawMeasureList, int[] calcMeasureList, String[] etlAggCompatibleLogTypes,
            int partitionKeyField, PartitionEntityType partitionKeyType, int[] rollupKeyList, String[] compatibleNestedLogTypes, boolean dbLoad) {
        this.logType = logType;
        this.keyList = keyList;
        this.dimensionList = dimensionList;
        this.rawMeasureList = rawMeasureList;
        this.calcMeasureList = calcMeasureList;
        this.etlAggCompatibleLogTypes = etlAggCompatibleLogTypes;
        this.partitionKeyField = partitionKeyField;
        this.partitionKeyType = partitionKeyType;
        this.rollupKeyList = rollupKeyList;
        this.compatibleNestedLogTypes = compatibleNestedLogTypes;
        this.dbLoad = dbLoad;
    }

    @Override
    public String[] etlAggCompatibleLogTypes() {
        return etlAggCompatibleLogTypes;
    }

    @Override
    public String[] compatibleNestedLogTypes() {
        return compatibleNestedLogTypes;
    }

    @Override
    public int[] getRollupKeyList() {
        return rollupKeyList;
    }

    @Override
    public int[] getKeyList() {
        return keyList;
    }

    @Override
    public int[] getDimensionList() {
        return dimensionList;
    }

    @Override
    public int[] getRawMeasureList() {
        return rawMeasureList;
    }

    @Override
    public int[] getCalcMeasureList() {
        return calcMeasureList;
    }

    @Override
    public String getLogType() {
        return logType;
    }

    @Override
    public int getPartitionKeyField() {
        return partitionKeyField;
    }

    @Override
    public PartitionEntityType getPartitionKeyType() {
        return partitionKeyType;
    }

    @Override
    public boolean isDbLoad() {
        return dbLoad;
    }
}
