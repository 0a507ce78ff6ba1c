/*
 * Robolectric tests of the audio cache against a local HTTP server that serves a nine-byte track.
 * They start the activity and services through MainActivityTest's shared static helpers, then
 * drain the started service intents with runStartedServices so that downloads finish
 * synchronously. The cases cover a download surviving a save and a restart, the merging and
 * deletion of the activity's cache file, the error state for a missing file, and cancel requests
 * that must not disturb other work.
 */
package digi.music.chithra.offline.songs;

import static digi.music.chithra.offline.songs.MainActivityTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	HttpServer server;
	String trackUrl;

	@Before
	public void serveATrack() throws Exception {
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// The body "ID3 sound" is nine bytes, which the file-length check relies on; the server is
		// bound to a free port, which is read back here to build the URL.
		server = MainActivityTest.serve("/track.mp3", "audio/mpeg", base -> "ID3 sound");
		trackUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void aDownloadedTrackIsCachedSavedAndLoadedByTheNextRun() throws Exception {
		MainActivityTest.start();
		runStartedServices();
		AudioCacheService service = MainActivityTest.cacheService;
		// The test expects the request to be accepted here, and the cached file only after
		// runStartedServices has run the queued work.
		assertTrue(service.download(trackUrl));
		runStartedServices();
		assertTrue(service.isFileCached(trackUrl));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(trackUrl).state);
		assertEquals(9, new File(service.getCacheFilePath(trackUrl)).length());
		// A second download of a cached URL is still accepted, and the test expects the service's
		// foreground mode to have stopped by then.
		assertTrue(service.download(trackUrl));
		assertTrue(Shadows.shadowOf(service).isForegroundStopped());
		// The map is saved under the registered name so that the restarted run below can find the
		// track.
		service.saveCache("audio_cache.dat");
		runStartedServices();

		// Registering again and restarting builds new service and activity instances, so
		// isFileCached now depends on the saved file.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		MainActivityTest.start();
		runStartedServices();
		assertTrue(MainActivityTest.cacheService.isFileCached(trackUrl));
	}

	@Test
	public void theActivityCacheFileIsMergedAndDeleted() throws Exception {
		// A map with the track flagged is written under the asset folder's cache file name;
		// starting the app should take its entries into the service and delete the file.
		AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		saved.setFlag(trackUrl, true);
		AudioCacheSaver.save(RuntimeEnvironment.getApplication(), "Audioplayer_1585485670_7451a0ed93_cache.dat", saved);
		MainActivityTest.start();
		runStartedServices();
		assertTrue(MainActivityTest.cacheService.hasItem(trackUrl));
		assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("Audioplayer_1585485670_7451a0ed93_cache.dat").exists());
	}

	@Test
	public void aFailedDownloadReportsItsError() throws Exception {
		MainActivityTest.start();
		runStartedServices();
		AudioCacheService service = MainActivityTest.cacheService;
		// The server has no handler for this path, so the JDK HttpServer answers 404 and the item
		// must end in ERROR.
		String missing = trackUrl.replace("track.mp3", "missing.mp3");
		service.download(missing);
		runStartedServices();
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
		assertFalse(service.isFileCached(missing));
	}

	@Test
	public void aCancelLeavesTheOtherDownloadsAlone() throws Exception {
		MainActivityTest.start();
		runStartedServices();
		AudioCacheService service = MainActivityTest.cacheService;
		// The download intent is queued before the cancel, so runStartedServices runs the download
		// first, and the cancel that arrives afterwards must not undo it.
		service.download(trackUrl);
		String cancel = "digi.music.chithra.offline.songs.FileDownloader.action.CANCEL";
		service.startService(new Intent(cancel, null, service, FileDownloader.class)
				.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", trackUrl));
		runStartedServices();
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(trackUrl).state);

		// A new downloader gets a cancel that names only a timestamp and no URI, and it must not
		// stop itself.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(new Intent(cancel, null, service, FileDownloader.class)
				.putExtra("digi.music.chithra.offline.songs.extra.TIMESTAMP", 1L), 0, 1);
		assertFalse(Shadows.shadowOf(downloader).isStoppedBySelf());
	}
}
