package com.fenvivo.kompilasilaguregeska;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves a live stream's status from its server's status page, scheme://host:port/7.html. The
 * page's body is one comma-separated line: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate and the song title, which may itself hold commas.
 */
final class TrackResolver extends AsyncInfoTask<String, TrackData> {
	/**
	 * Receives the status, or why there is none, on the UI thread.
	 */
	interface TrackResolverCallback {
		void onResolved(TrackData trackData);

		/**
		 * @param html the page that did not parse (code -1), the body of an HTTP error answer (-3),
		 *             or null or the failure's message when the server did not answer (-2)
		 */
		void onError(String html, int code);
	}

	private static final int TIMEOUT = 15000;

	private final TrackResolverCallback callback;
	private String html;
	private int code;

	TrackResolver(TrackResolverCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackData doInBackground(String... urls) {
		String body;
		try {
			URL stream = new URL(urls[0]);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// The server sends its stream in place of the page to a client that is not a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try {
				if (connection.getResponseCode() >= 400) {
					html = read(connection.getErrorStream());
					code = -3;
					return null;
				}
				body = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			html = e.getMessage();
			code = -2;
			return null;
		}
		try {
			String[] values = body.substring(body.indexOf("<body>") + 6, body.indexOf("</body>")).split(",", 7);
			TrackData data = new TrackData();
			data.currentListeners = Integer.parseInt(values[0]);
			data.status = Integer.parseInt(values[1]);
			data.peakListeners = Integer.parseInt(values[2]);
			data.maxListeners = Integer.parseInt(values[3]);
			data.uniqueListeners = Integer.parseInt(values[4]);
			data.bitrate = Integer.parseInt(values[5]);
			data.title = values[6];
			return data;
		} catch (RuntimeException e) {
			html = body;
			code = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackData trackData) {
		if (trackData != null) {
			callback.onResolved(trackData);
		} else {
			callback.onError(html, code);
		}
	}

	/**
	 * @return the stream's text, or null where the answer has no body
	 */
	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
