package com.oblerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblerex.util.core.events.EventSingleton;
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
				messages.add(line.substring(line.indexOf(": ") + 2));
			}
		}
		return messages;
	}

	private static File[] sorted(File dir)
	{
		File[] files = dir.listFiles();
		Arrays.sort(files);
		return files;
	}

	@Test
	public void archiverRollsBySizeAndItsWatcherKeepsTheNewestFiles() throws Exception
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
		File archive = new File(logDir, "archive_app.log");
		File[] archived = sorted(archive);
		List<File> all = new ArrayList<File>(Arrays.asList(archived));
		all.add(current);
		assertEquals(logged, messages(all.toArray(new File[0])));
		assertTrue(current.length() < 100);
		for (File file : archived)
		{
			List<String> lines = Files.readAllLines(file.toPath());
			long beforeLastLine = file.length() - lines.get(lines.size() - 1).length() - 1;
			assertTrue(file.length() >= 100 && beforeLastLine < 100);
		}

		EventSingleton.getEventLoop().event("LogWatcherTopic", null, null);
		assertEquals(Arrays.asList(archived).subList(archived.length - 2, archived.length), Arrays.asList(sorted(archive)));
	}

	@Test
	public void errorAppenderTakesErrorsAndAboveRollsByTimeAndItsWatcherPurges() throws Exception
	{
		config.setProperty("logging.errorappender.enabled", "true");
		config.setProperty("logging.errorappender.maxseconds", "1");
		Logger.addErrorAppender("err.log", "proc7");
		log.warn("w1");
		log.error("e1");
		Thread.sleep(1100);
		log.fatal("f2");
		File archive = new File(logDir, "archive_err.log");
		File[] archived = archive.listFiles();
		assertEquals(Arrays.asList("e1"), messages(archived));
		assertTrue(Files.readAllLines(archived[0].toPath()).get(0).contains(" (proc7) "));
		assertEquals(Arrays.asList("f2"), messages(new File(logDir, "err.log")));

		for (int i = 0; i < 3; i++)
		{
			File old = new File(archive, "old" + i);
			assertTrue(old.createNewFile() && old.setLastModified(1000L * i));
		}
		EventSingleton.getEventLoop().event("ErrorLogWatcherTopic", null, null);
		assertEquals(Arrays.asList(archived[0], new File(archive, "old2")), Arrays.asList(sorted(archive)));
	}
}
