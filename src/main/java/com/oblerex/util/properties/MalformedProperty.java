/*
 * Checked exception for a setting whose value has the wrong form.
 */
package com.oblerex.util.properties;

public class MalformedProperty extends Exception
{
	public MalformedProperty(String message)
	{
		super(message);
	}
}
