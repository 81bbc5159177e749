/*
 * Kinds of entity whose id an aggregate type is partitioned by.
 */
package com.oblerex.platform.datalog;

public enum PartitionEntityType {
    Advertiser, Publisher, PPAdvertiser, PPPublisher
}
