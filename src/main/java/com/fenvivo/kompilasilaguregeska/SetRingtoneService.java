/*
 * Runs on the IntentService's worker thread, one intent at a time: onHandleIntent reads the item,
 * asset folder and sound type from extras named under PREFIX, copy() writes the file, then a media
 * store row flags the copy as that kind of sound before it becomes the default. A broadcast goes
 * out however the work ends, since result starts as ERROR and only a non-null insert changes it.
 */
package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it, from the app's
 * assets or from its URL, to the shared folder for that kind of sound, registers the copy with
 * the media store and hands it to RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when it
 * can't.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of every extra key and of both broadcast actions.
	 */
	private static final String PREFIX = "com.fenvivo.kompilasilaguregeska.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// An intent with no type sets the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		try {
			File copy = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The new row's content uri, or null when no row was made; then the default is left as
			// it was and ERROR is broadcast.
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private File copy(AudioItem item, String folder, int type) throws IOException {
		String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File directory = Environment.getExternalStoragePublicDirectory(kind);
		directory.mkdirs();
		// The copy is named after the last segment of the item's uri, so another track with the
		// same file name replaces it.
		File copy = new File(directory, Uri.parse(item.uri).getLastPathSegment());
		// For an asset, the folder prefixes the uri: folder "Audio273129" and uri "track1.wav"
		// open asset "Audio273129/track1.wav".
		try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
		return copy;
	}
}
