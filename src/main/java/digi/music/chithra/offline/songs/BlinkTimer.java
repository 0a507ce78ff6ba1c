package digi.music.chithra.offline.songs;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every interval on the main thread until stopped; its caller posts the first run. */
final class BlinkTimer {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	BlinkTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, interval);
			}
		};
	}

	void stop() {
		handler.removeCallbacks(runnable);
		running = false;
	}
}
