package com.squareup.a;

/**
 * Stand-in for a shared event bus, which can't be had here under this name: the one shared
 * instance the application keeps.
 */
public class a
{
	public static final a a = new a();
}
