/*
 * An integer setting whose default is kept as text; getIntValue parses the trimmed value and
 * throws when it is not a number.
 */
package com.oblerex.util.properties.keys;

public class IntConfigKey extends StringConfigKey
{
	public IntConfigKey(String key, String description, int defaultValue)
	{
		super(key, description, Integer.toString(defaultValue));
	}

	public int getIntValue()
	{
		return Integer.parseInt(getValue().trim());
	}
}
