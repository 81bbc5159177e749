/*
 * Declares the memberships that mark a column as a time, cardinality sketch or apply-max column.
 */
package com.oblerex.platform.reporting.metadata.column;

public interface TableColumn {

    enum Membership {
        TimeColumn, CardinalitySketchColumn, ApplyMaxColumn
    }
}
