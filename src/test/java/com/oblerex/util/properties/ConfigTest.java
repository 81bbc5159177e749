/*
 * Writes a properties file into a class-level temporary folder, points config.file at it and loads
 * the Config singleton once for all tests. The tests check plain and class-prefixed lookups, typed
 * parsing with defaults, the tree of containers built from dotted keys, and observers of a single
 * key.
 */
package com.oblerex.util.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Config config;

	@BeforeClass
	public static void loadFile() throws Exception
	{
		File file = tmp.newFile("test.properties");
		Files.write(file.toPath(), Arrays.asList("Svc.name=alpha", "Svc.port= 8080 ", "Svc.big=9000000000", "Svc.on=TRUE", "flag=false",
			"Agg.li.dbLoad=True", "Agg.li.measures=clicks", "Agg.li.bad=maybe", "Agg.ad.x.y=1", "Agg.top=1"));
		// Must be set before getInstance loads the file.
		System.setProperty("config.file", file.getPath());
		config = Config.getInstance();
	}

	@Test
	public void readsTheFileNamedByConfigFile()
	{
		assertEquals("alpha", config.getProperty("Svc.name", "d"));
		assertEquals("alpha", config.getClassProperty("Svc", "name", "d"));
		assertEquals("d", config.getClassProperty("Svc", "none", "d"));
	}

	@Test
	public void typedGettersParseOrGiveTheirDefaults()
	{
		// The spaces around 8080 are trimmed before parsing.
		assertEquals(8080, config.getIntClassProperty("Svc", "port", 1));
		assertEquals(1, config.getIntClassProperty("Svc", "none", 1));
		// 9000000000 is beyond int range, so only the long getter can return it.
		assertEquals(9000000000L, config.getLongClassProperty("Svc", "big", 1));
		assertEquals(1L, config.getLongClassProperty("Svc", "none", 1));
		// TRUE parses regardless of case.
		assertTrue(config.getBooleanClassProperty("Svc", "on", false));
		assertTrue(config.getBooleanClassProperty("Svc", "none", true));
		assertFalse(config.getBooleanProperty("flag", true));
		assertTrue(config.getBooleanProperty("none", true));
	}

	@Test
	public void propertyNodeHoldsTheKeysBelowItsName() throws Exception
	{
		// Ag is a prefix of Agg but not a whole key part, so no node exists for it.
		assertNull(config.getPropertyNode("Ag"));
		ContainerProperty[] types = config.getPropertyNode("Agg").getChildContainers();
		// Agg.top has no child keys and is not among the containers, and ad comes before li.
		assertArrayEquals(new String[] { "ad", "li" }, Arrays.stream(types).map(ContainerProperty::getKeyName).toArray());
		// Agg.ad.x.y puts a container x under ad that holds y=1.
		assertEquals("1", types[0].getChildContainers()[0].getValue("y"));
		ContainerProperty li = types[1];
		assertEquals("clicks", li.getValue("measures"));
		assertNull(li.getValue("none"));
		assertTrue(li.getBoolean("dbLoad", false));
		assertTrue(li.getBoolean("none", true));
		try
		{
			// maybe is no boolean, so the getter throws MalformedProperty instead of giving the
			// default.
			li.getBoolean("bad", true);
			fail();
		}
		catch (MalformedProperty expected)
		{
		}
	}

	@Test
	public void setPropertyCallsTheKeysObserversWithTheNewValue()
	{
		List<String> seen = new ArrayList<String>();
		// The observer is tied to the key watched, with topic T and sub-topic S, and gets the new
		// value as its data. When it runs, getProperty already returns that value, and setting
		// other keys does not call it.
		config.addPropertyObserver((topic, subTopic, data) -> seen.add(topic + "/" + subTopic + "/" + data + "=" + config.getProperty("watched", null)),
			"watched", "T", "S");
		config.setProperty("other", "x");
		config.setProperty("watched", "v1");
		assertEquals(Arrays.asList("T/S/v1=v1"), seen);
	}
}
