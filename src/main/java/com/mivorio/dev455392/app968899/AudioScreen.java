/*
 * In onCreate a screen sends its manager's LOAD and listens for the manager's local broadcasts:
 * PLAYLIST_NOT_LOADED leads to EXPAND from the resource arrays, and PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED shows the manager's current playlist in the RecyclerView. From onStart to
 * onStop the screen is bound to AudioCacheService, whose AudioCacheApi lets play use a cached
 * file. Track info is a request shared with each subclass's helpers: requestTrackInfo opens a
 * waiting dialog and arms a 15 s timeout. Then a TrackInfoTask for files, or a posted dialog task
 * plus a MetadataTask for streams, fills the trackInfo fields and opens the track info dialog.
 */
package com.mivorio.dev455392.app968899;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The audio screens' shared flow: the screen's playlist through its playlist manager (LOAD of
 * its file; when not loaded, EXPAND of its base playlist from its arrays, saved to that file),
 * its tracks, played by AudioService from the cache's file when AudioCacheService has it,
 * downloads through AudioCacheService, and the track info dialog. Each screen gives its
 * manager, its data and its track info helpers.
 */
abstract class AudioScreen extends MivorioActivity implements ServiceConnection {
    /**
     * Prefix of EXPAND's extras; for example, EXTRA + FILENAME carries the playlist file's name.
     */
    static final String EXTRA = "com.mivorio.dev455392.app968899.PlaylistManager.extra.";
    /**
     * Followed by START to bind, and by DOWNLOAD or DELETE for a track from the context menu.
     */
    static final String CACHE_ACTION = "com.mivorio.dev455392.app968899.AudioCache.action.";
    /**
     * Ids of managed dialogs. The subclasses' helpers pass them to showDialog and removeDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Time between requestTrackInfo and the error toast when no helper has cancelled the timeout.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    /** The track info dialog's fields, as the screens' track info helpers fill them. */
    String trackInfoTitle = "", trackInfoArtist = "", trackInfoAlbum = "", trackInfoYear = "",
            trackInfoShoutcast = "", trackInfoDescription = "";
    /**
     * Set by the helpers just before showDialog and cleared by the dialog's dismiss listener.
     */
    boolean showingTrackInfo;
    /** What a stream's server answered instead of metadata. */
    String lastBadHtml;
    /** The track of the last track info request. */
    AudioItem trackInfoItem;

    /**
     * There is at most one of each per screen; requestTrackInfo and onDestroy cancel them.
     */
    private TrackInfoTask trackInfoTask;
    private MetadataTask metadataTask;
    private Runnable trackInfoTimeout;
    /**
     * Made with the activity, so it posts to the thread that created the activity, which runs both
     * the timeout and the stream dialog task.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the track info dialog is first created; until then setTrackInfoText does nothing.
     */
    private View trackInfoView;

