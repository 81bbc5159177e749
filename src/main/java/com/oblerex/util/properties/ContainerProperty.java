/*
 * A named group of settings whose keys are the rest of each name after the group's prefix, kept
 * sorted. getChildContainers groups these keys into child nodes by their first dotted segment, and
 * getBoolean accepts only true or false.
 */
package com.oblerex.util.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the settings: the keys below one name, by the rest of their name.
 */
public class ContainerProperty
{
	private final String m_keyName;
	private final TreeMap<String, String> m_values;

	public ContainerProperty(String keyName, TreeMap<String, String> values)
	{
		m_keyName = keyName;
		m_values = values;
	}

	public String getKeyName()
	{
		return m_keyName;
	}

	public ContainerProperty[] getChildContainers()
	{
		List<ContainerProperty> children = new ArrayList<ContainerProperty>();
		TreeMap<String, String> childValues = null;
		String childName = null;
		for (Map.Entry<String, String> entry : m_values.entrySet())
		{
			int dot = entry.getKey().indexOf('.');
			// Keys with no dot, or starting with a dot, are plain values of this node and belong
			// to no child.
			if (dot <= 0)
			{
				continue;
			}
			String name = entry.getKey().substring(0, dot);
			// Sorting keeps a child's keys together, so one pass starts a new child whenever the
			// first segment changes: a.x, a.y and b.z give child a {x, y} and child b {z}.
			if (!name.equals(childName))
			{
				childName = name;
				childValues = new TreeMap<String, String>();
				children.add(new ContainerProperty(name, childValues));
			}
			childValues.put(entry.getKey().substring(dot + 1), entry.getValue());
		}
		return children.toArray(new ContainerProperty[children.size()]);
	}

	public String getValue(String name)
	{
		return m_values.get(name);
	}

	public boolean getBoolean(String name, boolean defaultValue) throws MalformedProperty
	{
		String value = getValue(name);
		if (value == null)
		{
			return defaultValue;
		}
		// Only "true" or "false", ignoring case and surrounding spaces, are accepted; "yes" throws
		// MalformedProperty with the full key and value.
		if (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false"))
		{
			return Boolean.parseBoolean(value.trim());
		}
		throw new MalformedProperty("Not a boolean: " + m_keyName + "." + name + "=" + value);
	}
}
