package com.fenvivo.kompilasilaguregeska;

import com.flurry.android.FlurryAgentListener;

/**
 * The listener handed to the analytics agent's configuration.
 */
class FlurryListener implements FlurryAgentListener
{
	@Override
	public void onSessionStarted()
	{
	}
}
