/*
 * Captures what LoggerTest's own logger sends to log4j as one line per event: the level, the
 * rendered message, the throwable's message after !, and the MDC user id after @. The tests
 * compare those lines and the per-level counters. They cover the message overloads, level
 * filtering, levels set by name or through the logging.levels property, the logged-in account, and
 * the Writer view.
 */
package com.oblerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblerex.product.account.data.Account;
import com.oblerex.product.account.data.AccountContextManager;
import com.oblerex.util.properties.Config;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest
{
	static class Early
	{
	}

	private final List<String> lines = new ArrayList<String>();
	private final Logger log = new Logger(LoggerTest.class);

	@Before
	public void captureLog()
	{
		log.setLevel(Level.TRACE);
		// Turning additivity off and clearing the appenders leaves the capture below as the only
		// output, so root appenders and earlier tests add nothing.
		log._logger.setAdditivity(false);
		log._logger.removeAllAppenders();
		log._logger.addAppender(new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent e)
			{
				String m = e.getRenderedMessage();
				// The expected lines show an INFO event after the plain fatal calls. Its text
				// names Logger's fatal method and holds this class's stack frames, so it is
				// reduced to <stack> to keep the comparison stable.
				if (m.startsWith(Logger.class.getName() + ".fatal(") && m.contains("\n" + LoggerTest.class.getName() + "."))
				{
					m = "<stack>";
				}
				Object uid = e.getMDC("userid");
				lines.add(e.getLevel() + " " + m + (e.getThrowableInformation() == null ? "" : " !" + e.getThrowableInformation().getThrowable().getMessage())
					+ (uid == null ? "" : " @" + uid));
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		});
	}

	private static Map<String, Long> counts()
	{
		// A TreeMap orders the levels by name, which fixes the text compared in the tests.
		Map<String, Long> counts = new TreeMap<String, Long>();
		Logger.getCounters().forEach((level, counter) -> counts.put(level, counter.getCount()));
		return counts;
	}

	private static String countedSince(Map<String, Long> before)
	{
		Map<String, Long> counts = counts();
		// Every level present now must also have been present before, since its earlier count is
		// unboxed.
		counts.replaceAll((level, n) -> n - before.get(level));
		return counts.toString();
	}

	private static Level level(String category)
	{
		return org.apache.log4j.Logger.getLogger(category).getLevel();
	}

	@Test
	public void logsAndCountsEachLevelsCalls()
	{
		Map<String, Long> before = counts();
		Exception t = new Exception("boom");
		log.trace("t1"); log.trace("t%s", 2); log.trace("t3", t); log.trace(t, "t%s", 4);
		log.debug("d1"); log.debug("d%s", 2); log.debug("d3", t); log.debug(t, "d%s", 4);
		// A throwable alone logs its own message, so log.info(t) gives INFO boom.
		log.info("i1"); log.info("i%s", 2); log.info("i3", t); log.info(t, "i%s", 4); log.info(t, "i5"); log.info(t);
		log.warn("w1"); log.warn("w%s", 2); log.warn("w3", t); log.warn(t, "w%s", 4); log.warn(t, "w5"); log.warn(t);
		log.error("e1"); log.error("e%s", 2); log.error("e3", t); log.error(t, "e%s", 4); log.error(t, "e5"); log.error(t);
		log.fatal("f1"); log.fatal("f%s", 2); log.fatal("f3", t); log.fatal(t, "f%s", 4); log.fatal(t, "f5"); log.fatal(t);
		assertEquals(Arrays.asList("TRACE t1", "TRACE t2", "TRACE t3 !boom", "TRACE t4 !boom",
			"DEBUG d1", "DEBUG d2", "DEBUG d3 !boom", "DEBUG d4 !boom",
			"INFO i1", "INFO i2", "INFO i3 !boom", "INFO i4 !boom", "INFO i5 !boom", "INFO boom !boom",
			"WARN w1", "WARN w2", "WARN w3 !boom", "WARN w4 !boom", "WARN w5 !boom", "WARN boom !boom",
			"ERROR e1", "ERROR e2", "ERROR e3 !boom", "ERROR e4 !boom", "ERROR e5 !boom", "ERROR boom !boom",
			"FATAL f1", "INFO <stack>", "FATAL f2", "INFO <stack>", "FATAL f3 !boom", "FATAL f4 !boom", "FATAL f5 !boom", "FATAL boom !boom"), lines);
		// info is 6, matching the six calls, so the INFO <stack> events after fatal are not
		// counted.
		assertEquals("{debug=4, error=6, fatal=6, info=6, trace=4, warn=6}", countedSince(before));
	}

	@Test
	public void callsBelowTheLevelAreNeitherLoggedNorCounted()
	{
		// Below ERROR, calls are dropped before the counters are touched.
		log.setLevel(Level.ERROR);
		Map<String, Long> before = counts();
		Exception t = new Exception("boom");
		log.trace("t%s", 1); log.trace(t, "t"); log.debug("d"); log.debug("d", t); log.info("i"); log.info(t, "i%s", 1); log.warn("w"); log.warn(t);
		log.error("e");
		assertEquals(Arrays.asList("ERROR e"), lines);
		assertEquals("{debug=0, error=1, fatal=0, info=0, trace=0, warn=0}", countedSince(before));
	}

	@Test
	public void logByCategoryNameAndLevelName()
	{
		// Level names must be upper case: warn is refused and nothing is logged.
		assertTrue(Logger.log(LoggerTest.class.getName(), "WARN", "by name"));
		assertFalse(Logger.log(LoggerTest.class.getName(), "warn", ""));
		assertEquals(Arrays.asList("WARN by name"), lines);
	}

	@Test
	public void setLogLevelsAppliesAWellFormedExpressionOnly()
	{
		// Pairs are name:level, split at commas with spaces trimmed. Level names may be lower case
		// here, and the unknown loud gives ERROR.
		assertTrue(Logger.setLogLevels("lv.a:debug, lv.b : WARN ,lv.c:loud"));
		assertEquals(Arrays.asList(Level.DEBUG, Level.WARN, Level.ERROR), Arrays.asList(level("lv.a"), level("lv.b"), level("lv.c")));
		// An entry without a colon makes the whole expression invalid, so setLogLevels applies
		// none of it and lv.a stays at DEBUG.
		assertNull(Logger.tokenize("lv.a:trace,lv.b"));
		assertFalse(Logger.setLogLevels("lv.a:trace,lv.b"));
		assertEquals(Level.DEBUG, level("lv.a"));
	}

	@Test
	public void newLoggerTakesTheLevelSetBeforeIt()
	{
		Logger.setLogLevels(Early.class.getName() + ":trace");
		// The level set earlier must be applied again when the Logger is created.
		org.apache.log4j.Logger.getLogger(Early.class).setLevel(null); // as a log4j reconfiguration leaves it
		assertTrue(new Logger(Early.class).isTraceEnabled());
	}

	@Test
	public void levelsFollowTheLoggingLevelsProperty()
	{
		Config.getInstance().setProperty("logging.levels", "lv.p:debug");
		// After registration, each change to logging.levels is applied at once.
		Logger.registerLoggerParameterListener();
		assertEquals(Level.DEBUG, level("lv.p"));
		Config.getInstance().setProperty("logging.levels", "lv.p:error");
		assertEquals(Level.ERROR, level("lv.p"));
	}

	@Test
	public void infoCarriesTheLoggedInAccount()
	{
		log.info("anonymous");
		// A logged-in account puts uid:42 into the MDC for info calls. The finally block clears
		// both so later tests log anonymously.
		AccountContextManager.getInstance().setLoginAccount(new Account(42L));
		try
		{
			log.info("signed in");
		}
		finally
		{
			AccountContextManager.getInstance().setLoginAccount(null);
			MDC.remove("userid");
		}
		assertEquals(Arrays.asList("INFO anonymous", "INFO signed in @uid:42"), lines);
	}

	@Test
	public void writerLogsEachLineAtInfo() throws Exception
	{
		Writer w = log.toWriter();
		// The writer logs each complete line, and the partial thr waits for more text. % is
		// written as is, not read as a format.
		w.write("one\ntwo 100%\nthr");
		w.write("ee");
		// flush sends the pending three, and close sends four.
		w.flush();
		w.write("four");
		w.close();
		assertEquals(Arrays.asList("INFO one", "INFO two 100%", "INFO three", "INFO four"), lines);
	}
}
