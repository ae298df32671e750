/*
 * Runs each of the four audio screen classes through the same flows: opening via the home page's
 * app link, listing and playing tracks, downloading and deleting through the context menu, up
 * navigation, downloads kept in a per-screen cache file across simulated restarts, and the track
 * info dialog. Screens are built with Robolectric, and Host runs the services they start so
 * results can be checked right after.
 */
package com.mivorio.dev455392.app968899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

/** The four audio screens, each started as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Each class becomes one run named after it and is passed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio528359.class}, {Audio528365.class}, {Audio528368.class}, {Audio528374.class}});
    }

    private final Class<? extends AudioScreen> screen;
    private AudioCacheService cache;

    public AudioScreensTest(Class<? extends AudioScreen> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        Host.reset();
        cache = Host.newCacheService();
        // Order matters: reset first, then a fresh cache service, then inline async tasks.
        Host.runAsyncTasksInline();
    }

    /** Opens the screen through the home page's app link to it, and runs what it started. */
    private AudioScreen openFromHomePage() throws Exception {
        Custompage865374 home = Robolectric.buildActivity(Custompage865374.class).setup().get();
        // The link's host is the screen's simple name, and the home page must answer it by
        // starting that exact activity.
        shadowOf(home.webView).getWebViewClient().shouldOverrideUrlLoading(home.webView, "mivorio://" + screen.getSimpleName());
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        // Built from the home page's intent so whatever extras it carries reach the screen.
        AudioScreen activity = Robolectric.buildActivity(screen, open).setup().get();
        Host.runStartedServices();
        return activity;
    }

    private static List<String> texts(View view) {
        // Depth first, a view before its children, so assertions on exact lists depend on layout
        // order.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    private static View track(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.trackList);
        // Rows exist only after a measure and layout pass, here at 1000 by 2000 pixels; a position
        // outside that area gives no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a track and picks an item of its context menu. */
    private static void pick(AudioScreen activity, int position, int itemId) {
        // true means a context menu is registered on the row; the item is then chosen directly.
        assertTrue(track(activity, position).performLongClick());
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(itemId)));
    }

    @Test
    public void listsPlaysDownloadsAndGoesUp() throws Exception {
        AudioScreen first = openFromHomePage();
        Playlist playlist = first.getCurrentPlaylist();
        // The second resource array of getTrackArrays holds the track titles, one per playlist
        // track.
        String[] titles = first.getResources().getStringArray(first.getTrackArrays()[1]);
        assertEquals(titles.length, playlist.tracks.size());
        // A row shows exactly its title, then its description.
        assertEquals(Arrays.asList(titles[1], playlist.tracks.get(1).description), texts(track(first, 1)));
        assertEquals(playlist.title, ((TextView) first.findViewById(R.id.playlistTitle)).getText().toString());
        // A Glide Request as the image's tag shows a load was started into it.
        assertTrue(first.findViewById(R.id.playlistImage).getTag() instanceof com.bumptech.glide.request.Request);

        // A second instance with no intent must reuse the loaded playlist: no EXPAND runs and the
        // generated manager reports FRESH.
        AudioScreen next = Robolectric.buildActivity(screen).setup().get();
        List<Intent> ran = Host.runStartedServices();
        assertFalse(Host.actions(ran).contains("EXPAND"));
        assertEquals(titles.length, ((RecyclerView) next.findViewById(R.id.trackList)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.FRESH, (PlaylistStatus) screen.getClassLoader()
                .loadClass(screen.getName() + "_PlaylistManager").getDeclaredMethod("getStatus", android.content.ContextWrapper.class)
                .invoke(null, RuntimeEnvironment.getApplication()));

        AudioItem played = next.getCurrentPlaylist().tracks.get(1);
        // ShadowMediaPlayer needs info for a source before it can prepare it: here a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        track(next, 1).performClick();
        Host.runStartedServices();
        assertSame(played, AudioService.getCurrentTrack());

        pick(next, 0, R.id.track_download);
        pick(next, 0, R.id.track_delete_download);
        ran = Host.runStartedServices();
        // The download intent runs first and names the track path under FROM_URI; after the delete
        // the path stays tracked.
        assertEquals("DOWNLOAD", Host.actions(ran).get(0));
        assertTrue(Host.actions(ran).contains("DELETE"));
        assertEquals(next.getCurrentPlaylist().tracks.get(0).path, ran.get(0).getStringExtra("com.mivorio.dev455392.app968899.extra.FROM_URI"));
        assertTrue(cache.isTracked(next.getCurrentPlaylist().tracks.get(0).path));

        // Up must be shown in the action bar, start the home page and finish the screen.
        assertTrue((next.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(next.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Custompage865374.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
    }

    /** A new process (a new AudioCacheService, no registered cache map) that opens the screen again. */
    private AudioScreen reopen() throws Exception {
        Host.reset();
        cache = Host.newCacheService();
        AudioScreen activity = Robolectric.buildActivity(screen).setup().get();
        Host.runStartedServices();
        return activity;
    }

    /** Plays the first track: the file or URL that the player is given. */
    private static String playFirst(AudioScreen activity) throws Exception {
        track(activity, 0).performClick();
        // The first intent started after the click carries what the player receives, a local path
        // once the track is cached.
        return Host.runStartedServices().get(0).getStringExtra(AudioService.EXTRA_URI);
    }

    @Test
    public void downloadsStayInTheScreensCacheFileAcrossProcesses() throws Exception {
        try (LocalServer server = new LocalServer(8099)) {
            AudioScreen activity = openFromHomePage();
            pick(activity, 0, R.id.track_download);
            Host.runStartedServices();
            // Each screen keeps its own cache file, named after its simple class name.
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(screen.getSimpleName() + ".cache").exists());
            String path = cache.getFilePath(activity.getCurrentPlaylist().tracks.get(0).path);
            assertTrue(new java.io.File(path).exists());
            activity = reopen();
            assertEquals(path, playFirst(activity));

            // Deleted, then downloaded again: the download ends once another screen is open
            pick(activity, 0, R.id.track_delete_download);
            Host.runStartedServices();
            pick(activity, 0, R.id.track_download);
            Host.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            // Any screen other than the current one: Audio528359 when testing Audio528365,
            // otherwise Audio528365.
            Class<? extends AudioScreen> other = screen == Audio528365.class ? Audio528359.class : Audio528365.class;
            Robolectric.buildActivity(other).setup();
            // Only the download request was run before; opening the other screen must lead to a
            // SET_DOWNLOADED for the cache file.
            assertTrue(Host.actions(Host.runStartedServices()).contains("SET_DOWNLOADED"));
            assertEquals(path, playFirst(reopen()));
        }
    }

    private static List<String> trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Requires the latest dialog to be showing, then collects every text in its window.
        return texts(dialog.findViewById(R.id.trackInfoTitle).getRootView());
    }

    @Test
    public void trackInfoShowsTagsStreamTitlesAndTimesOut() throws Exception {
        AudioScreen activity = openFromHomePage();
        AudioItem file = activity.getCurrentPlaylist().tracks.get(0);
        // The key uses an empty header map, the form of TrackInfoTask's two-argument setDataSource
        // call for http and https paths.
        DataSource source = DataSource.toDataSource(file.path, new java.util.HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        pick(activity, 0, R.id.track_info);
        Host.idle();
        List<String> shown = trackInfoDialog();
        assertTrue(shown.containsAll(Arrays.asList(file.title, "Artist: The Band", "Album: First Album", "Year: 1999")));
        ShadowDialog.getLatestDialog().dismiss();

        try (LocalServer server = new LocalServer()) {
            activity.requestTrackInfo(new AudioItem("Radio", server.url("/icy"), "Live", "stream"));
            Host.idle();
            // The server's icy response must put its stream title beside the item's name.
            assertTrue(trackInfoDialog().containsAll(Arrays.asList("Radio", "Live Song")));
            ShadowDialog.getLatestDialog().dismiss();

            activity.requestTrackInfo(new AudioItem("Page", server.url("/html"), "Not a stream", "stream"));
            Host.idle();
            // An HTML page in place of a stream ends in lastBadHtml, holding the page's text.
            assertTrue(activity.lastBadHtml.contains("Sign in"));
            ShadowDialog.getLatestDialog().dismiss();
        }

        // Tasks handed to this executor are dropped, so only the timeout can end the request.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // The tags never come
            }
        });
        // Cleared so the latest toast can only come from this request.
        ShadowToast.reset();
        activity.requestTrackInfo(file);
        // Advancing the main looper by the timeout must show the failure toast and remove the
        // progress dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioScreen.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(AudioScreen.GETTING_TRACK_INFO_DIALOG));
    }
}
