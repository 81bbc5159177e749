/*
 * An Oracle 10g Hibernate dialect with no changes of its own.
 */
package com.oblerex.db;

import org.hibernate.dialect.Oracle10gDialect;

public class TurnHBOracleDialect extends Oracle10gDialect {
}
