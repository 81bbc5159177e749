package com.oblerex.util.sample;

/**
 * Selects every request.
 */
public class FullSampler implements Sampler
{
	public boolean isSelected()
	{
		return true;
	}
}
