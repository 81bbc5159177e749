/*
 * With config.file naming a missing path, Config is expected to load no properties, so the default
 * comes back.
 */
package com.oblerex.util.properties;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigMissingFileTest
{
	@Test
	public void noFileMeansNoProperties()
	{
		System.setProperty("config.file", "no/such/config.properties");
		assertEquals("d", Config.getInstance().getProperty("REPORT1.DBConnection.Url", "d"));
	}
}
