/*
 * Adds an AndromoPreferencesFragment to a bare AppCompatActivity under Robolectric and checks that
 * it resumes with a list view but no preference screen.
 */
package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoPreferencesFragmentTest
{
	@Test
	public void showsInAnActivityWithNoEntries()
	{
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
		// commitNow runs the transaction at once and brings the fragment to the resumed activity's
		// state, so the checks below need no looper idling.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		assertTrue(fragment.isResumed());
		assertNotNull(fragment.getListView());
		assertNull(fragment.getPreferenceScreen());
	}
}
