/*
 * Checks under Robolectric that the manifest's application is an AndromoApplication whose static
 * getAppContext() returns the very object its own getApplicationContext() does.
 */
package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest
{
	@Test
	public void manifestApplicationStartsAndSharesItsContext()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AndromoApplication);
		// assertSame compares references, so an equal but distinct context fails.
		assertSame(app.getApplicationContext(), AndromoApplication.getAppContext());
	}
}
