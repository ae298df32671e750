/*
 * Puts the four generated playlist managers, named after their screen plus "_PlaylistManager",
 * through the same load, expand, save and cancel requests. Each also has one Playlist field that
 * must survive expansion and a save and load round trip. Static members are reached by reflection
 * through call. Requests run synchronously through Host.handle on a new service each time, and
 * each result is read from the last local broadcast. setUp clears the static current playlist, so
 * no test sees another's playlist.
 */
package com.mivorio.dev455392.app968899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The four playlist managers, each through the same requests. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String EXTRA = "com.mivorio.dev455392.app968899.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row pairs a screen with the Playlist field that gets a value on the base playlist
        // and must be carried into the expanded and reloaded playlists.
        return Arrays.asList(new Object[][]{
                {"Audio528359", "description"}, {"Audio528365", "artworkUrl"},
                {"Audio528368", "imagePath"}, {"Audio528374", "artist"}});
    }

    private final String screen;
    private final String copiedField;
    private Class<? extends Service> manager;
    private List<Intent> received;

    public PlaylistManagerTest(String screen, String copiedField) {
        this.screen = screen;
        this.copiedField = copiedField;
    }

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        Host.reset();
        manager = (Class<? extends Service>) Class.forName("com.mivorio.dev455392.app968899." + screen + "_PlaylistManager");
        // The broadcast prefix uses a dot ("Audio528359.PlaylistManager") where the class name
        // uses an underscore.
        received = Host.listen("com.mivorio.dev455392.app968899." + screen + ".PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // The cast makes null a single argument rather than a null varargs array.
        call("setCurrentPlaylist", (Object) null);
    }

    /**
     * The first declared method with that name is invoked statically, so overloads are not told
     * apart and the arguments must fit that one.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The explicit component sends the request to this screen's manager class.
     */
    private Intent action(String action) {
        return new Intent("com.mivorio.dev455392.app968899." + screen + ".PlaylistManager.action." + action,
                null, RuntimeEnvironment.getApplication(), manager);
    }

    /**
     * Looks up the screen's array resources by name; for Audio528359 these are Audio528359_files,
     * _titles, _descriptions and _track_types. A missing array gives id 0.
     */
    private Intent expand(String filename) {
        Intent intent = action("EXPAND").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String name = screen + "_" + (array.equals("TRACK_TYPES") ? "track_types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(name, "array", RuntimeEnvironment.getApplication().getPackageName()));
        }
        return intent;
    }

    /** Handles the request on a service, returns the broadcast that it sent last. */
    private Intent handle(Service service, Intent intent) throws Exception {
        // The looper runs after handling so that posted broadcasts arrive before the last one is
        // read.
        Host.handle(service, intent);
        Host.idle();
        return received.get(received.size() - 1);
    }

    private Service newManager() {
        return Robolectric.buildService(manager).create().get();
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("getStatus", (ContextWrapper) RuntimeEnvironment.getApplication());
    }

    private static String name(Intent broadcast) {
        return Host.actions(Arrays.asList(broadcast)).get(0);
    }

    @Test
    public void expandsSavesAndLoadsTheScreensPlaylist() throws Exception {
        String file = screen + ".playlist";
        // No file has been written yet, so loading ends in NOT_FOUND.
        Intent notLoaded = handle(newManager(), (Intent) call("createLoadIntent", RuntimeEnvironment.getApplication(), file));
        assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Playlist base = new Playlist(screen, "Base title");
        Playlist.class.getField(copiedField).set(base, "copied");
        call("setCurrentPlaylist", base);
        // Playing the base playlist makes it AudioService's playlist, so the check below shows
        // that the expanded playlist, with the same id, replaced it.
        AudioService.play(RuntimeEnvironment.getApplication(), base, 0, null);
        handle(newManager(), expand(file));
        // One expand request with SAVE_AFTER_EXPANDING sends EXPANDED and then SAVED, after the
        // earlier NOT_LOADED.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(received));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(
                RuntimeEnvironment.getApplication().getResources().getIdentifier(screen + "_files", "array", RuntimeEnvironment.getApplication().getPackageName()));
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).path);
        assertEquals("Base title", expanded.title);
        assertEquals("copied", Playlist.class.getField(copiedField).get(expanded));
        assertSame(expanded, AudioService.getPlaylist());

        // Clearing the current playlist forces the load to read the saved file.
        call("setCurrentPlaylist", (Object) null);
        Intent loaded = handle(newManager(), (Intent) call("createLoadIntent", RuntimeEnvironment.getApplication(), file));
        assertEquals("PLAYLIST_LOADED", name(loaded));
        assertEquals(screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist read = (Playlist) call("getCurrentPlaylist");
        assertEquals("copied", Playlist.class.getField(copiedField).get(read));
        assertEquals(expanded.title, read.title);
        assertEquals(expanded.tracks.size(), read.tracks.size());
        // Every track's title, path, description and type must come back from the file unchanged.
        for (int i = 0; i < read.tracks.size(); i++) {
            AudioItem a = expanded.tracks.get(i), b = read.tracks.get(i);
            assertEquals(Arrays.asList(a.title, a.path, a.description, a.type), Arrays.asList(b.title, b.path, b.description, b.type));
        }
    }

    @Test
    public void staleFilesAndBadRequestsEndInTheirStatus() throws Exception {
        call("setCurrentPlaylist", new Playlist(screen, "Stale"));
        handle(newManager(), expand(screen + ".stale"));
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE, so the load reports STALE.
        SystemClock.sleep(5);
        Intent stale = handle(newManager(), action("LOAD").putExtra(EXTRA + "FILENAME", screen + ".stale").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // An empty filename fails to load. With no current playlist, saving fails and expanding
        // fails, and the static status is left at ERROR_EXPANDING.
        assertEquals("ERROR_LOADING", handle(newManager(), action("LOAD").putExtra(EXTRA + "FILENAME", "")).getStringExtra(EXTRA + "STATUS"));
        call("setCurrentPlaylist", (Object) null);
        assertEquals("ERROR_SAVING", handle(newManager(), action("SAVE").putExtra(EXTRA + "FILENAME", "x")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", handle(newManager(), expand("x")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsLaterRequests() throws Exception {
        call("setCurrentPlaylist", new Playlist(screen, "Saved"));
        Intent saved = handle(newManager(), action("SAVE").putExtra(EXTRA + "FILENAME", screen + ".saved"));
        assertEquals("PLAYLIST_SAVED", name(saved));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(screen + ".saved").exists());

        Service cancelled = newManager();
        // CANCEL arrives through onStartCommand on this instance, so every later request it
        // handles answers with a CANCELLED status and a single broadcast.
        cancelled.onStartCommand(action("CANCEL"), 0, 1);
        int before = received.size();
        handle(cancelled, expand(screen + ".saved"));
        assertEquals("CANCELLED_EXPANDING", received.get(before).getStringExtra(EXTRA + "STATUS"));
        assertEquals(before + 1, received.size());
        assertEquals("CANCELLED_LOADING", handle(cancelled, action("LOAD").putExtra(EXTRA + "FILENAME", screen + ".saved")).getStringExtra(EXTRA + "STATUS"));
        // The cancelled requests left the current playlist as it was.
        assertEquals("Saved", ((Playlist) call("getCurrentPlaylist")).title);
    }
}
