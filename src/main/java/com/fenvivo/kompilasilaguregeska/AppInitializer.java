package com.fenvivo.kompilasilaguregeska;

/**
 * Start-up step that AndromoApplication runs once its context and resources are set.
 */
public class AppInitializer
{
	public static void init()
	{
		//	Nothing more to set up at start
	}
}
