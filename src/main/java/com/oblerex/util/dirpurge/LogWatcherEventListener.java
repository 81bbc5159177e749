package com.oblerex.util.dirpurge;

import com.oblerex.util.Logger;
import com.oblerex.util.core.events.EventListener;
import com.oblerex.util.properties.keys.IntConfigKey;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * On each event, deletes the oldest files of the log archive folder until at most
 * logging.archiver.maxfiles remain.
 */
public class LogWatcherEventListener implements EventListener
{
	private static final IntConfigKey MaxFiles = new IntConfigKey("logging.archiver.maxfiles", "The maximum number of files kept in a log archive directory.", 10);

	public void handleEvent(String topic, String subTopic, Object data)
	{
		File dir = getArchiveDir();
		File[] files = dir == null ? null : dir.listFiles(File::isFile);
		if (files == null)
		{
			return;
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		for (int i = 0; i < files.length - MaxFiles.getIntValue(); i++)
		{
			files[i].delete();
		}
	}

	/**
	 * @return the folder to purge
	 */
	protected File getArchiveDir()
	{
		return Logger.s_archiveDir;
	}
}
