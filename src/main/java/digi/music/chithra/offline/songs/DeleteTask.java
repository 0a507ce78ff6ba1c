/*
 * Deletes the given paths on a background thread and hands one combined result to the optional
 * callback on the main thread.
 */
package digi.music.chithra.offline.songs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all were deleted. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		// The non-short-circuit &= tries every path even after a failure; any failed delete makes
		// the result false, and an empty list gives true.
		for (String path : paths) success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onDeleteResult(success);
	}
}
