/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request moves a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and also persists it to private SharedPreferences,
 * so the static isLoading, isExpanding and isSavingOrExpanding checks can read it from any
 * ContextWrapper. The loaded or expanded playlist is held in a static field that expand and save
 * requests read. A load, an expand or setCurrentPlaylist must have filled that field first, or
 * those requests end as ERROR_EXPANDING or ERROR_SAVING. A cancel intent is caught in
 * onStartCommand on the calling thread, so it can flag the running loader or expander while the
 * worker is still busy.
 */
package digi.music.chithra.offline.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585485670_7451a0ed93_PlaylistManager
        extends IntentService {

    /**
     * Prefix for action and broadcast names; getPackagePrefix exposes it so receivers elsewhere
     * can build matching filters.
     */
    private static final String PACKAGE_PREFIX
            = "digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX
            = "digi.music.chithra.offline.songs.PlaylistManager.";

    /**
     * SharedPreferences file holding the persisted status under KEY_STATUS; saveStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_NAME
            = "digi.music.chithra.offline.songs.Audioplayer_1585485670_7451a0ed93.PlaylistManager";

    /**
     * One day (24 × 60 × 60 × 1000 ms), used only when a load intent lacks the max-age extra;
     * intents from createLoadIntent always carry 0, so it does not apply to them.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECS
            = 86_400_000L;

    private static final String ACTION_LOAD
            = PACKAGE_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND
            = PACKAGE_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE
            = PACKAGE_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL
            = PACKAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR
            = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Each of these four extras must name a string-array resource for an expand request; a missing
     * one reads as 0 and is passed to getStringArray unchanged.
     */
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the expand branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final  String KEY_STATUS
            = "STATUS";

//  === Volatile Fields ===

    private volatile boolean cancelled;

    /**
     * Holds the last value given to setStatus. broadcastError and the not-loaded broadcast read
     * it, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * mark the worker thread's current loader or expander cancelled; volatile makes those writes
     * visible across threads.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

//  === Non-Volatile Fields ===

    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is handled; broadcasts sent through it stay
     * within this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audioplayer_1585485670_7451a0ed93_PlaylistManager() {
        super("Audioplayer_1585485670_7451a0ed93_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so a
     * file that reads successfully is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final long MAX_AGE_0_SECS = 0L;

        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1585485670_7451a0ed93_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                MAX_AGE_0_SECS);
        return intent;
    }

    /**
     * Returns a Playlist only when the read finished without cancellation or failure and the file
     * is fresh enough; otherwise it returns null. Status becomes FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING to match. A cancelled or FAILED read sets no status and leaves LOADING in
     * place for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {

            try {
                // Taken before loading so the time spent reading does not count towards the file's
                // age.
                long nowMilliSecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled()
                        || playlistLoader.loadState == Playlist.PlaylistFile.LoadState.FAILED)) {

                    long ageMilliSecs = nowMilliSecs - playlistLoader.timestamp;

                    // A max age of 0 or less disables the check; otherwise the age must lie in
                    // 0..maxAge inclusive. Example: with the one-day default, a timestamp
                    // 90,000,000 ms old exceeds 86,400,000 and gives STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAgeMilliSecs <= 0

                            || !(ageMilliSecs < 0

                            || ageMilliSecs > maxAgeMilliSecs)) {

                        playlist = new Playlist(playlistLoader,
                                                this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only of fresh playlists, since a stale file never
                        // gets a Playlist built here.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the persisted status, or UNKNOWN when none has been saved yet. It reads
     * SharedPreferences rather than the field, so it reflects the last setStatus of any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

        PlaylistStatus status = DEFAULT_STATUS;

        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            if (sharedPreferences.contains(KEY_STATUS)) {
                // The stored value is the enum name written by saveStatus, so valueOf restores the
                // same constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, DEFAULT_STATUS.name()));
            }
        }

        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Supplies the playlist that later expand and save requests work on; the field is static, so
     * it outlives each service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast before any file is touched. Otherwise status passes through SAVING to SAVED or
     * ERROR_SAVING. Error broadcasts from here carry no playlist id.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        if (playlist == null
                || filename == null
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader in the field with this writer, so a cancel or onDestroy arriving
            // now sees the save rather than an earlier load.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory and persisted copies in step; the static query methods read the
     * persisted one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences sharedPreferences
                = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the matching broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Both identifiers are optional and added only when non-null. The status extra always comes
     * from the field, which each caller sets just before.
     */
    private void broadcastError(String filename,
                                String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, so callers get true through both phases.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless a save is in progress, marks a loader that is still loading or reading as cancelled.
     * It also cancels an expander that is queued or running, so work on the worker thread can see
     * that the service went away.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && playlistLoader != null

                && (playlistLoader.loadState
                    == Playlist.PlaylistFile.LoadState.LOADING

                || playlistLoader.loadState
                    == Playlist.PlaylistFile.LoadState.READING)) {

            playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (playlistExpander != null
                && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
                    || (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.QUEUED))) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch sets its starting status first, so status queries made
     * while it runs report the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECS);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename,
                                                    maxAgeMilliSecs);

                    // The global flag and both worker objects are all checked because a cancel may
                    // land at any point while loadPlaylist runs. Example: a loader cancelled
                    // mid-read yields a null playlist, and this test turns it into
                    // CANCELLED_LOADING with an error broadcast rather than PLAYLIST_NOT_LOADED.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (playlist != null) {

                            Intent loadedPlaylistIntent = new Intent();
                            loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before broadcasting so receivers reacting to
                            // PLAYLIST_LOADED find it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedPlaylistIntent);
                        }
                        else {
                            // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a FAILED read that
                            // left LOADING; the status extra tells receivers which.
                            Intent notLoadedPlaylistIntent = new Intent();
                            notLoadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedPlaylistIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load, expand or
                // setCurrentPlaylist left. With none, the request ends as ERROR_EXPANDING with an
                // error broadcast that carries no ids.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null) {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;

                    Playlist playlist = null;

                    Resources resources = this.getResources();

                    String[] filenames = null,
                            titles = null,
                            descriptions = null,
                            trackTypes = null;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, since only the empty string is excluded;
                    // with the flag set, savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (! "".equals(filename))

                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                    false);

                    // A cancel received before this point ends the request here, after the status
                    // was already set to EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {

                        if (resources != null) {

                            // The expander takes the source playlist's id and type, then its
                            // creation time, description, title and track type, so the built
                            // playlist carries them along with the entries from the four arrays.
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                                            unexpandedPlaylist.type);
                            if (playlistExpander != null) {
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.createdAt = unexpandedPlaylist.createdAt;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.title = unexpandedPlaylist.title;
                                playlistExpander.trackType = unexpandedPlaylist.trackType;

                                playlist = playlistExpander.withEntries(filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after building, so a cancel during withEntries or
                    // build overrides a successful result.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one goes into currentPlaylist and the broadcast.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);

                        // Saving follows the EXPANDED broadcast, so receivers learn of the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports the result; a missing current
                // playlist or filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while onHandleIntent is still busy. Nothing in this class clears the cancelled
     * flag, so load and expand requests this instance handles afterwards end as cancelled.
     * stopSelf asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
