/*
 * Loads the settings once, on first use, and serves plain, boolean and numeric lookups, keys
 * prefixed by a class name, and groups of dotted keys as ContainerProperty nodes. setProperty
 * changes a value in memory and then calls each observer registered for that exact key, passing it
 * the new value. A missing file leaves the settings empty, while a file that fails to read makes
 * getInstance throw UncheckedIOException.
 */
package com.oblerex.util.properties;

import com.oblerex.util.core.events.EventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The process's settings, read on first use from the properties file named by
 * the system property config.file (config.properties in the working directory
 * by default).
 */
public class Config
{
	/**
	 * Set by the first getInstance call; because getInstance is synchronized, the instance is not
	 * built twice.
	 */
	private static Config s_instance = null;

	private final Properties m_properties = new Properties();
	// key -> { listener, topic, subTopic } of each observer
	private final Map<String, List<Object[]>> m_observers = new HashMap<String, List<Object[]>>();

	public static synchronized Config getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new Config(new File(System.getProperty("config.file", "config.properties")));
		}
		return s_instance;
	}

	private Config(File file)
	{
		// When the path is not a regular file, nothing is loaded and every lookup returns its
		// default.
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				m_properties.load(in);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}

	public String getProperty(String key, String defaultValue)
	{
		return m_properties.getProperty(key, defaultValue);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String value = getProperty(key, null);
		// Case is ignored and only "true" gives true, so a value such as "yes" or "1" reads as
		// false rather than as the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public String getClassProperty(String className, String key, String defaultValue)
	{
		return getProperty(className + "." + key, defaultValue);
	}

	public int getIntClassProperty(String className, String key, int defaultValue)
	{
		String value = getClassProperty(className, key, null);
		// A value that is not an integer throws NumberFormatException and does not fall back to
		// the default.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public long getLongClassProperty(String className, String key, long defaultValue)
	{
		String value = getClassProperty(className, key, null);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public boolean getBooleanClassProperty(String className, String key, boolean defaultValue)
	{
		return getBooleanProperty(className + "." + key, defaultValue);
	}

	/**
	 * @return the node of all keys below name, or null when there are none
	 */
	public ContainerProperty getPropertyNode(String name)
	{
		// The trailing dot keeps key "ab.c" out of node "a"; with name "x.y" and key "x.y.z=1",
		// the node is named "y" and holds z=1.
		String prefix = name + ".";
		TreeMap<String, String> values = new TreeMap<String, String>();
		for (String key : m_properties.stringPropertyNames())
		{
			if (key.startsWith(prefix))
			{
				values.put(key.substring(prefix.length()), m_properties.getProperty(key));
			}
		}
		return values.isEmpty() ? null : new ContainerProperty(name.substring(name.lastIndexOf('.') + 1), values);
	}

	public synchronized void addPropertyObserver(EventListener listener, String key, String topic, String subTopic)
	{
		// Each call adds an entry, so the same listener registered twice for one key is called
		// twice.
		m_observers.computeIfAbsent(key, k -> new ArrayList<Object[]>()).add(new Object[] { listener, topic, subTopic });
	}

	public void setProperty(String key, String value)
	{
		// The value is stored before observers run, so an observer that reads the key sees the new
		// value.
		m_properties.setProperty(key, value);
		List<Object[]> observers;
		synchronized (this)
		{
			// The list is copied under the lock and the listeners run outside it, so observers
			// added during delivery don't change the loop and the lock is not held while listeners
			// run.
			observers = new ArrayList<Object[]>(m_observers.getOrDefault(key, new ArrayList<Object[]>()));
		}
		for (Object[] observer : observers)
		{
			((EventListener) observer[0]).handleEvent((String) observer[1], (String) observer[2], value);
		}
	}
}
