package com.oblerex.util.core.events;

public class EventSingleton
{
	private static final EventLoop s_eventLoop = new EventLoop();

	/**
	 * @return the process's one event loop
	 */
	public static EventLoop getEventLoop()
	{
		return s_eventLoop;
	}
}
