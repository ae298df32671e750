/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Progress is a PlaylistStatus that setStatus
 * writes to a field and to private SharedPreferences, so getStatus and the is... helpers can read
 * it from any ContextWrapper. The loaded or expanded playlist lives in the static currentPlaylist;
 * EXPAND reads it and SAVE writes it to a file, so both depend on an earlier LOAD, EXPAND or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, flagging the loader
 * and expander so the worker can stop.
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

public class Audio528359_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix plus ".action." or ".broadcast.", and the
	 * same string names the status preferences file; getActionPrefix returns it with a trailing
	 * dot.
	 */
	private static final String PLAYLIST_MANAGER_CLASS_NAME = "com.mivorio.dev455392.app968899.Audio528359.PlaylistManager";
	private static final String ACTION_SEG = ".action.";
	private static final String BROADCAST_SEG = ".broadcast.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_CLASS_NAME + ACTION_SEG + "LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_CLASS_NAME + ACTION_SEG + "EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_CLASS_NAME + ACTION_SEG + "SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_CLASS_NAME + ACTION_SEG + "CANCEL";
	
	private static final String ACTION_LOADED = PLAYLIST_MANAGER_CLASS_NAME + BROADCAST_SEG + "PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = PLAYLIST_MANAGER_CLASS_NAME + BROADCAST_SEG + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = PLAYLIST_MANAGER_CLASS_NAME + BROADCAST_SEG + "PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = PLAYLIST_MANAGER_CLASS_NAME + BROADCAST_SEG + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PLAYLIST_MANAGER_CLASS_NAME + BROADCAST_SEG + "ERROR";
	
	public static String getActionPrefix() { return PLAYLIST_MANAGER_CLASS_NAME + "."; }
	
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app968899.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app968899.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev455392.app968899.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app968899.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app968899.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist; without the extra,
	 * onHandleIntent would use a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio528359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, read failure, staleness or a missing file, setting the matching
	 * status except on cancel; on success it sets FRESH and tells AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// The time is taken before reading so the read itself does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.readFromFile(this, filename);
				// Cancel and error return null. A cancel leaves the status to the caller, an error
				// sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				final long age = now - loader.timestamp;
				// A negative age means a timestamp in the future and also counts as stale; with a
				// one-day limit of 86,400,000 ms, a file saved 25 hours earlier has an age of
				// 90,000,000 and is STALE.
				if (maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_CLASS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio528359_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio528359_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_CLASS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first; null filename or id are
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}
	
	public Audio528359_PlaylistManager()
	{
		// Names the worker thread the IntentService creates.
		super("Audio528359_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// During a save the loader is the one writing the file, so it is not cancelled; an
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent arrives, so cancellation
		// reaches the loader or expander while another intent is still being handled on the
		// worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
	
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000L * 60L * 60L * 24L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load and takes priority over a loaded result,
			// reporting CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				// Playlist was loaded. Broadcast an event.
				if (playlist != null)
				{
					final Intent bintent = new Intent();
					bintent.setAction(ACTION_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers read
					// the new playlist.
					Audio528359_PlaylistManager.currentPlaylist = playlist;
					bintent.putExtra(EXTRA_FILENAME, filename);
					bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bintent);
				}
			}
			else
			{
				// Playlist load failed. Broadcast an event.
				final Intent bintent = new Intent();
				bintent.setAction(ACTION_NOT_LOADED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
				bintent.putExtra(EXTRA_STATUS, status.name());
				bintent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bintent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = Audio528359_PlaylistManager.currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			
			Playlist dynamicPlaylist = null;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the save flag and a filename other than empty; a null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			final boolean save = ( 
					!"".equals(saveFilename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));	
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				final Resources r = this.getResources();
				if (r != null)
				{
					// The builder takes the current playlist's id, title and metadata, then adds
					// tracks from four parallel string arrays named by resource id.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null)
					{
						final String[] audioUris = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descriptions = r.getStringArray(descriptionsResId);
						final String[] trackTypes = r.getStringArray(trackTypesResId);
					
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						dynamicPlaylist = expander.addTracks(audioUris, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during the build discards any built playlist and reports
			// CANCELLED_EXPANDING.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (dynamicPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the expansion before the broadcast and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(dynamicPlaylist);
				// Playlist was expanded. Broadcast an event.
				if (dynamicPlaylist != null)
				{
					final Intent bintent = new Intent();
					bintent.setAction(ACTION_EXPANDED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio528359_PlaylistManager.currentPlaylist = dynamicPlaylist;
					bintent.putExtra(EXTRA_PLAYLIST_ID, dynamicPlaylist.id);
					broadcastManager.sendBroadcast(bintent);
				}
				
				// The save runs on the same worker thread after the broadcast, moving the status
				// from EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(dynamicPlaylist, saveFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; a null playlist gives
			// ERROR_SAVING.
			savePlaylist(Audio528359_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with a writing loader, which onDestroy leaves running while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
				
		try {
			loader.writeToFile(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Playlist was saved. Broadcast an event.
			final Intent intent = new Intent();
			intent.setAction(ACTION_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
