package digi.music.chithra.offline.songs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles the control bar's clicks itself and serves as both the track-click and the
 * track-context-menu listener handed to PlaylistAdapter, so the one instance passes all three
 * roles to the adapter constructor.
 */
public class Audioplayer_1585485670_7451a0ed93 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean sDefaultFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Reference to the AudioService and the track info dialog state
	 */
	private AudioService audioService;
	/**
	 * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it, and it
	 * is saved across recreation. onCreate also reads it to choose a zero max age when reloading
	 * the playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog's content. onSaveInstanceState captures it,
	 * onPrepareDialog reapplies it after layout, and each newly fetched info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by the track info lookups or by setShoutcastTrackInfo and read by onPrepareDialog.
	 * Any that is null or empty hides its heading, divider and text in the dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Non-null only while a lookup for this item is running. It is saved as a Parcelable so a
	 * recreated activity can tell that a lookup was in progress, and the lookup callbacks clear
	 * it.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup. Cancelling the progress dialog and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup returned ShoutcastInfo.empty(). While a stream's
	 * uri equals it, onPrepareDialog skips the network lookup and shows the bare info at once.
	 */
	volatile String lastBadHtml;
	/**
	 * Set once onServiceConnected has run, and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so that onStart does not bind a second time before the
	 * connection arrives. onStop unbinds if either flag is set.
	 */
	private boolean serviceBinding;
	/**
	 * When true, track 0 is played once both a playlist and the service are present.
	 * onServiceConnected or refreshPlaylistAdapter clears it after acting.
	 */
	private boolean pendingAutoPlay;
	// Set while the activity is being recreated for a configuration change
	private boolean retainingConfiguration;

	/**
	 * Position of this class in R.array.activity_000_classes, or -1 if it is not listed. The share
	 * actions use it to get the activity title as fallback text.
	 */
	int activityIndex = -1;
	/**
	 * current playlist
	 */
	private Playlist playlist;

	/**
	 * Vars used to implement Audio Services and receive notices from them
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The receivers are created and registered in onStart, and unregistered and set back to null
	 * in onStop, so a null value means "not registered".
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/*
	 * Audio player type
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Text shown as the track title in the music controls
	 */
	private String statusText;
	/**
	 * Accent colour for the buttons and texts. applyThemeColors replaces it with the toolbar
	 * theme's control colour or with the swatch colour.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Colour for the inactive shuffle and repeat states. applyThemeColors derives it as a dimmed
	 * accentColor when a toolbar theme exists, and otherwise it equals accentColor.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Last app bar colour from onToolbarSwatchReady, applied as the control bar's background.
	 */
	private int toolbarColor;

	/**
	 * RecyclerView showing the playlist and its layout manager
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the saved scroll position and to read the first fully visible row when
	 * saving it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Menu items (in options menu or toolbar)
	 */
	private MenuItem refreshMenuItem;

	/**
	 * More options menu (track-specific) items
	 */
	private boolean ringtoneMenuEnabled = false;
	/**
	 * Each flag gates both adding its item to the track context menu and acting on that item in
	 * onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	// Show the share item as an action rather than in the overflow menu
	private boolean showShareAction = true;

	/**
	 * Refresh method and state variables
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True when the playlist is managed by the playlist manager rather than built in place. It
	 * enables saving in onStop and reloading or re-expanding in onRestart, and it is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Reference to cache service (if allowed)
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Tells onStart whether to bind the cache service and onStop whether to unbind it.
	 */
	private boolean cacheServiceBound;
	private CacheStatusHelper cacheStatusHelper;
	/**
	 * Created on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Registered for cache status and error broadcasts from onStart to onStop.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Reference to the TextView with the track title
	 */
	private TextView trackTitleView;
	/**
	 * Found lazily by id; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * Visibility to apply on the next blink tick; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Reference to the SeekBar at the bottom of the screen, and to the
	 * associated TextViews
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily on first use by setCurrentTimeText and setTotalTimeText.
	 */
	private TextView currentTimeView, totalTimeView;

	/**
	 * Content view of the track info dialog
	 */
	private View trackInfoView;

	/**
	 * Created once and reused by showToast, so a new message replaces the text of the one on
	 * screen.
	 */
	private Toast toast = null;

	/**
	 * Created on the thread that constructs the activity. Lookup callbacks post through it to
	 * change dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation when the activity was created
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. The later of
	 * onServiceConnected and refreshPlaylistAdapter plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// Request type: 1=ringtone, 2=notification sound, 3=alarm sound
	private int pendingRequestType = -1;
	// Position in playlist of track to set as ringtone, notification sound or
	// alarm sound
	private int pendingTrackPosition = -1;

	/**
	 * Receives the bound AudioService and reconciles its playlist with this activity's one before
	 * any pending auto-play starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service in a reference whose get() is stored as is; the checks
			// below allow for audioService being null.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			// Refreshes the controls first so the seek bar, times and title match the service's
			// state on connection.
			updateSeekBar();

			// The service may already be paused on this playlist (for example after rotation), so
			// the time starts blinking at once.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: the service has a non-empty playlist that isSameAs this one, and this
			// activity adopts the service's instance so both share current index and state; the
			// service has a non-empty but different playlist, and nothing changes; or the service
			// has none or an empty one, and it receives this activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use service playlist if it is the same playlist
						playlist = servicePlaylist;
						// Clears the service's start position and resume flag alongside adopting
						// the playlist.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						// Update adapter with the service playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Gives an idle service this playlist so later controls and broadcasts refer
					// to it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// If a track was selected before the service was bound,
				// start playing it now.
				if (autoPlayTrack >= 0) {
					// A specific requested track wins over the plain "start from track 0" request,
					// and both flags are cleared so it plays once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are redrawn because getShuffleMode and getRepeatMode may fall back to
			// the service's modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			// The cache service is reached through the same LocalBinder type as the audio service.
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;

			// Load the shared cache file, saving a previously loaded one first
			AudioCacheService cacheService = audioCacheService;
			// Name of the cache file shared by all players; it is made the cache service's active
			// file below.
			String sharedCacheFilename = "audio_cache.dat";
			boolean notFound = false;
			if (sharedCacheFilename.length() > 0) {
				// If a cache map is loaded under another name, an empty active key means the
				// shared file is selected with the flag true. Otherwise the active cache is saved
				// and unregistered first, then the shared file is selected with the flag false.
				// With no cache map at all it is selected with the flag false.
				if (cacheService.cacheMap != null) {
					if (!sharedCacheFilename.equals(cacheService.activeKey)) {
						if (cacheService.activeKey == null || cacheService.activeKey.length() <= 0) {
							cacheService.selectCacheFile(sharedCacheFilename, true);
						} else {
							cacheService.saveCache(cacheService.activeKey);
							AudioCacheService.registerCacheMap(cacheService.activeKey, null);
							cacheService.selectCacheFile(sharedCacheFilename, false);
						}
					}
				} else {
					cacheService.selectCacheFile(sharedCacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared cache
			String activityCacheFilename = "Audioplayer_1585485670_7451a0ed93_cache.dat";
			if (activityCacheFilename.length() > 0) {
				SharedPreferences preferences = cacheService.getSharedPreferences(AudioCacheService.SHARED_PREFS_NAME,
						Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean(AudioCacheService.SHARED_PREFS_NOTFOUND_PREFIX + activityCacheFilename,
							false);
				}
				// No merge is started when the activity's file is itself the active cache.
				if (!notFound && !activityCacheFilename.equals(cacheService.activeKey)) {
					Intent intent = new Intent(cacheService, AudioCacheLoader.class);
					intent.putExtra("digi.music.chithra.offline.songs.extra.FILENAME", activityCacheFilename);
					intent.putExtra("digi.music.chithra.offline.songs.extra.MERGE_AND_DELETE", true);
					cacheService.startService(intent);
				}
			}
			// Started after the cache file is selected, so the sync sees the current cache map.
			// owner is set before execute because doInBackground reads the activity's fields
			// through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audioplayer_1585485670_7451a0ed93.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropped together with the binding flag.
			cacheStatusHelper = null;
		}
	};

	/*
	 * Blink task, used to make the current time TextView in the Music Controls
	 * blink on and off while paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// Each tick applies blinkVisible and then flips it. The view is not touched
					// until it has been looked up.
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(blinkVisible ? View.VISIBLE
										: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/*
	 * Updates the SeekBar to show the current position
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the seek bar's message queue, about once per second while the service plays.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none. The bar then gets -1 and the
					// label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeUtils.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Continue updating until audio stops playing
					if (audioService.isPlaying()) {
						// The runnable reposts itself only while playing, so pausing or stopping
						// ends the chain; updateSeekBar starts a new one.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// Builds the "Listening to" text for a track
	private String buildListeningText(AudioItem item) {
		/*
		 * "Listening to ~": the track title followed by album, artist and
		 * release year (when known), and the url if it may be shared.
		 */
		String nowPlayingText = "";

		// The text is the title, then album, artist and year in parentheses, omitting any that are
		// empty. For example title "Song", no album, artist "A", year "1999" gives "Song (A,
		// 1999)". A shareable uri is appended after a space. With no title, the uri alone is used,
		// and a null item gives an empty string. The result is then placed in the listening_to
		// string.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String album = item.album;
				String artist = item.artist;
				String releaseYear = item.year;
				boolean hasAlbumName = album != null && album.length() > 0;
				boolean hasArtistName = artist != null && artist.length() > 0;
				boolean hasReleaseYear = releaseYear != null
						&& releaseYear.length() > 0;
				// Builds the parenthesised part in the fixed order album, artist, year, with ", "
				// only between parts that are present.
				if (hasAlbumName || hasArtistName || hasReleaseYear) {
					nowPlayingText += " (";
					if (hasAlbumName) {
						nowPlayingText += album;
						if (hasArtistName) {
							nowPlayingText += ", " + artist;
						}
						if (hasReleaseYear) {
							nowPlayingText += ", " + releaseYear;
						}
					} else if (hasArtistName) {
						nowPlayingText += artist;
						if (hasReleaseYear) {
							nowPlayingText += ", " + releaseYear;
						}
					} else if (hasReleaseYear) {
						nowPlayingText += releaseYear;
					}
					nowPlayingText += ")";
				}
				// The uri is appended only when the item reports it as shareable.
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/*
	 * Checks the storage permission before setting a system sound, asking for
	 * it when needed.
	 */
	private void setRingtoneWithPermission(final int requestType, final int position) {
		// The request type (1 ringtone, 2 notification, 3 alarm) doubles as the permission
		// request code, which onRequestPermissionsResult maps back. Both stay in fields until the
		// request ends.
		pendingRequestType = requestType;
		pendingTrackPosition = position;
		// The pending values are stored before the permission check so the permission result or
		// dialog callbacks can finish or clear the request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, the app explains first. OK then asks for the
			// permission using the pending type as request code, while Cancel, back or any other
			// button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:

										ActivityCompat
												.requestPermissions(
														Audioplayer_1585485670_7451a0ed93.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestType);

										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:

										pendingRequestType = -1;
										pendingTrackPosition = -1;

										break;
									}
							}
						}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackPosition = -1;
						}
					});
			} else {
				// No rationale is needed, so the permission is requested directly.
				// onRequestPermissionsResult receives requestType as the request code.
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestType);
			}
		} else {
			// Maps the request type to a RingtoneManager type.
			switch (requestType) {
				// Storage permission is already granted: the 1/2/3 type maps to the
				// RingtoneManager constant, and the pending request is cleared right after.
				case 1:
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			pendingRequestType = -1;
			pendingTrackPosition = -1;
		}
	}

	// Asks the user to allow changing system settings
	private void requestWriteSettingsPermission(int requestType, int position) {
		// Stores the request so onActivityResult can continue it after the user returns from the
		// system settings screen.
		pendingRequestType = requestType;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen where the user allows this package to
								// modify system settings. Request code 50 is matched in
								// onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is aimed at this app through a package: uri.
								intent.setData(Uri.parse("package:digi.music.chithra.offline.songs"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackPosition = -1;
					}
				});
	}

	// Starts the playlist manager service to load the saved playlist
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to read the saved playlist file. The answer arrives as
		// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent(
				"digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1585485670_7451a0ed93_PlaylistManager.class);
		intent.putExtra("digi.music.chithra.offline.songs.PlaylistManager.extra.FILENAME",
				"Audioplayer_1585485670_7451a0ed93_playlist.json");
		// The maximum age in milliseconds is passed on to the manager; callers use 86400000 (24
		// hours) or 0.
		intent.putExtra("digi.music.chithra.offline.songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Shows the track info dialog for a Shoutcast stream
	private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup is over, so the task and item references are cleared first.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The callback may come from a background task, so the dialog changes are posted to
			// the handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog appears. removeDialog
					// also discards it, so the next showDialog(3) builds a fresh one.
					removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The comparison with ShoutcastInfo.empty() is by reference. When the lookup
					// produced that empty value, the stream's uri is remembered so later info
					// requests for it skip the network.
					if (info == ShoutcastInfo.empty() && isNewBadHtml(item.uri)) lastBadHtml = item.uri;
				}
			});
		}
	}

	// Fills the track info fields from the item and the Shoutcast status
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// Null and the empty marker are treated alike: only the item's title and description are
		// shown.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// When the stream reports a song title, it follows the item title after a blank line;
			// otherwise the item title stands alone.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Builds one line each for online or offline status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are set to empty so onPrepareDialog hides those sections for
		// streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Shows the shuffle mode in the shuffle indicator
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SHUFFLE keeps the current icon and uses the accent colour, SEQUENTIAL resets the
			// icon with the dimmed colour, and any other mode returns early after applying the
			// dimmed colour itself.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the shuffle mode of this and the service playlist and saves it
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist gets a fresh shuffle order when shuffle is turned on; turning it off
		// only changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service playlist takes a copy of the local shuffle order when the sizes match or it
		// has no items, so both advance in the same order. For example a 10-entry order and 10
		// service items are copied, while 12 service items cause the service list to shuffle on
		// its own.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				Playlist current = playlist;
				if (current != null && current.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| current.shuffleOrder.size() == servicePlaylist.items.size())) {
					// Use the same shuffle order as this playlist
					servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The indicator and the saved preference are updated even with no playlist, so the choice
		// applies to the next playlist built.
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads before looking at the
				// playlist or the service. It is stored as mode.name() so that valueOf can read it
				// back.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Shows the repeat mode in the repeat indicator
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			// ONE_TRACK and ALL_TRACKS use the accent colour with their own icons. OFF and any
			// other mode use the dimmed colour.
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Sets the repeat mode of the service and this playlist and saves it
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the local playlist, the indicator and the REPEAT_MODE preference all get
		// the same mode, each only if present.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Hands a newly loaded playlist to the service, keeping the current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without both a service and a new playlist. A service with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				Playlist current = playlist;
				boolean same = true;
				// Treated as the same playlist when it is the service's own instance or when all
				// ten listed fields are equal by ObjectUtils.equal.
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.type, current.type)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.title, current.title)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				// When the playlists differ, the service is left alone unless its playlist
				// isSameAs the new one. This keeps a service playing another list from being
				// switched over.
				if (!same) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is reused only while it still points at the service's
					// current item. That index is then applied to the new playlist as is, so it
					// must line up with the new list's positions.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// Find the service's current item in the new playlist
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list rows show the right state for
				// the current track.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Clears the service's start position whenever it receives the new playlist.
			audioService.startPosition = 0;
		}
	}

	// Shows a message Toast, reusing the same Toast
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Sets the selected track as ringtone (1), notification sound (2) or
	// alarm sound (4)
	private void setSystemSound(int position, int soundType) {
		// Checks run in order: storage mounted, playlist present, valid position, not a live
		// stream, and phone support for ringtones. Each failure shows its own toast and stops.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones are refused on a device whose TelephonyManager reports no phone
					// type. Notification and alarm sounds are still allowed there.
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work, receiving the item, the playlist's folder
					// and the RingtoneManager type. It answers with RINGTONE_SET or ERROR
					// broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("digi.music.chithra.offline.songs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("digi.music.chithra.offline.songs.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("digi.music.chithra.offline.songs.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// soundType must be one of the three RingtoneManager constants, because getSoundTypeLabel
		// throws for any other value.
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
				Toast.LENGTH_LONG).show();
	}

	// Returns if the current playlist is the one the service plays
	private boolean isPlayingCurrentPlaylist() {
		// False while unbound or with no playlist. Most control and broadcast handling is gated on
		// this check.
		return audioService != null
				&& playlist != null
				&& playlist
						.isSameAs(audioService
								.getPlaylist());
	}

	// Gets the activity's preferences
	private SharedPreferences getAudioPreferences() {
		// This named preferences file holds the shuffle and repeat modes. The scroll position uses
		// the activity's own getPreferences file instead.
		return getSharedPreferences(
				"digi.music.chithra.offline.songs.AudioActivity",
				Context.MODE_PRIVATE);
	}

	// Returns if the app may change system settings (always before
	// Marshmallow)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Yields "audio_event": the prefix "Audio" lowercased plus "_event".
	 */
	private static String getAnalyticsEvent() {
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}

	// Returns if the device may have a telephone capability
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
		// blocks ringtone options.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Returns if SD card is available
	private static boolean isExternalStorageMounted() {
		// Read-only media does not count as mounted here.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// Starts blinking the current time while paused
	private void startBlinking() {
		if (blinkTask != null) {
			BlinkTimer timer = blinkTask;
			// The running flag keeps a second call from scheduling a second tick chain.
			if (!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	// Shows the shuffle and repeat modes in the indicators
	private void updateModeIndicators() {
		// Both getters prefer the saved preferences, so the indicators show the user's last
		// choice.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Implement OnClickListener

	@Override
	public void onClick(View view) {
		// Dispatches by view id; ids not listed below are ignored.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play needs the service. It first hands the service this playlist, so playing
				// always switches the service to this list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent i = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Starts at the current index of the local playlist, or 0 if there is none.
					i.putExtra(
							"digi.music.chithra.offline.songs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra(
							"digi.music.chithra.offline.songs.extra.PLAYER_TYPE",
							0);
					startService(i);

					// Log event
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop go to whatever the service is playing, even if it is not this
				// playlist.
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// Previous and next drive the service only when it plays this list. Otherwise they
				// just move the local current index and redraw the rows, so the next Play starts
				// from there.
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SHUFFLE and SEQUENTIAL and shows a toast
				// for the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Enable shuffle mode
					String message = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
				} else {
					// Disable shuffle mode
					String message = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					// Set repeat mode to Single
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Set repeat mode to All
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Set repeat mode to Off
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/*
	 * Broadcast Receiver that runs when SetRingtoneService notifies us the
	 * ringtone/sound has been set (or not.)
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
		 */
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both outcomes are matched, but neither branch takes any action.
			if ("digi.music.chithra.offline.songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone, alarm or notification sound has been set
			} else if ("digi.music.chithra.offline.songs.SetRingtoneService.ERROR".equals(action)) {
				// Ringtone, alarm or notification sound couldn't be set
			}
		}
	}

	/*
	 * Broadcast Receiver that runs when Audio Service changes state, position,
	 * now playing text or track, or reports an error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the service's state, position, now-playing text, track and
		 * error broadcasts.
		 */
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another player's playback does not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("digi.music.chithra.offline.songs.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent
						.getStringExtra("digi.music.chithra.offline.songs.extra.STATE");
				intent.getIntExtra(
						"digi.music.chithra.offline.songs.extra.PLAYER_TYPE",
						0);
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// for a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(playbackState);
				switch (state) {
					// While preparing, the title is taken from the service and Pause is already
					// shown, so the user can cancel before playback starts.
					case Preparing:
						// Service is preparing to play a track
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// onStop nulls seekBar, so it is looked up again here before being reset.
					case Stopped:
						// Reset the seek bar and time and stop blinking
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows Play and starts the blinking time.
					case Paused:
						// Show the Play button and blink the current time
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Row states depend on the playback state, so the list is redrawn after every
				// state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("digi.music.chithra.offline.songs.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the SeekBar and current time
				if (seekBar != null) {
					// Position broadcasts give milliseconds, which set both the bar and the
					// elapsed-time label.
					int seekPosition = intent.getIntExtra(
							"digi.music.chithra.offline.songs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeUtils.formatTime(seekPosition));
				}
			} else if ("digi.music.chithra.offline.songs.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("digi.music.chithra.offline.songs.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. A non-empty one is replaced by ""
				// while the service is stopped, unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("digi.music.chithra.offline.songs.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("digi.music.chithra.offline.songs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("digi.music.chithra.offline.songs.extra.ERROR_MESSAGE");
				// Error messages take the title's place in the control bar.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/*
	 * Broadcast receiver for AudioCacheService notifications.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for cache status and error broadcasts; onReceive is empty.
		 */
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Broadcast receiver for the playlist manager (playlist loaded, expanded,
	 * saved or failed.)
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for the playlist manager's loaded, not-loaded, expanded, saved and
		 * error broadcasts.
		 */
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// stillPlaying is computed before the playlist field is replaced, so it compares the
			// service's list with the previous playlist. It is true when the service plays that
			// list or has no playlist.
			if ("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// true if the audio service plays this playlist (or has none)
				boolean stillPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// Preserve the repeat and shuffle modes across the change
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the result through its static current playlist. The modes
				// read before the swap are applied to it, so a reload does not undo the user's
				// shuffle and repeat choice.
				Playlist loadedPlaylist = Audioplayer_1585485670_7451a0ed93_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Lets the service move to the new instance while keeping its current track,
					// when it plays the same playlist.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					// Writes the loaded playlist back with the applied modes.
					savePlaylist();

					// A service that was on the previous list, or idle, is handed the new instance
					// directly as well.
					if (stillPlaying) {
						// Audio Service currently playing this list; update it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// Blink if this playlist is paused in the service
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Playlist file doesn't exist; expand and save it.
				expandPlaylist();
			} else if ("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same swap as for a loaded playlist, except that it is not saved here, since the
				// expand request already asks the manager to save.
				boolean stillPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// Preserve the repeat and shuffle modes across the change
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audioplayer_1585485670_7451a0ed93_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// This refreshes the screen with the playlist
					refreshPlaylistAdapter();
					updateModeIndicators();

					if (stillPlaying) {
						// Audio Service currently playing this list; update it.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Playlist saved
			} else if ("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusType = intent
						.getStringExtra("digi.music.chithra.offline.songs.PlaylistManager.extra.STATUS");
				if (statusType != null) {
					// Only ERROR_EXPANDING has an effect: it stops the refresh animation.
					// Enum.valueOf throws for a STATUS extra that is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusType);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Starts the playlist manager service to expand the playlist from the
	// track resources and save it.
	private void expandPlaylist() {
		// Built with the application context because the manager service may outlive this
		// activity.
		Intent i = new Intent(
				"digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1585485670_7451a0ed93_PlaylistManager.class);

		// The manager's current playlist is set before the service starts. It comes from an
		// expander given an id, the modes and the owner class, without the track arrays that
		// onCreate passes via setTracks. The manager receives the arrays as resource ids in the
		// extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		// The same id as in onCreate, so playlists built either way match each other.
		expander.id = "Audioplayer_1585485670_7451a0ed93/playlist_0";
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audioplayer_1585485670_7451a0ed93_PlaylistManager
				.setCurrentPlaylist(expander.build());

		i.putExtra(
				"digi.music.chithra.offline.songs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1585485670_7451a0ed93_track_files);
		i.putExtra(
				"digi.music.chithra.offline.songs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1585485670_7451a0ed93_track_titles);
		i.putExtra(
				"digi.music.chithra.offline.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1585485670_7451a0ed93_track_descriptions);
		i.putExtra(
				"digi.music.chithra.offline.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1585485670_7451a0ed93_track_types);
		String filename = "Audioplayer_1585485670_7451a0ed93_playlist.json";
		i.putExtra("digi.music.chithra.offline.songs.PlaylistManager.extra.FILENAME", filename);
		// Asks the manager to save right after expanding, so the next start finds a saved file.
		i.putExtra(
				"digi.music.chithra.offline.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// The result arrives as PLAYLIST_EXPANDED or ERROR; both stop the animation started here.
		startService(i);

		// Start REFRESH button animation
		startRefreshAnimation();
	}

	// Sets the playlist in the RecyclerView adapter
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call only; later calls swap its playlist so the
		// adapter instance stays the same.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this,
					this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied after the adapter has rows to scroll to.
		restoreListScroll();

		// Start a track that was requested before the playlist was ready
		if (playlist != null && audioService != null) {
			// A pending request plays only if the service is stopped, or paused on a different
			// list. A track already playing or paused from this list is not interrupted, and the
			// request is dropped either way. Without a service the request waits for
			// onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	// Current repeat mode (Off, All or Single)
	private Playlist.RepeatMode getRepeatMode() {
		// Order of sources: saved preference, then playlist, then service, then OFF.
		// readSavedRepeatMode supplies OFF when nothing is stored, so the later sources are
		// reached only when it returns null.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Current shuffle mode (SHUFFLE or SEQUENTIAL)
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order for shuffle, with SEQUENTIAL as the stored default and the final fallback.
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Returns null only when the preferences object is null. A stored string that is not a
	 * RepeatMode name makes valueOf throw, which is why setRepeatMode stores mode.name().
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String mode = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(mode);
		}
		return null;
	}

	/**
	 * Mirrors readSavedRepeatMode for the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String mode = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(mode);
		}
		return null;
	}

	// Restores the saved scroll position of the RecyclerView.
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to row 0 when nothing was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// Saves the list scroll position and the playlist state.
	private void saveListState() {
		if (layoutManager != null) {
			// Called from onPause and before a manual refresh.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// No completely visible item; use the top of the list
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						// Besides the scroll row, stores the player state and current track.
						// playlist.state must be set, since its name() is stored.
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Written synchronously with commit.
					edit.commit();
				}
			}
		}
	}

	// Shows a message dialog with positive/negative buttons and a Cancel
	// listener.
	private void showConfirmDialog(String messageTitle,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		/*
		 * The OnClickListener is re-used here for both positive and negative
		 * buttons. The which parameter (int) will distinguish between them.
		 */
		new AlertDialog.Builder(this)
				.setMessage(messageTitle)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/*
	 * Shows either the Play or the Pause button, depending on whether this
	 * playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service plays this playlist. For example,
		// with another player's list playing, Play stays visible here.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Returns true if the given text differs from the last bad HTML
	private boolean isNewBadHtml(String html) {
		// False for a null uri, otherwise true unless it equals the remembered uri. The first
		// stream seen is therefore always looked up.
		return html != null && !html.equals(lastBadHtml);
	}

	// Sets the text showing the elapsed time
	private void setCurrentTimeText(String time) {
		// Looked up by id on first use; a missing view leaves the call without effect.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Sets the text showing the total time
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Sets the colors of the music control buttons and texts. A color of -1
	// takes the color from the toolbar theme.
	private void applyThemeColors(int color) {
		// -1 means "use the toolbar theme's control colour". If no toolbar theme attribute exists,
		// accentColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// secondaryColor defaults to the accent and is dimmed against the toolbar theme when one
		// exists. It is used only for the two mode indicators.
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtils.getThemeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getDimmedColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId),
					accentColor);
		}

		// Tints each control present in the inflated control bar; missing ones are skipped.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	// Sets the currently playing track's title in the music controls
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists. It is saved across recreation and
		// compared with the no_track text elsewhere.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Starts the REFRESH action animation, or marks it to start when the menu
	// item is ready.
	private void startRefreshAnimation() {
		// Without a refresh menu item yet, the request is remembered in startProgressWhenReady.
		// onCreateOptionsMenu repeats the call once the item exists, and then the flag is cleared.
		boolean createNew = refreshMenuItem == null;
		if (!createNew) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = createNew;
	}

	// Stops REFRESH action icon animation
	private void stopRefreshAnimation() {
		// Clears the deferred flag too, so a menu created later does not start the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/*
	 * Sets the seek bar, times and track title of the music controls from the
	 * audio service state.
	 */
	private void updateSeekBar() {
		// Looked up every time because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Unbound, or playing another list: the bar is disabled and the controls reset to a
			// "no track" state with 0:00 times.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Duration and position are read only once the service has a prepared track;
				// otherwise the bar is just set to 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet (for example
					// after onStop or playTrack dropped trackTitleView), so other title text is
					// kept.
					if (trackTitleView == null || statusText == null
							|| statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeUtils.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-per-second progress updates while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable,
								1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. User drags seek the service only when it
				// plays this list; otherwise only the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeUtils.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// No action
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// No action
					}
				});
				// The buttons follow the service's actual playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Starts the playlist manager service to save the playlist to file.
	private void savePlaylist() {
		Intent i = new Intent(
				"digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1585485670_7451a0ed93_PlaylistManager.class);
		String filename = "Audioplayer_1585485670_7451a0ed93_playlist.json";
		i.putExtra("digi.music.chithra.offline.songs.PlaylistManager.extra.FILENAME", filename);
		// The manager reads the playlist to save from its static slot, so that slot is set before
		// the service starts.
		Audioplayer_1585485670_7451a0ed93_PlaylistManager
				.setCurrentPlaylist(playlist);

		startService(i);
	}

	// Plays a specified track in the playlist.
	private void playTrack(int trackNum) {
		// The local index moves even if playback cannot start, so the list shows the selection.
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}
		// The item is read from the adapter, so a track can play only once the adapter exists.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(trackNum) : null;
		if (item != null && audioService != null) {
			// This playlist replaces whatever the service had, and the start position and resume
			// flag are cleared.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			// TRACK_INDEX tells the service which track to play.
			Intent i = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			i.putExtra(
					"digi.music.chithra.offline.songs.extra.TRACK_INDEX",
					trackNum);
			startService(i);

			// Update UI
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent and the UI update
			// waits for onServiceConnected. A null audioService skips all of this, leaving
			// autoPlayTrack to start the track later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			// Also sets the title, because trackTitleView was just cleared.
			updateSeekBar();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
	 * value.
	 */
	private String getSoundTypeLabel(int soundType) {
		int labelId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(labelId);
	}

	private void stopBlinking() {
		// Leaves the time label visible after stopping, since a tick may have hidden it.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Task that syncs the cache states with the playlist items.
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * Set before execute; the background work reads the playlist and both services through it.
		 */
		Audioplayer_1585485670_7451a0ed93 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns true when any cache entry was changed, so onPostExecute knows to redraw the
			// rows.
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Is external storage available on the device?
				String storageState = Environment.getExternalStorageState();
				// Read-only storage counts as mounted here because only file existence is checked.
				boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY
								.equals(storageState);
				// Downloads of queued items start only when ConnectivityChecker allows them.
				boolean canDownload = ConnectivityChecker.isDownloadAllowed();

				if (owner.audioService != null) {
					Playlist serviceList = owner.audioService.getPlaylist();
					// The service's current item counts only when it plays this playlist.
					// Otherwise an empty item stands in, so no row matches as now playing.
					boolean getCurrentState = owner.playlist.isSameAs(serviceList);
					AudioItem currentItem = getCurrentState ? owner.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked each item so that cancelling in onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean nowPlayingItem = false;
							if (currentItem != null
									&& item.uri != null
									&& currentItem.uri != null) {
								// Items are matched to the playing item by normalised uri,
								// ignoring case.
								nowPlayingItem = AudioItem
										.normalizeUri(item.uri)
										.equalsIgnoreCase(
												AudioItem
														.normalizeUri(currentItem.uri));
							}
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService
										.getCacheItem(url);

								/*
								 * If the cache file was deleted externally,
								 * update the cache, too.
								 */
								if (cacheItem.cached) {
									// An entry marked cached whose file is gone loses the flag.
									// With storage not mounted the check cannot run and
									// shouldUpdate stays true, so the flag is cleared as well.
									boolean shouldUpdate = true;
									if (mounted
											&& owner.audioCacheService != null) {
										String targetFilename = cacheItem.filename;
										boolean fileExists = false;
										if (targetFilename != null
												&& targetFilename.length() > 0) {
											String fullPath = owner.audioCacheService
													.getCacheFilePath(targetFilename);
											fileExists = new File(fullPath)
													.exists();
										}
										shouldUpdate = !fileExists;
									}
									if (shouldUpdate) {
										owner.audioCacheService.setItemFlag(
												url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry that is not flagged as cached is flagged
									// if its file exists, and otherwise reset to NONE.
									boolean cacheFileExists = false;
									if (mounted
											&& owner.audioCacheService != null) {
										String targetFilename = cacheItem.filename;
										boolean fileExists = false;
										if (targetFilename != null
												&& targetFilename.length() > 0) {
											String fullPath = owner.audioCacheService
													.getCacheFilePath(targetFilename);
											fileExists = new File(fullPath)
													.exists();
										}
										cacheFileExists = fileExists;
									}
									if (cacheFileExists) {
										owner.audioCacheService.setItemFlag(
												url, true);
									} else {
										owner.audioCacheService.setItemState(
												url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Start queued downloads and fix items with
								// invalid states
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when allowed, downloadable
								// and not a live stream.
								if (canDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.trackType
												.isLiveStream()) {
											owner.audioCacheService
													.download(item.uri);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// An entry left PLAYING or STREAMING that is no longer the
									// service's current item is set to STOPPED.
									if (!getCurrentState || !nowPlayingItem) {
										// Stopped playing, but item still has
										// Playing state. Set to stopped.
										owner.audioCacheService.setItemState(
												url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (getCurrentState) {
								// Set the state of the item the service plays
								if (nowPlayingItem) {
									// The current item's entry is set to STREAMING or PLAYING
									// while playing and to PAUSED while paused. Other states leave
									// it as it is.
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.audioCacheService
													.setItemState(
															url,
															CacheItem.CacheState.STREAMING);
										} else {
											owner.audioCacheService
													.setItemState(
															url,
															CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (owner.audioService.isPaused()) {
										owner.audioCacheService.setItemState(
												url,
												CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Sync up DOWNLOADED items, fix invalid items
					int count = owner.playlist.size();
					// Without a bound audio service, only the file-existence checks run; playback
					// states are not touched.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService
										.getCacheItem(url);
								if (cacheItem.cached) {
									boolean shouldUpdate = true;
									if (mounted
											&& owner.audioCacheService != null) {
										String targetFilename = cacheItem.filename;
										boolean fileExists = false;
										if (targetFilename != null
												&& targetFilename.length() > 0) {
											String fullPath = owner.audioCacheService
													.getCacheFilePath(targetFilename);
											fileExists = new File(fullPath)
													.exists();
										}
										shouldUpdate = !fileExists;
									}
									if (shouldUpdate) {
										owner.audioCacheService.setItemFlag(
												url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = false;
									if (mounted
											&& owner.audioCacheService != null) {
										String targetFilename = cacheItem.filename;
										boolean fileExists = false;
										if (targetFilename != null
												&& targetFilename.length() > 0) {
											String fullPath = owner.audioCacheService
													.getCacheFilePath(targetFilename);
											fileExists = new File(fullPath)
													.exists();
										}
										cacheFileExists = fileExists;
									}
									if (cacheFileExists) {
										owner.audioCacheService.setItemFlag(
												url, true);
									} else {
										owner.audioCacheService.setItemState(
												url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
			// No action
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// true if some cache items were changed
			if (!isCancelled() && result) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Return from the write-settings screen: if permission is now granted, the pending request
		// continues through the storage permission check. Otherwise it is dropped.
		case 50:
			{
				if (canWriteSettings()) {
					if (pendingRequestType != -1
							&& pendingTrackPosition != -1) {
						setRingtoneWithPermission(pendingRequestType,
								pendingTrackPosition);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu item ids carry the track position and group ids carry the action.
		// onCreateTrackContextMenu uses the same scheme.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info sets trackInfoItem and shows the progress dialog. onPrepareDialog for id 3
		// then starts the lookup.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm each go through the write-settings permission
			// first, then storage permission. The group number is the request type.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Shares the track's listening text, or the activity title in
							// listening_to when that text is empty.
							String text = buildListeningText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to,
									MenuHelper.getActivityTitle(this, activityIndex)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download and then play: a play PendingIntent for AudioService is handed to the cache
			// service, which can start playback when the download completes.
			case 11:
				// Download the track and play it when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so it is
						// not merged with an existing PendingIntent for a similar intent.
						int requestCode = IdGenerator.nextId();
						Playlist current = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("digi.music.chithra.offline.songs.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("digi.music.chithra.offline.songs.extra.TRACK_INDEX", position);
						playIntent.putExtra("digi.music.chithra.offline.songs.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("digi.music.chithra.offline.songs.extra.PLAYLIST_ID", current.id);
						}
						// The play intent carries the playlist id, the manager's prefix and a
						// PendingIntent to reload the saved playlist, so the service can find the
						// playlist even if this activity is gone.
						playIntent.putExtra("digi.music.chithra.offline.songs.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1585485670_7451a0ed93_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("digi.music.chithra.offline.songs.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1585485670_7451a0ed93_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1585485670_7451a0ed93_playlist.json");
						playIntent.putExtra("digi.music.chithra.offline.songs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// The bound cache service is called directly; without it, the DOWNLOAD
							// intent with AUTOPLAY carries the play PendingIntent instead.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"digi.music.chithra.offline.songs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							// Log event
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without autoplay, either through the bound cache service or through a
			// DOWNLOAD intent.
			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"digi.music.chithra.offline.songs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("digi.music.chithra.offline.songs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			// Cancels only downloads that are QUEUED or DOWNLOADING. FileDownloader receives the
			// uri, the current time and the active cache file name.
			case 13:
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String uri = audioItem.uri;
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent cancelIntent = new Intent(
										"digi.music.chithra.offline.songs.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI", uri);
								cancelIntent.putExtra("digi.music.chithra.offline.songs.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("digi.music.chithra.offline.songs.extra.AUDIO_CACHE_FILENAME",
										cacheService.activeKey);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			// Both groups play the track at the position.
			case 14:
			case 15:
				playTrack(position);
				// Log event
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the position is the current track of the service's
			// playlist and that playlist is this one.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewind: the track playing here is seeked to 0. In either case its stored cache
			// position is reset to 0 if the cache service is bound, and the rows are redrawn when
			// anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the downloaded file, directly or through a DELETE intent when the cache
			// service is not bound.
			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"digi.music.chithra.offline.songs.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("digi.music.chithra.offline.songs.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			// Unknown groups go to the superclass, and each handled group returns true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls are inflated and wired first, then the playlist is loaded or
	 * built, which refreshes the adapter and can start a requested track.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1585485670_7451a0ed93_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is inflated with the music_controls layout. If inflation returns null, the
			// stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control is looked up after inflation and left unwired if absent.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The recycler must exist in the layout; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find the index of this activity in the activity list
		if (activityIndex == -1) {
			// Finds this class among the listed activity class names, each prefixed with the
			// package name. For example, package "p" and entry "X" match the class "p.X". No match
			// leaves -1.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (name.equals(prefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean trackInfoPending;
		if (bundle != null) {
			// Restoring the item whose lookup was running also marks track info as pending.
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores the refresh animation state so a recreated menu can resume the animation.
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested by the launching intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// If the manager is not already busy, an expandable playlist is loaded with a 24-hour
		// maximum age, or with 0 while track info is showing or pending. Otherwise the playlist is
		// built directly from the resource arrays.
		if (!Audioplayer_1585485670_7451a0ed93_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audioplayer_1585485670_7451a0ed93/playlist_0";
				// Built from the four parallel arrays of files, titles, descriptions and track
				// types.
				expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
				Resources resources = getResources();
				expander.setTracks(
						resources.getStringArray(R.array.Audioplayer_1585485670_7451a0ed93_track_files),
						resources.getStringArray(R.array.Audioplayer_1585485670_7451a0ed93_track_titles),
						resources.getStringArray(R.array.Audioplayer_1585485670_7451a0ed93_track_descriptions),
						resources.getStringArray(R.array.Audioplayer_1585485670_7451a0ed93_track_types));
				expander.creationMode = Playlist.CreationMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// The resource playlist is ready at once, so the adapter is filled here and may
				// start the requested track.
				refreshPlaylistAdapter();
			}
		} else {
			// A load or expand is already running: the flags are set only on a fresh start, since
			// a restored bundle already has them. The animation restarts if it is expanding.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audioplayer_1585485670_7451a0ed93_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// Records the rotation at creation.
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track info dialog. Its inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				{
					// Indeterminate progress shown while track info is fetched. Cancelling it
					// stops the lookup and removes the dialog so a later request builds a new one.
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced onto the toolbar with its own icon when showShareAction is set, and
		// removed otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for managed playlists. An animation requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout once the delayed load fires.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callback does not show dialogs after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position, then expands the playlist again.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				// Log event
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat menu items act only with a playlist; otherwise they fall through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				{
					String text = "";
					// Uses the service's now-playing text and shareable uri whenever it has a
					// prepared track, even one from another list. Otherwise it uses the local
					// current item's listening text, and finally the activity title.
					if (audioService != null && audioService.isPrepared()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0
								&& !nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUri()) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = buildListeningText(playlist.getCurrentItem());
					}
					String shareText = text.length() == 0
							? getString(R.string.listening_to,
							MenuHelper.getActivityTitle(this, activityIndex)) : text;
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					handled = true;
					break;
				}
			// The shuffle items change the mode but return false, so the superclass also receives
			// them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Items not handled here go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row, player state and current track on each pause.
		saveListState();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Id 2 fills the info dialog from the trackInfo fields. Each of artist, album, year,
		// stream info and description shows its heading, divider and text only when non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// Falls back to the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the content
							// height is known.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Id 3 starts the lookup for trackInfoItem. A null item just removes the progress
			// dialog.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams use the stream-info lookup unless their uri is the remembered
				// lastBadHtml, in which case the bare info is shown at once.
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo info) {
								showShoutcastInfo(item, info);
							}
						});
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showShoutcastInfo(item, ShoutcastInfo.empty());
					return;
				}
				// trackInfoItem stays set during the lookup so onSaveInstanceState can save it.
				trackInfoItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final String title, final String album, final String artist,
							final String year) {
						// Clears the task and item first, then posts the dialog swap to the
						// handler because the callback may come from a background thread.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// An empty or null fetched title falls back to the item's
									// title.
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Asset tracks are read from the APK. The path is the playlist folder plus the
				// file, for example folder "music" and file "a.mp3" give "music/a.mp3". Without a
				// folder the file name is used alone.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try {
						String file = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog shows only the title and
						// description.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setShoutcastTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Other items are looked up by uri with a download task.
				TrackInfoDownloadTask task = new TrackInfoDownloadTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item that matches the current shuffle mode.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Defaults to the off item for OFF and any other mode.
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Implement PlaylistAdapter.OnTrackClickListener

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	// Implement PlaylistAdapter.OnTrackContextMenuListener

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each item uses the track position as its id and the action as its group, matching
		// onContextItemSelected. The ringtone item also needs a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1585485670_7451a0ed93_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Same class list that onCreate searches to set activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Implement onRequestPermissionsResult()

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from setRingtoneWithPermission. A grant sets the matching
		// sound for pendingTrackPosition.
		switch (requestCode) {
		case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
		case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
		case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// The pending request is cleared after any result, including denials and other request
		// codes.
		pendingRequestType = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only managed playlists are refreshed on restart. An EXPANDED status re-expands, SAVED
		// reloads with a 24-hour maximum age, and other statuses do nothing. The ads are reset
		// first.
		if (playlistExpandable) {
			AdHelper.resetAds();
			PlaylistStatus status = Audioplayer_1585485670_7451a0ed93_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set only when the activity is about to be recreated for a configuration change; onPause
		// clears it.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);

		// The keys written here are the ones onCreate reads, including "LastBad7Html".
		if (trackInfoItem != null) {
			// Save the item whose info is being retrieved
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save current scroll position of track info view
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is saved only while the info dialog is showing.
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh animation properties
		state.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		// Keeps the refresh animation state and the managed-playlist flag for onCreate and
		// onCreateOptionsMenu.
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save current text displayed in the music controls
		state.putString(
				"StatusText",
				statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. The START action and player
		// type go into the binding intent.
		if (!serviceBound && !serviceBinding) {
			// Bind to the audio service
			serviceBinding = true;
			Intent i = new Intent("digi.music.chithra.offline.songs.audio.action.START",
					null, this, AudioService.class);
			i.putExtra("digi.music.chithra.offline.songs.extra.PLAYER_TYPE",
					0);
			bindService(i, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound separately; its connection loads the cache file and starts
		// the cache sync.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register the local broadcast receivers
		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start with LocalBroadcastManager and
			// unregistered in onStop.
			IntentFilter filter = new IntentFilter(
					"digi.music.chithra.offline.songs.broadcast.STATE_CHANGED");
			filter.addAction("digi.music.chithra.offline.songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("digi.music.chithra.offline.songs.broadcast.POSITION_CHANGED");
			filter.addAction("digi.music.chithra.offline.songs.broadcast.TRACK_CHANGED");
			filter.addAction("digi.music.chithra.offline.songs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"digi.music.chithra.offline.songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("digi.music.chithra.offline.songs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"digi.music.chithra.offline.songs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("digi.music.chithra.offline.songs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date at once; onServiceConnected refreshes them again after
		// binding.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// A managed playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audioplayer_1585485670_7451a0ed93_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop cache synchronization task
		if (cacheSyncTask != null) {
			// The running cache sync is cancelled so it does not refresh a stopped screen.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			// Unbinds even while the binding is still pending, then clears both flags so onStart
			// binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Both views are dropped so updateSeekBar and setTrackTitle look them up again on the next
		// start.
		trackTitleView = null;
		seekBar = null;

		// Also clears any deferred animation request.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int appbarColor, int rgb) {
		// An app bar colour of -1 leaves the control bar background as it is; the control colours
		// are always reapplied from rgb.
		if (appbarColor != -1) {
			toolbarColor = appbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(rgb);
	}

	@Override
	protected void onUserLeaveHint() {
		// No action
	}

	@Override
	protected void setContentView() {
		// Layout holding the recycler, the control stub and the ad area.
		setContentView(R.layout.audio_main);
	}

}
