/*
 * An empty marker interface that declares no methods.
 */
package com.oblerex.platform.datalog;

public interface Aggable {
}
