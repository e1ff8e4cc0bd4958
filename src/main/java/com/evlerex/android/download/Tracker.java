/*
 * Provides track, a static method whose body is empty, so calling it does nothing.
 */
package com.evlerex.android.download;

public class Tracker
{
	public static void track(final String url)
	{
	}
}
