/*
 * Maps a time column's id to the id of its market or user time zone variant.
 */
package com.oblerex.platform.reporting.metadata;

import com.oblerex.platform.reporting.metadata.column.TableColumnEnum;

public class TableDefinition {

    public static int getMarketTimeZoneColumn(int timeColumnId) {
        // For example, DAY (id 25) is named "day", giving DAY_MTZ (id 26); a column without such a
        // variant throws IllegalArgumentException.
        return TableColumnEnum.getColumnByName(TableColumnEnum.getColumnById(timeColumnId).name + "_mtz").id;
    }

    public static int getUserTimeZoneColumn(int timeColumnId) {
        return TableColumnEnum.getColumnByName(TableColumnEnum.getColumnById(timeColumnId).name + "_utz").id;
    }
}
