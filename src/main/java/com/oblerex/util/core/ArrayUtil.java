/*
 * Int array helpers: a linear membership test, a test that every item is present, and joining two
 * arrays into a new one with a's elements first.
 */
package com.oblerex.util.core;

public class ArrayUtil
{
	public static boolean containsInIntArray(int[] list, int item)
	{
		for (int elem : list)
		{
			if (elem == item)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when every one of items is in list
	 */
	public static boolean listContains(int[] list, int[] items)
	{
		// An empty items array skips the loop and gives true; each duplicate is checked on its
		// own, so {2,2} in {2} is true.
		for (int item : items)
		{
			if (!containsInIntArray(list, item))
			{
				return false;
			}
		}
		return true;
	}

	public static int[] mergeArrays(int[] a, int[] b)
	{
		int[] merged = new int[a.length + b.length];
		System.arraycopy(a, 0, merged, 0, a.length);
		System.arraycopy(b, 0, merged, a.length, b.length);
		return merged;
	}
}
