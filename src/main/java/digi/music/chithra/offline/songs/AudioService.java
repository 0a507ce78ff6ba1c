/*
 * Runs one MediaPlayer over the tracks of the current Playlist. Start commands with the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS actions drive the play, resume, pause and stop methods, and the
 * player callbacks move to the next track or stop. Every state change is mirrored into the
 * playlist and sent as a local broadcast, and the service goes into the foreground once a track is
 * prepared. Clients reach it through the binder, and the static instance lets playlist loaders
 * swap in a fresh list.
 */
package digi.music.chithra.offline.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Plays a {@link Playlist} through MediaPlayer and reports its state with local broadcasts. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {Preparing, Stopped, Playing, Paused}

	private static final String PREFIX = "digi.music.chithra.offline.songs.";
	private static final String ACTION_PREFIX = PREFIX + "audio.action.";
	private static final String CHANNEL_ID = "audio_manager_notification_channel";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Set in onCreate and cleared in onDestroy only when it is still this service, so the static
	 * playlist hooks do nothing when no service exists.
	 */
	private static AudioService instance;

	/** Position in ms to start the next track at. */
	int startPosition;
	private boolean resumePlayback;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private String nowPlayingText = "";

	/** A loaded playlist replaces the list of the same id while that list is not playing. */
	static void onPlaylistLoaded(Playlist loaded) {
		AudioService service = instance;
		if (service != null && service.playlist != null && !service.isPlaying()
				&& ObjectUtils.equal(service.playlist.id, loaded.id)) {
			service.playlist = loaded;
		}
	}

	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// -1 means no index was given, which plays the current track or track 0 when there is
			// none.
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			// A paused player resumes instead of restarting when no index is given or the index is
			// the current track. With no playlist, play receives -1 and stops the service.
			if (state == PlaybackState.Paused && playlist != null && (index < 0 || playlist.isCurrentIndex(index))) {
				resume();
			} else {
				play(index < 0 && playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) play(playlist.next(Playlist.AdvanceType.MANUAL));
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) play(playlist.previous());
		}
		// START_NOT_STICKY: a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && item.trackType.isLiveStream();
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The position in ms, or -1 when nothing is prepared. */
	public int getCurrentPosition() {
		// The prepared check also keeps this from reaching a released or null player.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The length in ms, or -1 when nothing is prepared or the track is a stream. */
	public int getDuration() {
		return prepared && !isStreaming() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	/**
	 * Any invalid index, including -1 from next or previous at the end of the list, stops playback
	 * rather than throwing.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// The old player is released before a new one is made, so at most one MediaPlayer exists
		// at a time.
		release();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// A track with no title shows its URI instead.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset tracks are opened under the playlist's folder; the descriptor can be
				// closed once the data source is set.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation is asynchronous; playback starts in onPrepared, and errors that arrive
			// later come through onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	private void resume() {
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Removing the foreground notification here pairs with the startForeground call in onPrepared.
	 */
	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	private void release() {
		// Cleared first so the getters stop using the player before it is released.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
				getString(R.string.error_unable_to_start_audio_service) + (message != null ? ": " + message : "")));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist keeps its own copy of the state, which onPlaylistLoaded reads through
		// isPlaying when it decides whether to replace the list.
		if (playlist != null) playlist.state = newState;
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// resumePlayback makes the seek happen even when startPosition is 0.
		if (startPosition > 0 || resumePlayback) mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play).setContentTitle(nowPlayingText).setOngoing(true).build();
		// Foreground starts only once a track is actually playing; stop ends it.
		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The AUTOMATIC advance lets the playlist apply its repeat and shuffle rules; a negative
		// result ends playback.
		int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
		if (next >= 0) play(next);
		else stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("error " + what);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and skip to the next track.
		return true;
	}
}