    /**
     * The playlist the adapter lists; it stays null until the first PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private Playlist shown;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Null outside a live binding, and getCachedPath treats null as nothing cached.
     */
    private AudioCacheApi cache;
    /**
     * Row of the context menu opened last, or -1 before any menu has opened.
     */
    private int contextTrack = -1;
    /** The screen's playlist manager and the prefix of its actions and broadcasts. */
    private ComponentName manager;
    /**
     * Everything before action.LOAD in the manager's LOAD action, including the trailing dot.
     */
    private String managerPrefix;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps what follows the prefix and broadcast.; for example, prefix p. and action
            // p.broadcast.PLAYLIST_LOADED give PLAYLIST_LOADED.
            String result = intent.getAction().substring(managerPrefix.length() + "broadcast.".length());
            if ("PLAYLIST_NOT_LOADED".equals(result)) {
                // The base playlist becomes current before EXPAND is sent. arrays[0] to arrays[3]
                // go to the FILES, TITLES, DESCRIPTIONS and TRACK_TYPES extras, so getTrackArrays
                // has to keep that order.
                setCurrentPlaylist(createBasePlaylist());
                int[] arrays = getTrackArrays();
                Intent expand = new Intent(managerPrefix + "action.EXPAND").setComponent(manager)
                        .putExtra(EXTRA + "FILENAME", getPlaylistFilename())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                        .putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
                startService(expand);
            } else if ("PLAYLIST_LOADED".equals(result) || "PLAYLIST_EXPANDED".equals(result)) {
                // Both results read the playlist back from getCurrentPlaylist, not from the
                // broadcast.
                show(getCurrentPlaylist());
            } else if ("ERROR".equals(result)) {
                Toast.makeText(AudioScreen.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    /** The manager's LOAD request for a playlist file. */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The playlist that EXPAND fills: the screen's id, title and placeholder image. */
    abstract Playlist createBasePlaylist();

    /** The image field of the screen's playlists. */
    abstract String getImageUrl(Playlist playlist);

    /** The arrays of the screen's tracks: files, titles, descriptions and track types. */
    abstract int[] getTrackArrays();

    abstract int getTitleId();

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /** Shows the track info dialog without tags, for a stream. */
    abstract Runnable createShowDialogTask(AudioItem item);

    abstract MetadataTask.LoadListener createMetadataListener(AudioItem item);

    /** Run when the track info does not come in time. */
    abstract Runnable createErrorToast();

    /**
     * For example, Audio528359.playlist; the cache file uses the same stem with .cache.
     */
    String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    String getPlaceholderImageUrl() {
        // An android.resource URI of the placeholder drawable, which Glide loads like any other
        // URL.
        return "android.resource://" + getPackageName() + "/" + R.drawable.playlist_placeholder;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().check(this, "material");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleId());
        RecyclerView list = (RecyclerView) findViewById(R.id.trackList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // The LOAD intent is built once and used three ways: its component is the manager, its
        // action gives the prefix, and it is then sent.
        Intent load = createLoadIntent(getPlaylistFilename());
        manager = load.getComponent();
        // For example, the action p.action.LOAD gives the prefix p.
        managerPrefix = load.getAction().substring(0, load.getAction().length() - "action.LOAD".length());
        IntentFilter filter = new IntentFilter();
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(managerPrefix + "broadcast." + result);
        }
        // A filter has to list every category an intent carries, so this lets broadcasts tagged
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before LOAD is started, so the manager's answer cannot arrive before the
        // receiver listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        // The receiver, the tags task, the timeout and the metadata task are all ended, so none of
        // them reaches the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        prepareTrackInfoDialog(this);
        stopOnlineMetadata();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop means cache is set only while the screen is
        // started.
        bindService(new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(this);
        // Cleared here because unbindService does not call onServiceDisconnected.
        cache = null;
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Any other kind of binder leaves cache null, so tracks play from their URLs.
        if (!(binder instanceof ServiceBinder)) return;
        cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
        // The screen's cache file, named like its playlist file, is the one the cache saves to and loads from
        cache.changeCurrentFile(getClass().getSimpleName() + ".cache");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cache = null;
    }

    private void show(Playlist playlist) {
        // A null playlist leaves the previous list on screen.
        if (playlist == null) return;
        shown = playlist;
        ((TextView) findViewById(R.id.playlistTitle)).setText(playlist.title);
        String image = getImageUrl(playlist);
        // A missing or empty image field leaves whatever the ImageView showed.
        if (image != null && image.length() > 0) {
            Glide.with(this).load(image).into((ImageView) findViewById(R.id.playlistImage));
        }
        // The whole list is redrawn, since the new playlist may have any number of tracks.
        adapter.notifyDataSetChanged();
    }

    /** The cache's file of a track when AudioCacheService has it, else null. */
    private String getCachedPath(AudioItem track) {
        // For example, a track at URL u gets getFilePath(u) only while bound and while
        // isInCache(u) is true; otherwise null is passed on.
        return cache != null && cache.isInCache(track.path) ? cache.getFilePath(track.path) : null;
    }

    void play(int position) {
        // shown is set here, because rows exist only once a playlist has been shown.
        AudioService.play(this, shown, position, getCachedPath(shown.tracks.get(position)));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The remembered row is checked again, since the list may have changed after the menu
        // opened.
        if (shown == null || contextTrack < 0 || contextTrack >= shown.tracks.size()) return super.onContextItemSelected(item);
        AudioItem track = shown.tracks.get(contextTrack);
        int id = item.getItemId();
        if (id == R.id.track_download || id == R.id.track_delete_download) {
            // Both items start AudioCacheService with the track's URL as FROM_URI; only the action
            // differs.
            String action = id == R.id.track_download ? "DOWNLOAD" : "DELETE";
            startService(new Intent(CACHE_ACTION + action, null, this, AudioCacheService.class)
                    .putExtra("com.mivorio.dev455392.app968899.extra.FROM_URI", track.path));
            return true;
        } else if (id == R.id.track_info) {
            requestTrackInfo(track);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Shows the getting-track-info dialog until the track's tags, or a stream's title, come in. */
    void requestTrackInfo(AudioItem item) {
        // An earlier request's tags task, timeout and metadata task are stopped first, so only
        // this request can fill the fields.
        prepareTrackInfoDialog(this);
        stopOnlineMetadata();
        // showTrackInfo compares against this item, so metadata for an earlier item is dropped.
        trackInfoItem = item;
        // Reset so that it holds only this request's failure message.
        lastBadHtml = null;
        showDialog(GETTING_TRACK_INFO_DIALOG);
        // Armed after the waiting dialog opens. Each helper that shows TRACK_INFO_DIALOG cancels
        // it; otherwise the toast runs 15 s later.
        trackInfoTimeout = createErrorToast();
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        if ("stream".equals(item.type)) {
            // The dialog task is posted rather than run, so it runs after the waiting dialog is
            // shown, and the stream's title is fetched alongside.
            handler.post(createShowDialogTask(item));
            startOnlineMetadata();
        } else {
            String cached = getCachedPath(item);
            trackInfoTask = new TrackInfoTask(createTrackInfoListener(item));
            // A file's tags are read from its cached copy when there is one, else from its URI.
            trackInfoTask.execute(cached != null ? cached : item.path);
        }
    }

    /** Starts asking a stream's server for its title, for the track of the request. */
    void startOnlineMetadata() {
        // Returns while a metadata task exists or for a non-stream item, so two calls in one
        // request start one task.
        if (metadataTask == null && trackInfoItem != null && "stream".equals(trackInfoItem.type)) {
            metadataTask = new MetadataTask(createMetadataListener(trackInfoItem));
            metadataTask.execute(trackInfoItem.path);
        }
    }

    private void stopOnlineMetadata() {
        if (metadataTask != null) metadataTask.cancel(true);
        // The reference is dropped in any case, so the next startOnlineMetadata can start a new
        // task.
        metadataTask = null;
    }

    /** A stream's title, into the open dialog. */
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // An identity check: only the AudioItem object of the latest request counts, even if
        // another item has the same path.
        if (item != trackInfoItem) return;
        trackInfoShoutcast = metadata.title;
        updateTrackInfoFields(this);
    }

    /** Blanks the dialog's fields before new ones come in. */
    static void resetTrackInfoViews(AudioScreen owner) {
        // Passing null makes setTrackInfoText blank all six views.
        owner.setTrackInfoText(null);
    }

    /** Ends the request's tags task and timeout before the dialog shows. */
    static void prepareTrackInfoDialog(AudioScreen owner) {
        // Both helpers clear their fields, so a second call finds nothing to stop.
        clearTrackInfoTask(owner);
        cancelTrackInfoTimeout(owner);
    }

    static void clearTrackInfoTask(AudioScreen owner) {
        // The reference is cleared whether or not the task stops.
        if (owner.trackInfoTask != null) owner.trackInfoTask.cancel(true);
        owner.trackInfoTask = null;
    }

    static void cancelTrackInfoTimeout(AudioScreen owner) {
        // Removing the runnable stops a pending toast; once the toast has run, this only clears
        // the field.
        if (owner.trackInfoTimeout != null) owner.handler.removeCallbacks(owner.trackInfoTimeout);
        owner.trackInfoTimeout = null;
    }

    /** Shows the fields in the dialog. */
    static void updateTrackInfoFields(AudioScreen owner) {
        // Six texts in the order of the view ids in setTrackInfoText. Artist, album and year are
        // formatted; for example, track_info_artist gets the artist.
        owner.setTrackInfoText(new String[]{owner.trackInfoTitle,
                owner.getString(R.string.track_info_artist, owner.trackInfoArtist),
                owner.getString(R.string.track_info_album, owner.trackInfoAlbum),
                owner.getString(R.string.track_info_year, owner.trackInfoYear),
                owner.trackInfoShoutcast, owner.trackInfoDescription});
    }

    private void setTrackInfoText(String[] texts) {
        // Before the track info dialog is first created there is no view, and onCreateDialog fills
        // the fields later.
        if (trackInfoView == null) return;
        int[] ids = {R.id.trackInfoTitle, R.id.trackInfoArtist, R.id.trackInfoAlbum, R.id.trackInfoYear,
                R.id.trackInfoShoutcast, R.id.trackInfoDescription};
        // A non-null texts needs at least six entries, one for each id.
        for (int i = 0; i < ids.length; i++) {
            ((TextView) trackInfoView.findViewById(ids[i])).setText(texts != null ? texts[i] : "");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            // The view is kept for later updates, because showDialog creates a managed dialog once
            // and reuses it until removeDialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
            updateTrackInfoFields(this);
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, including by OK, clears the flag the helpers set before
                    // showDialog.
                    showingTrackInfo = false;
                }
            });
            return dialog;
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A reused dialog is refreshed here, because onCreateDialog runs only the first time.
        if (id == TRACK_INFO_DIALOG) updateTrackInfoFields(this);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Plays the track at this row's position in shown.
            play(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Remembered here because onContextItemSelected receives only the MenuItem.
            contextTrack = getAdapterPosition();
            menu.add(0, R.id.track_download, 0, R.string.download);
            menu.add(0, R.id.track_delete_download, 1, R.string.delete_download);
            menu.add(0, R.id.track_info, 2, R.string.track_info);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Called only while getItemCount is above zero, so shown is set.
            AudioItem track = shown.tracks.get(position);
            ((TextView) holder.itemView.findViewById(R.id.trackTitle)).setText(track.title);
            ((TextView) holder.itemView.findViewById(R.id.trackDescription)).setText(track.description);
        }

        @Override
        public int getItemCount() {
            // No rows until a playlist is shown.
            return shown != null ? shown.tracks.size() : 0;
        }
    }
}
