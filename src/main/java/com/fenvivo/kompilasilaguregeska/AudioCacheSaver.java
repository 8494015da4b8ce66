package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map as its Parcel bytes to the named file in the app's files, the format
 * AudioCacheLoader reads, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Parcel parcel = Parcel.obtain();
		String result = "SAVED";
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
		}
		catch (IOException e) {
			result = "ERROR";
		}
		finally {
			parcel.recycle();
		}

		Intent broadcast = new Intent("com.fenvivo.kompilasilaguregeska.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
