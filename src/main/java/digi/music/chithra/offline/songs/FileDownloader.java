/*
 * Downloads one URL per queued request into a file on the service's worker thread. It reports
 * start, progress, success, error and cancellation as local broadcasts that carry the request's
 * extras. onHandleIntent reads the request and calls downloadFile. downloadFile holds a Wi-Fi
 * lock, opens the connection through HttpUtil and streams to disk through a ProgressReporter.
 * Cancel requests are matched in onStartCommand on the main thread against the volatile fromUri
 * and timestamp of the running download, and set the cancelled flags that the worker and reporter
 * read.
 */
package digi.music.chithra.offline.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class FileDownloader extends IntentService {
	/**
	 * Set in onCreate, and every broadcast goes through it, so no request is handled before
	 * onCreate has run.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand and onDestroy on the main thread and read by the worker, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Together with fromUri, identifies the running download so an incoming cancel can be matched
	 * against it; both are set in onHandleIntent before downloading.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/**
	 * The running download's reporter, kept so a cancel or onDestroy can flag it mid-transfer;
	 * replaced per download and never cleared.
	 */
	ProgressReporter progress;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the destination file, or null when from or to is null or an IOException occurs,
	 * after an ERROR broadcast. A directory destination gets a file name guessed from the URL, and
	 * failure there escapes as an uncaught IllegalArgumentException. With overwrite false an
	 * existing file is returned as is, with no connection and no DOWNLOADING broadcast.
	 */
	private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent intent) {
		if (from == null || to == null) return null;

		File dest = new File(to);
		if (dest.isDirectory()) {
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			dest = new File(dest, filename);
		}

		if (!overwrite && dest.exists()) return dest;

		// Get a WifiLock to ensure we stay connected to the Wifi while downloading
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (lock != null) {
				// Not reference-counted, so the single release in finally frees the lock fully.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String dest_path = dest.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.DOWNLOADING");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				broadcast.putExtras(intent.getExtras()); // intent extras
			broadcast.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", from);
			broadcast.putExtra("digi.music.chithra.offline.songs.extra.TO_PATH", dest_path);
			// Let's broadcast that we're just starting
			broadcastManager.sendBroadcast(broadcast);
			// The reporter gets a copy of the request intent; the field makes it reachable from
			// onStartCommand and onDestroy.
			progress = new ProgressReporter(from, new Intent(intent));
			ProgressReporter reporter = progress;

			if (from == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpUtil.ContentConnection connectionHolder = null;
			HttpURLConnection connection = HttpUtil.openConnection(from, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A content type on the blocked list ends the request as a FileNotFoundException,
				// which the IOException handler turns into an ERROR broadcast.
				if (unacceptableContentTypes != null && HttpUtil.matchesContentType(connection, unacceptableContentTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtil.download(connection, dest, reporter);
			}
			return dest;
		} catch(IOException e) {
			e.printStackTrace();
			broadcastError(from, e.getMessage(), intent);
		} finally {
			// release our WIFI lock
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		return null;
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras()); // intent extras
		broadcast.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		Intent broadcast = new Intent();
		broadcast.setAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras()); // intent extras
		broadcast.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", fromUri);
		broadcast.putExtra("digi.music.chithra.offline.songs.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags stops progress broadcasts of a transfer still running when the
		// service is torn down.
		cancelled = true;
		if (progress != null)
			progress.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand and only queued here.
		if ("digi.music.chithra.offline.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		// Reset per request so a cancel that hit the previous download does not carry into this
		// one.
		cancelled = false;
		fromUri = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
		timestamp = intent.getLongExtra("digi.music.chithra.offline.songs.extra.TIMESTAMP", 0);

		String toPath = intent.getStringExtra("digi.music.chithra.offline.songs.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("digi.music.chithra.offline.songs.extra.ACCEPT_HEADER");
		ArrayList<String> contentTypes = intent.getStringArrayListExtra("digi.music.chithra.offline.songs.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so an existing file is replaced unless the sender says otherwise.
		boolean overwrite = intent.getBooleanExtra("digi.music.chithra.offline.songs.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) { // missing source or destination
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// download the file
		File file = downloadFile(fromUri, toPath, acceptHeader, contentTypes, overwrite, intent); // ignore cancelled status here

		// Checked before the result, so a cancelled download reports CANCELLED even when a file
		// came back.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (file != null) { // download succeeded!
			{
				String fromUri = this.fromUri;
				String destPath = file.getAbsolutePath();
				Intent broadcast = new Intent();
				broadcast.setAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.DOWNLOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcast.putExtras(intent.getExtras()); // intent extras
				broadcast.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", fromUri);
				broadcast.putExtra("digi.music.chithra.offline.songs.extra.TO_PATH", destPath);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("digi.music.chithra.offline.songs.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("digi.music.chithra.offline.songs.extra.FROM_URI");
					long timestamp = intent.getLongExtra("digi.music.chithra.offline.songs.extra.TIMESTAMP", 0);
					boolean valid = true;
					// A cancel older than the running download is ignored; a zero timestamp on
					// either side skips the check. Example: a cancel stamped 100 against a
					// download stamped 200 gives valid false.
					if (timestamp != 0 && this.timestamp != 0)
						valid = timestamp >= this.timestamp;
					// A null URI cancels whatever is running; otherwise the URI must be non-empty
					// and equal the current download's.
					if (fromUri == null ||
						(fromUri.length() > 0 && fromUri.equals(this.fromUri) && valid)) {
						cancelled = true;
						if (progress != null)
							progress.cancelled = true;
						broadcastCancelled(this.fromUri, intent);
					}
				}
			}
		}
		// The cancel intent is still queued; onHandleIntent drops it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Per-download listener passed to HttpUtil.download; it broadcasts each progress step and
	 * hands its cancelled flag back to the caller.
	 */
	final class ProgressReporter implements HttpUtil.ProgressListener {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;
		private Intent intent;

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}
		@Override
		public final int getBufferSize() {
			// Five percent of the total, but at least 2097152. Example: a total of 104857600 gives
			// 5242880; a total of 10485760 gives 524288, so 2097152 wins, as it does while
			// totalBytes is still 0.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				// Broadcast the progress through the local broadcast manager
				Intent broadcast = new Intent();
				broadcast.setAction("digi.music.chithra.offline.songs.FileDownloader.broadcast.PROGRESS");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcast.putExtras(intent.getExtras()); // intent extras
				broadcast.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", fromUri);
				broadcast.putExtra("digi.music.chithra.offline.songs.extra.PROGRESS_BYTES", progressBytes);
				broadcast.putExtra("digi.music.chithra.offline.songs.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
			}
			// Returned even when no broadcast was sent, so the caller sees the cancel on its next
			// progress call.
			return cancelled;
		}
	}
}
