/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome through local broadcasts, and mirrors its status into a private SharedPreferences file
 * so other components can poll it through the static getters. A load intent reads a file with a
 * PlaylistLoader, can reject it as too old, and stores the result in the static currentPlaylist.
 * An expand intent rebuilds currentPlaylist from four resource string arrays with a
 * PlaylistBuilder and may then save it; a save intent writes currentPlaylist out. Cancel intents
 * are handled in onStartCommand on the main thread and flag the in-flight loader or builder, which
 * is why those fields are volatile.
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

public class Audio528368_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and readable from other classes; onHandleIntent replaces it only
	 * after a successful load or expand, and setCurrentPlaylist replaces it directly.
	 */
	private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread; setStatus also
     * persists it for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest read or write; onDestroy leaves it alone while status is
     * SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread between steps of a
     * load or expand.
     */
    private volatile boolean cancelled;

    public Audio528368_PlaylistManager() {
        super("Audio528368_PlaylistManager");
    }

    /**
     * Gets the last status saved by this service.
     *
     * @return      PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // The stored name goes through valueOf, which throws IllegalArgumentException if the name
        // matches no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mySharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev455392.app968899.Audio528368.PlaylistManager", Context.MODE_PRIVATE);
        if (mySharedPreferences != null && mySharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                mySharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Tests if builder/expander is running.
     *
     * @return      boolean - true if running, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Only setStatus changes the stored value, so after the service stops these checks report
        // the last status it wrote.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if loader or builder/expander is running.
     *
     * @return      boolean - true if running, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests if saving or builder/expander is running.
     *
     * @return      boolean - true if running, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast below has a
        // manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // oncreate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see the cancel after the running job ends; the cancel
            // intent is still queued and does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not cancelled, so only a pending or running read is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Static currentPlaylist will be replaced. This allows access to it while this load is running.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent passes 0,
            // which turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            Playlist pl = null;
            // A null or empty filename ends the job with ERROR_LOADING; the error broadcast
            // carries the filename only if it is not null.
            if (filename != null && !"".equals(filename)) {
                pl = loadPlaylistFile(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation wins over a successful read: pl is dropped and currentPlaylist keeps
            // its old value.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (pl != null) {
                if (pl != null) {
                    // Broadcast the new Playlist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = pl;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast failure.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            Playlist newPlaylist = null;
            if (playlist != null) {
                // A missing id extra defaults to 0, which is not a valid resource id, so
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set; savePlaylist then rejects
                // it and reports ERROR_SAVING.
                final boolean saveExpandedPlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Get list structure and contents.
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel the build
                        // from the main thread while it runs.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descrs[] = resources.getStringArray(descrsResId);
                            String types[] = resources.getStringArray(typesResId);
                            // Many Playlist properties are not set by the PlaylistBuilder.
                            Playlist.PlaylistBuilder builder = expander;
                            // Copied from the old playlist so the rebuilt one keeps its image,
                            // thumbnail, data path and sort order.
                            builder.imagePath = playlist.imagePath;
                            builder.thumbPath = playlist.thumbPath;
                            builder.dataPath = playlist.dataPath;
                            builder.sortOrder = playlist.sortOrder;
                            // Build the playlist.
                            newPlaylist = builder.addTracks(files, titles, descrs, types).build();
                        } // expander
                    } // resources
                }
                // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING even
                // if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    // Broadcast failure.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (newPlaylist != null) {
                    // When saving follows, status then moves to SAVING and ends as SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // Broadcast the new Playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveExpandedPlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Broadcast failure.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else {
                // Broadcast failure.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // currentPlaylist may still be null here, in which case savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }

    } // onHandleIntent

    /** Saves the playlist to the given file and broadcasts the result. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, as does an IOException; the return after the SAVED broadcast keeps success
        // from reaching those lines.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so cancel handling in onStartCommand sees this writer and not an
            // earlier reader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeToFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the saved Playlist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist

    /**
     * Reads a Playlist from file, unless the file is older than maxAge.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        // Stored in the field before reading so a cancel on the main thread can mark it while
        // readFromFile runs.
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if (loader != null) {
            try {
                // Taken before the read, so the file's age is measured from when the read began.
                long currentTime = System.currentTimeMillis();
                loader.readFromFile(this, filename);
                // If the loader was cancelled or failed after open, null is returned. A failure
                // sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long fileAge = currentTime - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before currentTime,
                    // fileAge exceeds maxAge, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative fileAge and is STALE too. A maxAge
                    // of 0 or less skips both tests.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        // File is older than the allowed age.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist that is then not broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; a missing file gives NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    } // loadPlaylist

    /**
     * Sets status variable for this service, and also saves the status in shared prefs
     * so that it can be read from other components.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, then commit() writes synchronously, so a getStatus call right
        // after this returns the new value.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev455392.app968899.Audio528368.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    } // setStatus

    private void broadcastError(String filename, String playlistId) {
        // Broadcast failure.
        Intent broadcast = new Intent();
        // Carries the current status as the reason; filename and playlist id are added only when
        // not null, so receivers must check for them.
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    } // broadcastError

    /** Prefix of this service's actions and broadcasts. */
    public static String getPrefix() {
        // Used to build the ACTION constants below; the EXTRA keys use their own literal prefix
        // instead.
        return "com.mivorio.dev455392.app968899.Audio528368.PlaylistManager.";
    }

    /** Gets the most recent playlist that got loaded. */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called; during a job it
        // still returns the previous playlist.
        return currentPlaylist;
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the shared playlist without changing status or sending a broadcast.
        Audio528368_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Constants describing Intent contents. */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Unlike the actions, these keys are fixed literals and are not built from getPrefix.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev455392.app968899.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //***Intent static methods for those who aren't inside this class
    static Intent createLoadIntent(Context ctx, String filename) {
        // The explicit component targets this service, and the max age of 0 makes loadPlaylistFile
        // accept the file however old its timestamp is.
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, ctx, Audio528368_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistLoadIntent;
    }

}
