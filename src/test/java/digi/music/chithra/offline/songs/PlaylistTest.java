/*
 * Covers how the playlist manager service builds the track list. A missing or unreadable file is
 * expanded from the shipped tracks and saved, and a later start reads the saved file back. A
 * cancel stops an expansion in progress, and a remote playlist entry expands into the tracks it
 * lists. The track info tests also use FILE and startAndLoad to load a saved playlist.
 */
package digi.music.chithra.offline.songs;

import static digi.music.chithra.offline.songs.MainActivityTest.runStartedServices;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Name passed to the load intent and used for every save, so what a test saves is what the
	 * next load reads.
	 */
	static final String FILE = "Audioplayer_1585485670_7451a0ed93_playlist.json";

	/** Starts the activity and hands the manager the load intent that the app builds. */
	static Audioplayer_1585485670_7451a0ed93 startAndLoad() throws Exception {
		Audioplayer_1585485670_7451a0ed93 activity = MainActivityTest.start();
		activity.startService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.createLoadIntent(activity, FILE));
		runStartedServices();
		return activity;
	}

	/**
	 * Counts the rows the list adapter holds, which is how the tests see how many tracks were
	 * loaded.
	 */
	static int shownTracks(Audioplayer_1585485670_7451a0ed93 activity) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	@Test
	public void aMissingPlaylistIsExpandedSavedAndReadBackByTheNextStart() throws Exception {
		Audioplayer_1585485670_7451a0ed93 activity = startAndLoad();
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1585485670_7451a0ed93_PlaylistManager.readStatus(activity));
		assertEquals(2, shownTracks(activity));

		// With the second track dropped and saved, the next start shows one track, which happens
		// only if the load reads the saved file instead of expanding again.
		Playlist saved = Audioplayer_1585485670_7451a0ed93_PlaylistManager.getCurrentPlaylist();
		saved.items.remove(1);
		new Playlist.PlaylistFile(saved).save(activity, FILE);
		activity = startAndLoad();
		assertEquals(1, shownTracks(activity));
		assertEquals("Morning Tone", Audioplayer_1585485670_7451a0ed93_PlaylistManager.getCurrentPlaylist().getItem(0).title);
	}

	@Test
	public void aBrokenPlaylistFileIsNotLoadedAndTheTracksAreExpandedAgain() throws Exception {
		MainActivityTest.start();
		try (FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication().openFileOutput(FILE, 0)) {
			// Cut-off JSON; the test expects the same saved status and two tracks as when no file
			// exists.
			out.write("{\"tracks\": [".getBytes("UTF-8"));
		}
		Audioplayer_1585485670_7451a0ed93 activity = startAndLoad();
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1585485670_7451a0ed93_PlaylistManager.readStatus(activity));
		assertEquals(2, shownTracks(activity));
	}

	/**
	 * Skips queued service intents until one is addressed to the playlist manager; one must
	 * already be queued.
	 */
	static Intent nextManagerIntent() {
		Intent intent;
		while (!(intent = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService())
				.getComponent().getClassName().endsWith("PlaylistManager")) { }
		return intent;
	}

	@Test
	public void aCancelDuringTheExpansionEndsItCancelled() throws Exception {
		Audioplayer_1585485670_7451a0ed93 activity = MainActivityTest.start();
		activity.startService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.createLoadIntent(activity, FILE));
		// The load intent is handled on a fresh service instance, and idling the main looper lets
		// the expand request that follows from it be queued.
		Robolectric.buildService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.class).create().get().onHandleIntent(nextManagerIntent());
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent expand = nextManagerIntent();
		Audioplayer_1585485670_7451a0ed93_PlaylistManager manager =
				Robolectric.buildService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.class).create().get();
		// The cancel action is the expand action with EXPAND replaced by CANCEL; it goes through
		// onStartCommand before the expand intent is handled, so the expansion already sees it.
		manager.onStartCommand(new Intent(expand.getAction().replace("EXPAND", "CANCEL")), 0, 1);
		manager.onHandleIntent(expand);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1585485670_7451a0ed93_PlaylistManager.readStatus(activity));
	}

	@Test
	public void aRemotePlaylistEntryExpandsIntoItsTracks() throws Exception {
		HttpServer server = MainActivityTest.serve("/list.pls", "audio/x-scpls",
				url -> "[playlist]\nFile1=" + url + "/one.mp3\nTitle1=One\n# comment\nFile2=" + url + "/two.mp3\n");
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Playlist playlist = new Playlist.PlaylistExpander("list", null).withEntries(
					new String[] {"track1.wav", base + "/list.pls"}, new String[] {"Tone", "Radio"},
					new String[] {"", ""}, new String[] {"file", "playlist"}).build();
			// One local track plus the two remote entries give 3; index 2 is the second remote
			// entry, and index 1 is the first, typed as a URL.
			assertEquals(3, playlist.size());
			assertEquals(base + "/two.mp3", playlist.getItemUri(2));
			assertEquals(AudioItem.TrackType.URL, playlist.getItem(1).trackType);
		} finally {
			server.stop(0);
		}
	}
}
