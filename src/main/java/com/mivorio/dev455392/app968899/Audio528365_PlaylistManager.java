/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, and saves it back to a file, reporting each outcome as a
 * local broadcast. Each request intent is handled in turn on a worker thread in onHandleIntent.
 * CANCEL is intercepted earlier, in onStartCommand on the main thread, where it raises flags and
 * cancels the loader or expander held in volatile fields. Status is kept in a field and also
 * mirrored in shared preferences under "STATUS", so the static helpers can read it from elsewhere.
 * The loaded or expanded playlist lives in a static field, so EXPAND and SAVE act on whatever an
 * earlier LOAD or setCurrentPlaylist left there.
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

public class Audio528365_PlaylistManager extends IntentService {
	private static final String s_packageName = "com.mivorio.dev455392.app968899";
	private static final String s_appName = "Audio528365";
	/**
	 * Ends with a dot so constants can be appended directly. The preferences file name is this
	 * prefix with that dot removed, e.g.
	 * "com.mivorio.dev455392.app968899.Audio528365.PlaylistManager".
	 */
	private static final String s_actionPrefix = 
		s_packageName + "." + s_appName + ".PlaylistManager.";
	public static String getActionPrefix() {
		return s_actionPrefix;
	}
	public static final String ACTION_EXPAND = s_actionPrefix + "action.EXPAND";
	public static final String ACTION_LOAD = s_actionPrefix + "action.LOAD";
	public static final String ACTION_SAVE = s_actionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = s_actionPrefix + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =	
		s_actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =	
		s_actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =	
		s_actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =	
		s_actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =	
		s_actionPrefix + "broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than actions and broadcasts: the package plus
	 * ".PlaylistManager.extra.", without the app name.
	 */
	public static final String EXTRA_FILENAME = s_packageName + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = s_packageName + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = s_packageName + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = s_packageName + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = s_packageName + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = s_packageName + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = s_packageName + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = s_packageName + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		s_packageName + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist survives this service instance stopping once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio528365_PlaylistManager() {
		super("Audio528365_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent. Without the max-age extra, onHandleIntent would default to
	 * one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio528365_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 disables the staleness check.
		return intent;
	}
	
	/**
	 * Reads the status last persisted by setStatus and falls back to UNKNOWN when the key is
	 * absent. valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(
					s_actionPrefix.substring(0, s_actionPrefix.length()-1), 
					Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may be
	 * followed by a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus loadStatus = getStatus(context);
		return (loadStatus == PlaylistStatus.LOADING || 
				loadStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus saveStatus = getStatus(context);
		return (saveStatus == PlaylistStatus.SAVING || 
				saveStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy with an earlier request. The CANCEL intent is still passed to super,
	 * so it is also queued and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a write in progress is left
		// alone. Otherwise the loader and expander are cancelled only if they are running or
		// pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (!playlistLoader.isRunning() && !playlistLoader.isPending())
				;// NOP
			else
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null) {
			if (!playlistExpander.isRunning() && !playlistExpander.isPending())
				;// NOP
			else
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24*60*60*1000 gives 86,400,000 ms. Intents from createLoadIntent pass
			// 0, which disables the age check in loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation from any of the three sources wins over a playlist that was
				// actually returned.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Load was successfully completed.
					if (playlist != null) {
						final Intent successBroadcastIntent = new Intent();
						successBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers can call
						// getCurrentPlaylist. Status stays FRESH, as set by loadPlaylist.
						currentPlaylist = playlist;
						successBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						successBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(successBroadcastIntent);
					}
					return;
				} else {
					// Load was improperly completed.
					final Intent successBroadcastIntent = new Intent();
					successBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status holds whatever loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					successBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					successBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(successBroadcastIntent);
				}
			} else {
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static playlist, so it needs a prior successful load or
			// setCurrentPlaylist.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// Every resource id defaults to 0. getStringArray throws Resources.NotFoundException
			// for an id that does not exist, so callers must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, since "".equals(null) is false. savePlaylist then
			// rejects it and reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				final Resources resources = getResources();
				if (resources != null) {
					// Stored in the field before building, so onStartCommand or onDestroy can
					// cancel it mid-build.
					playlistExpander =
						new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Metadata is copied from the current playlist, and the tracks come from
						// the four parallel arrays.
						final Playlist.PlaylistBuilder builder = playlistExpander;
						builder.subtitle = playlist.subtitle;
						builder.author = playlist.author;
						builder.description = playlist.description;
						builder.artworkUrl = playlist.artworkUrl;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build returns, so a cancel that arrives during addTracks or build
			// discards the result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// Expansion was successfully completed.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast goes out and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent successBroadcastIntent = new Intent();
					successBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					successBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(successBroadcastIntent);
				}
				if (saveAfterExpanding) {
					// Runs on the same worker thread, so status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING, with a separate broadcast for each outcome.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static field holds. A null playlist or a null or empty filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancel is handled in onStartCommand(); nothing to do here.
		}
	}

	/**
	 * Receivers tell the causes apart through EXTRA_STATUS, which carries the status field as it
	 * stands. The filename and playlist id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * The playlist is wrapped in a PlaylistLoader and stored in playlistLoader. Because status is
	 * SAVING by then, onDestroy leaves it uncancelled.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {	
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.writeToFile(this, filename);
					// Save was successfully completed.
					setStatus(PlaylistStatus.SAVED);
					final Intent successBroadcastIntent = new Intent();
					successBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(successBroadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio528365_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, leaving the
	 * matching status. A cancel without failure leaves errorStatus UNKNOWN, so status stays
	 * LOADING until onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before the read, so the time spent reading does not count toward the age.
				final long nowMillisecs = System.currentTimeMillis();
				playlistLoader.readFromFile(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Load was cancelled or failed. A failure is an error.
					if (playlistLoader.hasFailed())
						errorStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					// Example: with a max of 86,400,000 ms and a timestamp 90,000,000 ms old, the
					// age exceeds the max, so the result is STALE. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * The field is updated first for broadcastError. commit() then writes synchronously, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
			getSharedPreferences(s_actionPrefix.substring(0, s_actionPrefix.length()-1), 
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
