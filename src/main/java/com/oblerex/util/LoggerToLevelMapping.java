package com.oblerex.util;

import org.apache.log4j.Level;

/**
 * A logging category and the level set on it, if any.
 */
public class LoggerToLevelMapping
{
	private final String name;
	private final Level level;

	public LoggerToLevelMapping(String name)
	{
		this(name, null);
	}

	public LoggerToLevelMapping(String name, Level level)
	{
		this.name = name;
		this.level = level;
	}

	public Level getLevel()
	{
		return level;
	}

	/**
	 * Puts this mapping's level, when it has one, on the log4j logger of its name.
	 */
	public void ensureLoggerAssociation()
	{
		if (level != null)
		{
			org.apache.log4j.Logger.getLogger(name).setLevel(level);
		}
	}
}
