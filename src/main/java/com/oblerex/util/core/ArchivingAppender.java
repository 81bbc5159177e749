package com.oblerex.util.core;

import com.oblerex.util.Logger;
import com.oblerex.util.core.events.EventSingleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A file appender that moves its file into an archive folder, under a time-stamped name, once the file
 * reaches a size or has been open for a number of seconds, and then starts a new file.
 */
public class ArchivingAppender extends FileAppender
{
	/** The last time stamp given to an archived file: each is later than the one before, so names are unique. */
	private static final AtomicLong s_lastStamp = new AtomicLong();

	private final File archiveDir;
	private final int maxSize;
	private final int maxSeconds;
	private long openedAt;

	public ArchivingAppender(Layout layout, File logDir, String fileName, File archiveDir, int maxSize) throws IOException
	{
		this(layout, logDir, fileName, archiveDir, maxSize, 0);
	}

	/**
	 * @param maxSeconds roll the file once it has been open this long; 0 or less: roll by size only
	 */
	public ArchivingAppender(Layout layout, File logDir, String fileName, File archiveDir, int maxSize, int maxSeconds) throws IOException
	{
		this.archiveDir = archiveDir;
		this.maxSize = maxSize;
		this.maxSeconds = maxSeconds;
		setLayout(layout);
		logDir.mkdirs();
		open(new File(logDir, fileName).getPath());
	}

	@Override
	public void append(LoggingEvent event)
	{
		File file = new File(fileName);
		if (maxSeconds > 0 && System.currentTimeMillis() - openedAt >= maxSeconds * 1000L && file.length() > 0)
		{
			roll();
		}
		super.append(event);
		if (file.length() >= maxSize)
		{
			roll();
		}
	}

	private void open(String path) throws IOException
	{
		setFile(path, true, bufferedIO, bufferSize);
		openedAt = System.currentTimeMillis();
	}

	private void roll()
	{
		String path = fileName;
		File file = new File(path);
		closeFile();
		long stamp = s_lastStamp.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1));
		File archived = new File(archiveDir, file.getName() + "." + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date(stamp)));
		try
		{
			archiveDir.mkdirs();
			Files.move(file.toPath(), archived.toPath());
			EventSingleton.getEventLoop().event(archiveDir.equals(Logger.s_errorArchiveDir) ? "ErrorLogWatcherTopic" : "LogWatcherTopic", null, null);
		}
		catch (IOException e)
		{
			errorHandler.error("Could not move " + path + " to " + archived, e, ErrorCode.GENERIC_FAILURE);
		}
		try
		{
			open(path);
		}
		catch (IOException e)
		{
			errorHandler.error("Could not open " + path, e, ErrorCode.FILE_OPEN_FAILURE);
		}
	}
}
