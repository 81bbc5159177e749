/*
 * A boolean setting whose default is kept as text; getBool gives true only for "true", ignoring
 * case and surrounding spaces.
 */
package com.oblerex.util.properties.keys;

public class BooleanConfigKey extends StringConfigKey
{
	public BooleanConfigKey(String key, String description, boolean defaultValue, boolean dynamic)
	{
		super(key, description, Boolean.toString(defaultValue));
	}

	public boolean getBool()
	{
		return Boolean.parseBoolean(getValue().trim());
	}
}
