/*
 * Checks the shutdown path of Logger. Once setSendFatalEvent is called, each fatal call posts a
 * ShutdownProcess/now event. Once registerLoggerParameterListener runs, an OutOfMemoryError logged
 * as an error also posts that event and frees the emergency pool's reserve. The listener records
 * the scheduler's wait flag at the moment each event arrives.
 */
package com.oblerex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.oblerex.platform.service.EmergencyMemoryPool;
import com.oblerex.platform.service.ServiceManager;
import com.oblerex.util.core.events.EventSingleton;
import com.oblerex.util.scheduler.SchedulerModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LoggerShutdownTest
{
	/** The emergency pool's memory, null once freed. */
	private static Object emergencyMemory() throws Exception
	{
		// Read through reflection, because the reserve field is private.
		Field reserve = EmergencyMemoryPool.class.getDeclaredField("reserve");
		reserve.setAccessible(true);
		return reserve.get(ServiceManager.getInstance().getEmergencyMemoryPool());
	}

	@Test
	public void fatalAndOutOfMemorySendTheShutdownEvent() throws Exception
	{
		List<String> events = new ArrayList<String>();
		EventSingleton.getEventLoop().addEventListener((topic, subTopic, data) -> events.add(topic + "/" + subTopic + " wait=" + SchedulerModule.isWaitForJobsToComplete()),
			"ShutdownProcess");
		Logger log = new Logger(LoggerShutdownTest.class);
		// Logged before setSendFatalEvent, so no event is expected from it.
		log.fatal("before setSendFatalEvent");
		Logger.setSendFatalEvent();
		// Both fatal events still record wait=true after this, while the out-of-memory event
		// records false.
		SchedulerModule.setWaitForJobsToComplete(false);
		log.fatal("fatal %s", 1);
		log.fatal(new IllegalStateException("test"), "fatal %s", 2);
		assertEquals(Arrays.asList("ShutdownProcess/now wait=true", "ShutdownProcess/now wait=true"), events);
		assertNotNull(emergencyMemory());

		// The listener is not registered yet, so this error posts no event and keeps the reserve.
		log.error("before registerLoggerParameterListener", new OutOfMemoryError("test"));
		Logger.registerLoggerParameterListener(); // logging.quitonoutofmemory: true by default
		log.error(new OutOfMemoryError("test"), "out of %s", "memory");
		assertEquals(Arrays.asList("ShutdownProcess/now wait=true", "ShutdownProcess/now wait=true", "ShutdownProcess/now wait=false"), events);
		assertNull(emergencyMemory());
	}
}
