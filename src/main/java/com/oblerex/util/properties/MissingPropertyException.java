/*
 * Checked exception for a required setting that has no value.
 */
package com.oblerex.util.properties;

public class MissingPropertyException extends Exception
{
	public MissingPropertyException(String message)
	{
		super(message);
	}
}
