/*
 * Lets code set a last-modified date on any implementing object.
 */
package com.oblerex.platform.reporting.metadata;

import java.util.Date;

public interface Timestamped {

    void setLastModifiedDate(Date date);
}
