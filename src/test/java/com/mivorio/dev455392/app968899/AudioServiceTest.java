/*
 * Starts AudioService on the second track of a two-track playlist and checks which playlist
 * updates it accepts and what a stop command clears. Host.reset runs first so that services and
 * broadcast state from earlier tests are gone. Host.runStartedServices then delivers the start
 * request that play queued.
 */
package com.mivorio.dev455392.app968899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Passes the one path array for all four arrays that addTracks takes, so a single list of
     * strings describes every track.
     */
    private static Playlist playlist(String id, String... paths) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        return builder.addTracks(paths, paths, paths, paths).build();
    }

    @Test
    public void playsTheTrackItIsAskedForAndFollowsItsPlaylist() throws Exception {
        Host.reset();
        // Gives the shadow player media info for b.wav (1000 ms long, no preparation delay) so
        // that the track chosen at index 1 can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/b.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist first = playlist("list", "http://localhost/a.wav", "http://localhost/b.wav");
        AudioService.play(RuntimeEnvironment.getApplication(), first, 1, null);
        // Calling play only queues a start intent; the service exists once this line creates it
        // and delivers that intent.
        Host.runStartedServices();
        AudioService service = (AudioService) Host.running.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertSame(first.tracks.get(1), AudioService.getCurrentTrack());

        Playlist reloaded = playlist("list", "http://localhost/c.wav");
        AudioService.onPlaylistLoaded(reloaded);
        assertSame(reloaded, AudioService.getPlaylist());
        // This playlist has a different id ("other"), so the expansion is ignored and the reloaded
        // playlist stays current.
        AudioService.onPlaylistExpanded(playlist("other"));
        assertSame(reloaded, AudioService.getPlaylist());

        // Start id 2 follows the id 1 that Host.run used for the first start.
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 2);
        assertFalse(service.isPlaying());
        assertNull(AudioService.getCurrentTrack());
    }
}
