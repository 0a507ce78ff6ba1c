/*
 * Exercises the per-track context menu. The info entry shows tags read from a shipped file, reads
 * a stream's status page from a local HTTP server, and still fills its dialog after the activity
 * is recreated mid-load. Menu groups 1 to 3 start nothing and show nothing. Menu choices are made
 * by group and position, and dialog text is polled because background tasks fill it.
 */
package digi.music.chithra.offline.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The item's id is the position, so the activity receives the group and id pair a context menu
	 * selection carries.
	 */
	static void selectFromTrackMenu(Audioplayer_1585485670_7451a0ed93 activity, int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	/** Waits for the info dialog (2), which the tasks fill from their background threads. */
	static String shownTrackInfo(int textId) throws Exception {
		// Up to 250 rounds of idling and sleeping 20 ms, about five seconds, before giving up; an
		// empty text view counts as not filled yet.
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			TextView text = dialog != null ? (TextView) dialog.findViewById(textId) : null;
			if (text != null && text.getText().length() > 0) return text.getText().toString();
			Thread.sleep(20);
		}
		throw new AssertionError("no track info dialog");
	}

	@Test
	public void trackInfoOnAShippedTrackShowsItsTags() throws Exception {
		Audioplayer_1585485670_7451a0ed93 activity = MainActivityTest.start();
		AssetFileDescriptor fd = activity.getAssets().openFd("Audioplayer_1585485670_7451a0ed93/track1.wav");
		// Each file descriptor becomes a key built from its offset, so the metadata registered
		// under the asset's offset is what the retriever finds when that asset is opened.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		DataSource track = DataSource.toDataSource("asset@" + fd.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		// Group 6 at position 0 opens the info entry for the first track.
		selectFromTrackMenu(activity, 6, 0);
		assertEquals("Dawn", shownTrackInfo(R.id.title_text));
		assertEquals("The Tones", shownTrackInfo(R.id.artist_text));
		assertEquals("2020", shownTrackInfo(R.id.year_text));
	}

	@Test
	public void trackInfoOnAStreamReadsItsStatusPage() throws Exception {
		// The page body is one comma-separated line; the test expects 128 as the bitrate and the
		// text at its end as the title.
		HttpServer server = MainActivityTest.serve("/7.html", "text/html",
				base -> "<html><body>3,1,5,100,2,128,Evening News</body></html>");
		try {
			Playlist playlist = new Playlist.PlaylistExpander("radio", null).withEntries(
					new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
					new String[] {"Radio"}, new String[] {""}, new String[] {"stream"}).build();
			// Saved under the shared name so the load reads this one-stream playlist instead of
			// expanding the shipped tracks.
			new Playlist.PlaylistFile(playlist).save(org.robolectric.RuntimeEnvironment.getApplication(), PlaylistTest.FILE);
			Audioplayer_1585485670_7451a0ed93 activity = PlaylistTest.startAndLoad();
			selectFromTrackMenu(activity, 6, 0);
			String separator = System.getProperty("line.separator");
			// The entry title and the stream's title are joined with a blank line between them,
			// using the platform line separator.
			assertEquals("Radio" + separator + separator + "Evening News", shownTrackInfo(R.id.title_text));
			assertTrue(shownTrackInfo(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aRotationWhileTheInfoLoadsAndThePlaylistIsLoadingStillShowsIt() throws Exception {
		Audioplayer_1585485670_7451a0ed93 activity = MainActivityTest.start();
		// The tags are still being read when the screen turns.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { });
		selectFromTrackMenu(activity, 6, 0);
		// setStatus is private, so reflection is used to put the manager into LOADING before the
		// recreation.
		java.lang.reflect.Method setStatus = Audioplayer_1585485670_7451a0ed93_PlaylistManager.class
				.getDeclaredMethod("setStatus", PlaylistStatus.class);
		setStatus.setAccessible(true);
		setStatus.invoke(org.robolectric.Robolectric.buildService(Audioplayer_1585485670_7451a0ed93_PlaylistManager.class)
				.create().get(), PlaylistStatus.LOADING);
		MainActivityTest.controller.recreate();
		// Robolectric's showDialog keeps no managed dialogs, so the restore that Activity runs is done here.
		activity = MainActivityTest.controller.get();
		// Dialog 3 is created and prepared by hand on the new activity; it must still show the
		// first track's title.
		activity.onPrepareDialog(3, activity.onCreateDialog(3));
		assertEquals("Morning Tone", shownTrackInfo(R.id.title_text));
	}

	@Test
	public void theSoundMenuEntriesStaySwitchedOff() throws Exception {
		Audioplayer_1585485670_7451a0ed93 activity = MainActivityTest.start();
		MainActivityTest.runStartedServices();
		// Position 0 in each of groups 1, 2 and 3 must start no service and open no dialog.
		for (int group = 1; group <= 3; group++) selectFromTrackMenu(activity, group, 0);
		ShadowLooper.idleMainLooper();
		assertNull(Shadows.shadowOf(activity).getNextStartedService());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
