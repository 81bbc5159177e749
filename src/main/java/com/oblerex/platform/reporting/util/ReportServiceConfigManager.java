/*
 * Reads report service settings from Config: the database config name, which falls back to
 * REPORT1, and two comma-separated schema lists that must be set. Both list getters go through
 * getSchemas, which throws MissingPropertyException when the key is absent and otherwise trims the
 * value and splits it on commas.
 */
package com.oblerex.platform.reporting.util;

import com.oblerex.util.properties.Config;
import com.oblerex.util.properties.MissingPropertyException;

public class ReportServiceConfigManager {

    /**
     * @return the config name of the default report schema
     */
    public static String getDatabaseConfig() {
        return Config.getInstance().getProperty("ReportService.DatabaseConfig", "REPORT1");
    }

    public static String[] getConfiguredReportSchemas() throws MissingPropertyException {
        return getSchemas("ReportService.ReportSchemas");
    }

    public static String[] getConfiguredPastPerfReportSchemas() throws MissingPropertyException {
        return getSchemas("ReportService.PastPerfReportSchemas");
    }

    private static String[] getSchemas(String key) throws MissingPropertyException {
        String schemas = Config.getInstance().getProperty(key, null);
        if (schemas == null) {
            throw new MissingPropertyException("No " + key + " is set");
        }
        // Spaces around commas are dropped, so " a , b,c " gives [a, b, c]; a value of only spaces
        // gives one empty string.
        return schemas.trim().split("\\s*,\\s*");
    }
}
