package com.fenvivo.kompilasilaguregeska;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: `mvn -q test -Dtest=AppStart` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Started " + app.getClass().getName() + " (" + app.getString(R.string.app_name) + "), "
				+ "getAppContext() = " + AndromoApplication.getAppContext());
	}
}
