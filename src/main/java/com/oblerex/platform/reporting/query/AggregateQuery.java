/*
 * An empty query type with no fields or methods of its own.
 */
package com.oblerex.platform.reporting.query;

public class AggregateQuery {
}
