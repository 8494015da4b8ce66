package com.fenvivo.kompilasilaguregeska;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

/**
 * Custom application class.
 * Container for context to allow application class static access to "global" data.
 */
public class AndromoApplication extends AirBopApplication
{
	//	Make the application context available to anything that needs it.
	private static Context appContext = null;
	/**
	 * Returns null until onCreate has run, so callers that run earlier get no context.
	 */
	public static Context getAppContext()
	{
		return appContext;
	}

	private a eventBus;

	//	Application resources
	private static Resources resources;

	// Called very early (soon after our application class is instantiated).
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Must follow super.attachBaseContext, because MultiDex needs the base context. It must
		// also run before onCreate, so classes in secondary dex files can be loaded by then.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		//	Keep a reference to the shared instance
		eventBus = a.a;

		//	Cache application resources
		resources = getResources();

		//	Save the application context for static access
		appContext = getApplicationContext();

		//	Make sure the singleton is created
		WhiteNoise whiteNoise = WhiteNoise.Holder.INSTANCE;

		//	Configure Flurry
		FlurryAgent.setVersionName("5.0.11");

		//	Flurry settings
		FlurryAgent.Builder builder = new FlurryAgent.Builder();
		builder.withLogEnabled(false);
		builder.withLogLevel(Log.VERBOSE);
		builder.withListener(new FlurryListener());

		//	Initialize the Flurry Agent with the given configuration and our API key
		builder.build(this, "YOUR_FLURRY_API_KEY");

		// Runs after appContext and resources are set, so from here on getAppContext() returns
		// non-null.
		AppInitializer.init();

		//	Make sure the singleton is created
		StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;
	}

}
