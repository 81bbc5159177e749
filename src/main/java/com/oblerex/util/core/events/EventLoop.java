/*
 * Keeps a listener list for each topic and, when an event is sent, calls each listener of that
 * topic in turn on the sending thread.
 */
package com.oblerex.util.core.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes events to the listeners of their topic, in the thread that sends the event.
 */
public class EventLoop
{
	private final Map<String, CopyOnWriteArrayList<EventListener>> listeners = new ConcurrentHashMap<String, CopyOnWriteArrayList<EventListener>>();

	public void addEventListener(EventListener listener, String topic)
	{
		// addIfAbsent keeps one registration per listener and topic, so adding a listener twice
		// still delivers each event to it once.
		listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<EventListener>()).addIfAbsent(listener);
	}

	public void event(String topic, String subTopic, Object data)
	{
		// A copy-on-write list lets listeners be added during delivery, while the running loop
		// keeps going over the list as it was when it began.
		for (EventListener listener : listeners.getOrDefault(topic, new CopyOnWriteArrayList<EventListener>()))
		{
			listener.handleEvent(topic, subTopic, data);
		}
	}
}
