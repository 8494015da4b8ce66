package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent, which can't be had here under these names. It takes
 * the application's version and configuration and reports nothing anywhere.
 */
public class a
{
	/** The agent's configuration: listener, log switch, log level and further options. */
	public static class a_2
	{
		public static Object a;
		public boolean b;
		public int c;
		public boolean d;
		public boolean e;
		public long f;
		public boolean g;
		public int h;
	}

	public static void a(String versionName)
	{
	}

	public static void a(Object listener, boolean logEnabled, int logLevel, boolean d, boolean e, long f, boolean g, int h,
			Context context, String apiKey)
	{
	}
}
