/*
 * Callback that receives an event's topic, sub-topic and payload.
 */
package com.oblerex.util.core.events;

public interface EventListener
{
	void handleEvent(String topic, String subTopic, Object data);
}
