/*
 * Drives the player screen through its views and options menu, then checks the audio service,
 * stored preferences, toasts and started activities. setUp gives every test a freshly started
 * activity whose media sources all report a one-minute length. Button presses go through click,
 * which also runs the services the press started, so the assertions that follow see the service
 * after it handled the command.
 */
package digi.music.chithra.offline.songs;

import static digi.music.chithra.offline.songs.MainActivityTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	Audioplayer_1585485670_7451a0ed93 activity;

	@Before
	public void setUp() {
		// Set before the activity starts so any player it creates reports 60000 ms and prepares
		// with no delay; the seek to 5000 in the first test needs the track to be longer than
		// that.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity = MainActivityTest.start();
	}

	/**
	 * Runs the services queued by the click so the assertions that follow see their effect.
	 */
	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		runStartedServices();
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsDriveTheService() throws Exception {
		AudioService service = MainActivityTest.audioService;
		activity.onTrackClick(1);
		runStartedServices();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the registered listener directly with fromUser true, as a user drag would, then
		// idles the main looper so anything it posted runs before the position is read.
		Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(5000, service.getCurrentPosition());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// From index 1 while paused, prev moves to index 0 and starts playing again.
		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void indicatorsSwitchShuffleAndRepeatAndStoreTheModes() throws Exception {
		SharedPreferences preferences = activity.getSharedPreferences(
				"digi.music.chithra.offline.songs.AudioActivity", 0);
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		// The tint is captured before the click so the change can be checked without knowing
		// either color.
		Object sequentialTint = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertNotEquals(sequentialTint, shuffle.getColorFilter());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click, and each
		// step is stored under REPEAT_MODE.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, Shadows.shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
	}

	@Test
	public void shareSendsTheTrackBeingListenedTo() throws Exception {
		activity.onTrackClick(0);
		runStartedServices();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Morning Tone"));
	}
}
