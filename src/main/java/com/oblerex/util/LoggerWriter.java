/*
 * Buffers the characters written to it and sends each finished line to the logger at info, without
 * its newline. flush and close also log a partial line, so text with no final newline is not lost.
 */
package com.oblerex.util;

import java.io.Writer;

/**
 * A writer that logs each line written to it at info.
 */
public class LoggerWriter extends Writer
{
	private final Logger logger;
	private final StringBuilder line = new StringBuilder();

	public LoggerWriter(Logger logger)
	{
		this.logger = logger;
	}

	@Override
	public void write(char[] cbuf, int off, int len)
	{
		for (int i = off; i < off + len; i++)
		{
			if (cbuf[i] == '\n')
			{
				logLine();
			}
			else
			{
				line.append(cbuf[i]);
			}
		}
	}

	@Override
	public void flush()
	{
		if (line.length() > 0)
		{
			logLine();
		}
	}

	@Override
	public void close()
	{
		flush();
	}

	private void logLine()
	{
		int end = line.length();
		// Dropping one trailing carriage return makes "ab\r\n" log as "ab", the same as "ab\n".
		if (end > 0 && line.charAt(end - 1) == '\r')
		{
			end--;
		}
		logger.info(line.substring(0, end));
		line.setLength(0);
	}
}
