package com.oblerex.util.sample;

/**
 * Chooses the requests to log.
 */
public interface Sampler
{
	/**
	 * @return true if the current request is to be logged
	 */
	boolean isSelected();
}
