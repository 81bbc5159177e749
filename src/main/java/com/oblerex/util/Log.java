/*
 * Holds a shared Logger named "util", created when the class loads.
 */
package com.oblerex.util;

/**
 * Shared loggers.
 */
public class Log
{
	public static final Logger util = new Logger("util");
}
