package com.fenvivo.kompilasilaguregeska;

/**
 * The listener handed to the analytics agent's configuration.
 */
class FlurryCallbacks$1
{
}
