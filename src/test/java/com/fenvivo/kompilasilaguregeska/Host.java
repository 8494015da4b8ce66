package com.fenvivo.kompilasilaguregeska;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does Android's part for the app under Robolectric, for the start and the tests. It hands the one
 * AudioService's binder to every screen that binds, and runs each started service on its instance:
 * AudioService on the UI thread, the IntentServices on their worker threads. It stands in for the
 * device around them: mounted storage, a media store, system settings that the app may change
 * only once the user lets it, and a decoder that gives every track a minute and every bundled
 * track the tags "Title of", "Artist of", "Album of" its file name and the year 2024.
 */
public class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	public Host() throws IOException
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		//	A bundled file is known by where it starts in the app's package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String folder : new String[] {"Audio273129", "Audio273130", "Audio273131", "Audio273132", "Audio273133", "Audio273134", "Audio273136"})
		{
			for (String file : app.getAssets().list(folder))
			{
				AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + file);
				DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title of " + file);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + file);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album of " + file);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
				asset.close();
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		ShadowContentResolver.registerProviderInternal("media", new MediaStore());
		audioService = (AudioService) service(AudioService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent()));
	}

	/** The user's answer on the system screen that lets the app change the system's settings. */
	void setWriteSettings(int mode)
	{
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** The app's MAIN/LAUNCHER screens, as the launcher lists them. */
	List<String> launcherScreens()
	{
		List<String> screens = new ArrayList<>();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
		{
			screens.add(info.activityInfo.name);
		}
		return screens;
	}

	/** Opens a screen as the launcher does, and runs what it starts. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen)
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<T> controller = Robolectric.buildActivity(screen, main).setup();
		run();
		return controller;
	}

	/** Delivers the services started so far, and the UI thread's pending work. */
	void run()
	{
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
			{
				return;
			}
			service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
		}
	}

	/** Runs the app until the condition holds, for at most ten seconds. */
	void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			run();
			if (condition.getAsBoolean())
			{
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("gave up waiting for " + what);
	}

	private Service service(String name)
	{
		return services.computeIfAbsent(name, key -> {
			try
			{
				return Robolectric.buildService(Class.forName(key).asSubclass(Service.class)).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException(e);
			}
		});
	}

	/**
	 * Android's managed dialogs, which Robolectric's own shadow prepares only once and does not keep
	 * across recreation: each showDialog prepares the dialog again, and the open ones are saved with
	 * the screen's state. Set for every test in robolectric.properties.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		@RealObject
		private Activity activity;

		@ForType(Activity.class)
		interface Real
		{
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected void showDialog(int id)
		{
			showDialog(id, null);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Real.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id)
		{
			reflector(Real.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id)
		{
			reflector(Real.class, activity).removeDialog(id);
		}
	}

	/** The device's media store: it keeps each registered sound's row and answers its MIME type. */
	static class MediaStore extends ContentProvider
	{
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public String getType(Uri uri)
		{
			return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
