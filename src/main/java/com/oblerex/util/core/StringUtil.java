/*
 * String helpers: tests for null-or-empty and null-or-blank, splitting on any of a set of
 * delimiter characters, joining, and concatenating two arrays. tokenize treats each character of
 * delimiters as its own separator, trims each token and drops those left empty.
 */
package com.oblerex.util.core;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil
{
	public static boolean nullOrEmptyString(String s)
	{
		return s == null || s.isEmpty();
	}

	public static boolean nullOrEmptyOrBlankString(String s)
	{
		// A string of only spaces counts as blank here but not as empty in nullOrEmptyString.
		return s == null || s.trim().isEmpty();
	}

	/**
	 * @return the trimmed, non-empty tokens of s between any of the delimiters
	 */
	public static String[] tokenize(String s, String delimiters)
	{
		List<String> tokens = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
		while (tokenizer.hasMoreTokens())
		{
			// Trimming removes spaces that are not delimiters, so tokenize(" a , ,b", ",") gives
			// [a, b].
			String token = tokenizer.nextToken().trim();
			if (!token.isEmpty())
			{
				tokens.add(token);
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	public static String join(String[] parts, String separator)
	{
		return String.join(separator, parts);
	}

	public static String[] mergeStringArrays(String[] a, String[] b)
	{
		String[] merged = new String[a.length + b.length];
		System.arraycopy(a, 0, merged, 0, a.length);
		System.arraycopy(b, 0, merged, a.length, b.length);
		return merged;
	}
}
