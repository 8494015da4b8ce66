/*
 * Preference screen fragment whose onCreatePreferences loads nothing, so the screen shows no
 * preference entries.
 */
package com.fenvivo.kompilasilaguregeska;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		//	No preferences to load
	}
}
