package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map that AudioCacheSaver wrote to the named file and broadcasts LOADED with
 * it (an empty map while there is no file yet), or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.LOADED");
		File file = getFileStreamPath(filename);
		AudioCacheMap map = new AudioCacheMap();
		if (file.exists()) {
			Parcel parcel = Parcel.obtain();
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				byte[] data = new byte[(int) file.length()];
				in.readFully(data);
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				map = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			catch (IOException | RuntimeException e) {
				broadcast.setAction("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.ERROR");
			}
			finally {
				parcel.recycle();
			}
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(broadcast);
	}
}
