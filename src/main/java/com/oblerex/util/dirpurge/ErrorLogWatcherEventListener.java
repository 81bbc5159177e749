package com.oblerex.util.dirpurge;

import com.oblerex.util.Logger;

import java.io.File;

/**
 * Purges the error log archive folder like {@link LogWatcherEventListener} does the log archive.
 */
public class ErrorLogWatcherEventListener extends LogWatcherEventListener
{
	@Override
	protected File getArchiveDir()
	{
		return Logger.s_errorArchiveDir;
	}
}
