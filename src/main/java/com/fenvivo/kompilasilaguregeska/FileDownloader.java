package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one file after another, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR, each with the extras of the request. A failed or cancelled download keeps no
 * file.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.fenvivo.kompilasilaguregeska.FileDownloader.action.CANCEL";

	/**
	 * The address whose download is to stop; written on the main thread, read on the worker thread.
	 */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the download that runs
	 * now. The queued CANCEL then does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			broadcast("DOWNLOADED", intent, null);
			return;
		}

		cancelUri = null;
		broadcast("DOWNLOADING", intent, null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.ACCEPT_HEADER"));
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenvivo.kompilasilaguregeska.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				broadcast("ERROR", intent, null);
				return;
			}

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !fromUri.equals(cancelUri)) {
					out.write(buffer, 0, count);
				}
			}
			if (fromUri.equals(cancelUri)) {
				file.delete();
				broadcast("CANCELLED", intent, null);
			}
			else {
				broadcast("DOWNLOADED", intent, null);
			}
		}
		catch (IOException e) {
			file.delete();
			broadcast("ERROR", intent, e.toString());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcast(String result, Intent request, String errorMessage) {
		Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
}
