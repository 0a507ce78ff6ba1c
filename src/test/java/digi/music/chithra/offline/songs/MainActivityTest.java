/*
 * Robolectric tests of the launcher activity, plus shared helpers that CacheTest also uses.
 * start() wires bind intents to real AudioService and AudioCacheService instances, replaces any
 * earlier activity and cache service, and idles the main looper. runStartedServices then runs the
 * queued service intents synchronously in the order they were started, and serve() runs a local
 * HTTP endpoint. The static fields hold the instances from the last start(), so a test calls
 * start() before the other helpers. The tests check the initial two-track list, a store entry's
 * market link, the recycler dropping its adapter on detach, and Glide's decode format.
 */
package digi.music.chithra.offline.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set by start(); runStartedServices and CacheTest read these fields, so they always refer to
	 * the most recent start.
	 */
	static AudioService audioService;
	static AudioCacheService cacheService;
	static ActivityController<Audioplayer_1585485670_7451a0ed93> controller;

	/** Starts the activity as the launcher does; its bind gets a real AudioService. */
	static Audioplayer_1585485670_7451a0ed93 start() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The activity's bind with the START action intent is answered with this instance's
		// binder.
		audioService = Robolectric.setupService(AudioService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("digi.music.chithra.offline.songs.audio.action.START", null, app, AudioService.class),
				new android.content.ComponentName(app, AudioService.class), audioService.onBind(null));
		// LocalBroadcastManager outlives a test, so the last activity and cache service must stop listening.
		if (cacheService != null) cacheService.onDestroy();
		cacheService = Robolectric.setupService(AudioCacheService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new android.content.ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		// The previous activity is paused and stopped before a new one is set up.
		if (controller != null) controller.pause().stop();
		controller = Robolectric.buildActivity(Audioplayer_1585485670_7451a0ed93.class).setup();
		// Runs work posted to the main looper during setup before the activity is returned.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** Runs each started service as the system would: AudioService in the bound instance, others on a new one. */
	static void runStartedServices() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains intents in the order they were started, including ones started while earlier
		// intents were handled.
		while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				// AudioService runs in the bound instance, so the activity's binder and the
				// started commands share the same state.
				audioService.onStartCommand(intent, 0, 1);
			} else if (type == AudioCacheService.class) {
				// Robolectric also lists the activity's bind intent, which has no action.
				if (intent.getAction() != null) cacheService.onStartCommand(intent, 0, 1);
			} else {
				// Other services must be IntentServices, or the cast throws ClassCastException;
				// each gets a new instance, and its protected onHandleIntent is invoked by
				// reflection on the test thread, so the work finishes before the next intent.
				android.app.IntentService service = (android.app.IntentService)
						Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().get();
				java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			// Idling after each intent delivers the broadcasts and posted callbacks it triggered
			// before the next intent runs.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Serves body(base URL) at path on a local HTTP server, started. */
	static com.sun.net.httpserver.HttpServer serve(String path, String contentType,
			java.util.function.Function<String, String> body) throws java.io.IOException {
		// Port 0 lets the system pick a free port, which is read back to build base before any
		// request arrives.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext(path, exchange -> {
			// The body is computed for each request from base, so the content can hold absolute
			// URLs on this server.
			byte[] bytes = body.apply(base).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The exact length is sent so the response has a fixed Content-Length; closing the
			// body stream ends the exchange.
			exchange.sendResponseHeaders(200, bytes.length);
			try (java.io.OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void startShowsThePlaylistOfTheTrackArrays() {
		Audioplayer_1585485670_7451a0ed93 activity = start();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertTrue(recycler instanceof DetachingRecyclerView);
		// The app's track arrays define two tracks.
		assertEquals(2, recycler.getAdapter().getItemCount());
		// The recycler must be measured and laid out before it has child views to read.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			System.out.println("Track " + (i + 1) + ": " + ((TextView) recycler.getChildAt(i)).getText());
		}
		assertEquals("Morning Tone", ((TextView) recycler.getChildAt(0)).getText().toString());
		// onPostCreate themes the controls bar with the primary colour.
		assertEquals(0xFF3F51B5, ((android.graphics.drawable.ColorDrawable)
				activity.findViewById(R.id.music_controls).getBackground()).getColor());
	}

	@Test
	public void choosingAStoreEntryOpensItsStoreLink() {
		Audioplayer_1585485670_7451a0ed93 activity = start();
		// An entry id that names a store link should start an ACTION_VIEW market intent for this
		// package.
		activity.openEntry("Googleplay_1585487063_c024359196");
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=digi.music.chithra.offline.songs", intent.getDataString());
	}

	@Test
	public void playlistRecyclerDropsItsAdapterOnDetach() {
		RecyclerView recycler = start().findViewById(R.id.recycler);
		((android.view.ViewGroup) recycler.getParent()).removeView(recycler);
		// Removing the recycler from its parent detaches it, which should clear its adapter.
		org.junit.Assert.assertNull(recycler.getAdapter());
	}

	@Test
	public void imageLoaderAppliesTheManifestsGlideConfiguration() throws Exception {
		// getDecodeFormat is not public, so it is called by reflection on the Glide singleton to
		// confirm that ARGB_8888 was configured.
		java.lang.reflect.Method decodeFormat = com.bumptech.glide.Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888,
				decodeFormat.invoke(com.bumptech.glide.Glide.get(org.robolectric.RuntimeEnvironment.getApplication())));
	}
}
