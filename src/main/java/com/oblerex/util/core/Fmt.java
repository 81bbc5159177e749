/*
 * Formats args into fmt with String.format under the default locale.
 */
package com.oblerex.util.core;

public class Fmt
{
	public static String S(String fmt, Object... args)
	{
		return String.format(fmt, args);
	}
}
