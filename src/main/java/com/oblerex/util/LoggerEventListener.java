package com.oblerex.util;

import com.oblerex.util.core.events.EventListener;

/**
 * Reloads the logging level overrides when their property changes.
 */
public class LoggerEventListener implements EventListener
{
	public void handleEvent(String topic, String subTopic, Object data)
	{
		Logger.loadOveridesFromProperties();
	}
}
