/*
 * Serves as the base for aggregate types that add their own measures and log type to an existing
 * aggregate. On each call it delegates keys, dimensions, rollup keys, ETL source log types and
 * partition settings to the base type. The raw and calculated measure lists and the log type are
 * fixed at construction. The engagement, Nielsen and view-summary subclasses build that log type
 * by appending a suffix to the base's.
 */
package com.oblerex.platform.datalog.agg;

import com.oblerex.platform.datalog.PartitionEntityType;

public abstract class ExtendedAggregateType extends AggregateType {

    private final AggregateType baseType;
    private final String logType;
    private final int[] rawMeasureList;
    private final int[] calcMeasureList;

    protected ExtendedAggregateType(AggregateType baseType, String logType, int[] rawMeasureList, int[] calcMeasureList) {
        this.baseType = baseType;
        this.logType = logType;
        this.rawMeasureList = rawMeasureList;
        this.calcMeasureList = calcMeasureList;
    }

    public AggregateType getBaseType() {
        return baseType;
    }

    @Override
    public String[] etlAggCompatibleLogTypes() {
        return baseType.etlAggCompatibleLogTypes();
    }

    @Override
    public int[] getKeyList() {
        return baseType.getKeyList();
    }

    @Override
    public int[] getDimensionList() {
        return baseType.getDimensionList();
    }

    @Override
    public int[] getRollupKeyList() {
        return baseType.getRollupKeyList();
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
        return baseType.getPartitionKeyField();
    }

    @Override
    public PartitionEntityType getPartitionKeyType() {
        return baseType.getPartitionKeyType();
    }
}
