package com.fenvivo.kompilasilaguregeska;

/**
 * Singleton created once the application has started, through its Holder.
 */
public class StartupSingleton
{
	static class Holder
	{
		static final StartupSingleton INSTANCE = new StartupSingleton();
	}

	private StartupSingleton()
	{
	}
}
