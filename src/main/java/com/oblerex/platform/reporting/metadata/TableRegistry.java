/*
 * Holds a registry table's id, name and last-modified date, and implements Timestamped through
 * setLastModifiedDate.
 */
package com.oblerex.platform.reporting.metadata;

import java.util.Date;

/**
 * A table of a report schema, as the table_registry holds it.
 */
public class TableRegistry implements Timestamped {

    /**
     * This class declares no setter for it.
     */
    private Long id;
    private String tableName;
    private Date lastModifiedDate;

    public Long getId() {
        return id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
