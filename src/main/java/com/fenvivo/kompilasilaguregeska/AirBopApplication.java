package com.fenvivo.kompilasilaguregeska;

import android.app.Application;

/**
 * Stand-in for the application class of the AirBop push-notification service, which can't be had
 * here: a plain Application, so AndromoApplication has its base.
 */
public class AirBopApplication extends Application
{
}
