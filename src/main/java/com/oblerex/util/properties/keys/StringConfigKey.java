package com.oblerex.util.properties.keys;

import com.oblerex.util.properties.Config;

/**
 * A named setting with its description and default; read from Config when asked.
 */
public class StringConfigKey
{
	private final String m_key;
	private final String m_defaultValue;

	public StringConfigKey(String key, String description, String defaultValue)
	{
		m_key = key;
		m_defaultValue = defaultValue;
	}

	public String getKey()
	{
		return m_key;
	}

	public String getValue()
	{
		return Config.getInstance().getProperty(m_key, m_defaultValue);
	}
}
