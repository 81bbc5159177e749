/*
 * Exercises the Logger's file appenders in a temporary logs directory: the archiver, which rolls
 * app.log by size, and the error appender, which rolls err.log by time. Each test's setup points
 * logging.dir there and keeps at most two archived files. After each test the appenders are
 * removed from the log4j root logger, so they do not write into the next one.
 */
package com.oblerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblerex.util.properties.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerArchiveTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config config = Config.getInstance();
	private final Logger log = new Logger(LoggerArchiveTest.class);
	private File logDir;

	@Before
	public void setUp()
	{
		logDir = new File(tmp.getRoot(), "logs");
		config.setProperty("logging.dir", logDir.getPath());
		config.setProperty("logging.archiver.maxfiles", "2");
	}

	@After
	public void closeAppenders()
	{
		org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
	}

	/** The messages of the files' lines, in order. */
	private static List<String> messages(File... files) throws Exception
	{
		List<String> messages = new ArrayList<String>();
		for (File file : files)
		{
			for (String line : Files.readAllLines(file.toPath()))
			{
				// Keeps the text after the first ': ', which is the message part of each logged
				// line.
				messages.add(line.substring(line.indexOf(": ") + 2));
			}
		}
		return messages;
	}

	private static File[] sorted(File dir)
	{
		File[] files = dir.listFiles();
		// Sorting by name puts the files in a fixed order. The directory must exist, because
		// listFiles gives null otherwise.
		Arrays.sort(files);
		return files;
	}

	@Test
	public void archiverRollsBySizeAndEachRollPurgesAllButTheNewestFiles() throws Exception
	{
		config.setProperty("logging.archiver.maxlength", "100");
		Logger.addArchiverAppender("app.log");
		List<String> logged = new ArrayList<String>();
		for (int i = 0; i < 20; i++)
		{
			logged.add("message " + i);
			log.info("message %s", i);
		}
		File current = new File(logDir, "app.log");
		File[] archived = sorted(new File(logDir, "archive_app.log"));
		assertEquals(2, archived.length);
		List<String> kept = messages(archived[0], archived[1], current);
		// With a 100-byte limit and only two archives kept, the surviving messages must be the
		// newest ones, in their logged order.
		assertEquals(logged.subList(logged.size() - kept.size(), logged.size()), kept);
		assertTrue(current.length() < 100);
		for (File file : archived)
		{
			List<String> lines = Files.readAllLines(file.toPath());
			// This is the length up to the last line, counting one byte for its line break. It
			// must be below 100 while the whole file is at least 100, so a roll happens on the
			// write that reaches the limit.
			long beforeLastLine = file.length() - lines.get(lines.size() - 1).length() - 1;
			assertTrue(file.length() >= 100 && beforeLastLine < 100);
		}
	}

	@Test
	public void errorAppenderTakesErrorsAndAboveRollsByTimeAndItsRollPurges() throws Exception
	{
		config.setProperty("logging.errorappender.enabled", "true");
		config.setProperty("logging.errorappender.maxseconds", "1");
		Logger.addErrorAppender("err.log", "proc7");
		File archive = new File(logDir, "archive_err.log");
		// Three empty files are placed in the archive with modification times of 0, 1 and 2
		// seconds after the epoch, older than any new archive.
		assertTrue(archive.mkdirs());
		for (int i = 0; i < 3; i++)
		{
			File old = new File(archive, "old" + i);
			assertTrue(old.createNewFile() && old.setLastModified(1000L * i));
		}
		// The warning is below the appender's level and never reaches err.log.
		log.warn("w1");
		log.error("e1");
		// Sleeping past the one-second limit makes the next event roll the file.
		Thread.sleep(1100);
		log.fatal("f2");
		File[] archived = sorted(archive);
		// With two files kept, old0 and old1 are purged, and the new archive, which holds e1,
		// sorts before old2.
		assertEquals(new File(archive, "old2"), archived[1]);
		assertEquals(Arrays.asList("e1"), messages(archived[0]));
		assertTrue(Files.readAllLines(archived[0].toPath()).get(0).contains(" (proc7) "));
		assertEquals(Arrays.asList("f2"), messages(new File(logDir, "err.log")));
	}
}
