/*
 * Runs playlist jobs on an IntentService worker thread: it loads a saved playlist file, expands
 * the current playlist with tracks from string-array resources, and saves it back to a file.
 * Callers send LOAD, EXPAND, SAVE or CANCEL intents, and results go out as local broadcasts
 * carrying the filename, playlist id or status name. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static status queries can read progress without
 * holding the service. The static current playlist links the actions: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it, so EXPAND or SAVE needs an earlier successful LOAD or
 * setCurrentPlaylist call.
 */
package com.mivorio.dev455392.app968899;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio528374_PlaylistManager extends IntentService {

	//-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    public static String getPrefix() {
        // Every action and broadcast name below is built by appending to this string, so changing
        // it renames each action and broadcast that senders and receivers match on.
        return "com.mivorio.dev455392.app968899.Audio528374.PlaylistManager.";
    }

	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Extras use a prefix without the "Audio528374." part
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app968899.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app968899.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app968899.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app968899.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    //-------------------------------------------------------------------------
    // Member variables
    //-------------------------------------------------------------------------

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * The builder, cancelled and loader fields are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread. Once a
     * CANCEL intent sets cancelled, it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist outlives each service instance and can be
     * read or replaced through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the value last written by setStatus. broadcastError and the NOT_LOADED broadcast read
     * it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    public Audio528374_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio528374_PlaylistManager");
	}

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio528374_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero limit turns off the staleness check in loadPlaylistFile. An intent built without
        // this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 - no limit
        return intent;
    }

    /**
     * Returns the parsed playlist, or null with the status saying why: ERROR_LOADING, STALE or
     * NOT_FOUND, or left at LOADING when the loader was cancelled. The loader is kept in a field
     * so that a CANCEL intent or onDestroy can mark it cancelled while readFromFile runs.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from the start of the read.
                long now = System.currentTimeMillis();
                loader.readFromFile(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: a file stamped 48 hours before now with a 24-hour limit gives an age of
                // 172,800,000 ms, above 86,400,000, so the result is STALE. A negative age,
                // meaning a timestamp in the future, is stale too. With maxAgeMillis 0, neither
                // check applies.
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a Context can query it, and
     * UNKNOWN comes back when nothing is stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.mivorio.dev455392.app968899.Audio528374.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, because an expand with the save flag ends by writing the
     * file.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING without writing. On
     * success the status becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename, while
     * an IOException from writeToFile reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the writing loader in the field lets onDestroy see it, and onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.writeToFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the static status queries see the new value as soon as this
     * returns, and blocking is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev455392.app968899.Audio528374.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so the file write can finish. The builder is
        // cancelled whenever it is pending or running, saving or not.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get a one-day limit of 86,400,000 ms, whereas
                // createLoadIntent always sets 0 for no limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000); // 1 Day in milliseconds (default)
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, maxAge);
                // Cancellation overrides whatever status loadPlaylistFile left, FRESH included,
                // and reports CANCELLED_LOADING through the error broadcast. The builder check
                // also fires for a builder that was cancelled during an earlier expand in this
                // instance.
                if (cancelled || (loader !=null && loader.isCancelled())
                  || (builder !=null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null playlist without cancellation ends here, and the status extra tells
                    // receivers whether the file was missing, stale or unreadable.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by the last LOAD, EXPAND or
                // setCurrentPlaylist. Without one it fails with ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;
                // An absent resource id extra gives 0, which names no array, so getStringArray
                // would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean isSave = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (!(cancelled)) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is created with the base playlist's id and title, and its
                        // artist, cover art, album and genre are then copied from the base before
                        // the resource tracks are added.
                        builder = new Playlist.PlaylistBuilder(basePlaylist.id,
                            basePlaylist.title);
                        if (builder != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources
                                .getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(
                                trackTypesResId);
                            builder.artist = basePlaylist.artist;
                            builder.coverArt = basePlaylist.coverArt;
                            builder.album = basePlaylist.album;
                            builder.genre = basePlaylist.genre;
                            playlist = builder.addTracks(files, titles, descriptions,
                                trackTypes).build();
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                // A builder.cancel() from a CANCEL intent or from onDestroy during addTracks or
                // build is only noticed here, after build returns.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // The order is: status EXPANDED, AudioService notified, current playlist
                    // replaced, broadcast sent, then the optional save, which moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (isSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist, and with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist basePlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(basePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand(Intent, int, int)
            }
		}
	}
}
