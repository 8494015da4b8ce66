package com.fenvivo.kompilasilaguregeska;

/**
 * The kind of player a screen asks the audio service for.
 */
public enum PlayerType
{
	STREAM
}
