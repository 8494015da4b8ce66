package com.fenvivo.kompilasilaguregeska;

/**
 * Application-wide singleton, created on first use through its Holder.
 */
public class WhiteNoise
{
	static class Holder
	{
		static final WhiteNoise INSTANCE = new WhiteNoise();
	}

	private WhiteNoise()
	{
	}
}
