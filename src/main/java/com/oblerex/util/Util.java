package com.oblerex.util;

public class Util
{
	/**
	 * @return the calling thread's stack, a frame a line, from the caller of this method down
	 */
	public static String getCurrentStackTrace()
	{
		StackTraceElement[] frames = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < frames.length; i++)
		{
			sb.append(i > 1 ? "\n" : "").append(frames[i]);
		}
		return sb.toString();
	}
}
