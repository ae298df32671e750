/*
 * Plays one track at a time for the audio screens. A caller stores the playlist statically through
 * play() and starts the service with a track index and an optional file uri. onStartCommand checks
 * the index against that playlist and start() prepares a new MediaPlayer asynchronously, which
 * onPrepared then starts. release() drops the player and clears currentTrack, on stop, on error,
 * on destroy and before every new track. The static playlist and currentTrack are shared between
 * static callers and the running service instance.
 */
package com.mivorio.dev455392.app968899;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * The audio screens' player: plays a track of a playlist with MediaPlayer, and stops. The
 * playlist that it plays follows the one that the playlist managers load or expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.mivorio.dev455392.app968899.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.mivorio.dev455392.app968899.AudioService.action.STOP";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev455392.app968899.AudioService.extra.TRACK_INDEX";
    static final String EXTRA_URI = "com.mivorio.dev455392.app968899.AudioService.extra.URI";

    /**
     * Static so that play() and the playlist managers can set it without a service instance;
     * onStartCommand reads it once into a local.
     */
    private static volatile Playlist playlist;
    private static volatile AudioItem currentTrack;
    private MediaPlayer player;

    /** Plays a track of a playlist: from uri, the cache's file, when given, else from its path. */
    static void play(Context context, Playlist playlist, int index, String uri) {
        // The intent carries only the index and uri, so the playlist must be stored before the
        // service starts and reads it.
        AudioService.playlist = playlist;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_TRACK_INDEX, index).putExtra(EXTRA_URI, uri));
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /** The track being played, or null. */
    static AudioItem getCurrentTrack() {
        return currentTrack;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        follow(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        follow(expanded);
    }

    /** A new version of the playlist being played (same id) takes its place. */
    private static synchronized void follow(Playlist changed) {
        Playlist current = playlist;
        // A playlist with a null id is never replaced, and one with a different id is ignored, so
        // loading another playlist does not redirect playback.
        if (changed != null && current != null && current.id != null && current.id.equals(changed.id)) {
            playlist = changed;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but still returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            Playlist current = playlist;
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A missing index reads as -1, so it and any out-of-range index are ignored, and the
            // current track keeps playing.
            if (current != null && index >= 0 && index < current.tracks.size()) {
                AudioItem track = current.tracks.get(index);
                String uri = intent.getStringExtra(EXTRA_URI);
                // A null or empty uri falls back to the track's own path.
                start(track, uri != null && uri.length() > 0 ? uri : track.path);
            }
        } else if (ACTION_STOP.equals(action)) {
            release();
            stopSelf();
        }
        // Not sticky: after the process is killed the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void start(AudioItem track, String uri) {
        // Releasing first keeps at most one MediaPlayer alive, so a new play request cuts off the
        // previous track.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(uri);
            // Set only after setDataSource succeeds, so getCurrentTrack already answers this track
            // while preparation is still running.
            currentTrack = track;
            // Returns at once; onPrepared starts playback later, and a failure arrives through
            // onError.
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("AudioService", "Unable to play " + uri, e);
            release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        release();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    private void release() {
        currentTrack = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
