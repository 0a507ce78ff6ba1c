/*
 * Opens HTTP GET connections and reads their bodies either into a file with progress reporting and
 * cancellation, or into a UTF-8 string. Both read paths go through open, which turns an HTTP
 * status of 400 or above into a FileNotFoundException, and both disconnect when they finish.
 */
package digi.music.chithra.offline.songs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** HTTP GET helpers. */
final class HttpUtil {
	/** Hears a download's progress; onProgress returns true to cancel it. */
	interface ProgressListener {
		int getBufferSize();

		void setTotalBytes(long totalBytes);

		boolean onProgress(long progressBytes);
	}

	/** An open connection with its content type. */
	static final class ContentConnection {
		HttpURLConnection connection;
		String contentType;
	}

	private HttpUtil() {
	}

	/** Opens a GET connection; headers may be null. */
	static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (accept != null) connection.setRequestProperty("Accept", accept);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/** Whether the response's content type starts with one of the given types. */
	static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType != null) {
			for (String type : types) {
				// Matching is a case-insensitive prefix test, so "audio/mpeg; charset=x" matches
				// "audio/mpeg"; a response without a content type never matches.
				if (contentType.toLowerCase().startsWith(type.toLowerCase())) return true;
			}
		}
		return false;
	}

	private static InputStream open(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		// Status 404 and 500 both throw with the status code and URL in the message; 3xx and 2xx
		// codes are read normally.
		if (code >= 400) {
			connection.disconnect();
			throw new FileNotFoundException("HTTP " + code + " " + connection.getURL());
		}
		return connection.getInputStream();
	}

	/** Downloads the response body into the file; a cancelled download leaves no file. */
	static void download(HttpURLConnection connection, File dest, ProgressListener listener) throws IOException {
		InputStream in = open(connection);
		// getContentLength returns -1 when the server sends no length, and the listener receives
		// that value as it is.
		if (listener != null) listener.setTotalBytes(connection.getContentLength());
		File parent = dest.getParentFile();
		if (parent != null) parent.mkdirs();
		OutputStream out = new FileOutputStream(dest);
		boolean cancelled = false;
		try {
			byte[] buffer = new byte[8192];
			long total = 0, reported = 0;
			// Progress is reported each time at least step more bytes have arrived. With step
			// 16384 and full 8192-byte reads, that is every second read; without a listener, no
			// report is made.
			int step = listener != null ? listener.getBufferSize() : Integer.MAX_VALUE;
			// The loop ends on end of stream or once the listener has asked to cancel.
			for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				total += n;
				if (listener != null && total - reported >= step) {
					reported = total;
					cancelled = listener.onProgress(total);
				}
			}
			// The final report gives the listener the exact total and one last chance to cancel.
			if (listener != null && !cancelled) cancelled = listener.onProgress(total);
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
		// Only cancellation removes the file; the streams are already closed by the finally block.
		if (cancelled) dest.delete();
	}

	/** The body of a GET of the URL as UTF-8 text. */
	static String getString(String url) throws IOException {
		// The timeouts are 30 s to connect and 60 s between reads.
		HttpURLConnection connection = openConnection(url, null, null, 30000, 60000);
		InputStream in = open(connection);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
			connection.disconnect();
		}
	}
}
