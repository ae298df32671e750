/*
 * Drives AudioCacheService under Robolectric against a LocalServer, checking item states, files on
 * disk and the order of broadcasts. Commands go in as intents built by action(), and Host then
 * runs the services they started before the asserts. Tests cover plain intents, a bound
 * AudioCacheApi whose FileDownloader is cancelled mid-transfer, saving and loading cache files in
 * new service instances, merging a preloaded file, and AudioCacheUpdater writing into another
 * cache file.
 */
package com.mivorio.dev455392.app968899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes that action() and the getStringExtra calls join to short names such as DOWNLOAD or
     * FROM_URI.
     */
    static final String ACTION = "com.mivorio.dev455392.app968899.AudioCache.action.";
    static final String EXTRA = "com.mivorio.dev455392.app968899.extra.";

    /**
     * A new server per test, closed in tearDown.
     */
    private LocalServer server;
    private List<Intent> received;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        Host.reset();
        Host.runAsyncTasksInline();
        // Collects broadcasts with these six action suffixes; Host.actions later reduces them to
        // the suffixes, as the asserted lists show.
        received = Host.listen("com.mivorio.dev455392.app968899.AudioCache.broadcast.",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED");
        service = newService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioCacheService newService() {
        return Host.newCacheService();
    }

    private static Intent action(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + extra, value);
        return intent;
    }

    /**
     * The returned URL is also the key passed to getFilePath, isInCache and getItem; every call
     * uses start id 1.
     */
    private String download(AudioCacheService service, String name) throws Exception {
        String url = server.url("/audio/" + name);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 1);
        Host.runStartedServices();
        return url;
    }

    @Test
    public void downloadsATrackIntoTheCacheThenDeletesIt() throws Exception {
        String url = download(service, "one.mp3");
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        // Downloads must land directly in the directory of an AudioCacheMap built with null.
        assertEquals(new AudioCacheMap(null).getDirectory(), file.getParent());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.isInCache(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        // A second DOWNLOAD of a cached URL must only report ALREADY_IN_CACHE and still leave the
        // foreground state stopped.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url), 0, 2);
        Host.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 3);
        Host.idle();
        // Exactly three broadcasts, in this order, prove the repeat download fetched nothing new.
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), Host.actions(received));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // Deleting returns the item to READY instead of dropping it.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void failedTransfersEndInError() throws Exception {
        String missing = server.url("/missing");
        String page = server.url("/html");
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", missing), 0, 1);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", page), 0, 2);
        Host.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(received));
        assertTrue(received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(missing, received.get(0).getStringExtra(EXTRA + "FILE"));
        assertFalse(service.isInCache(page));
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: download must return false at once and leave the foreground state
        // stopped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(server.url("/audio/offline.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBoundClientDownloadsAndCancels() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        String url = server.url("/slow");
        assertTrue(api.download(url));
        // download only queues; the transfer runs in the FileDownloader service started with the
        // next intent.
        assertEquals(CacheItem.CacheState.QUEUED, api.getItem(url).state);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = FileDownloaderTest.startDownload(downloader, request);
        // Waits up to ten seconds for the server's halfSent latch, so DOWNLOADING is seen
        // mid-transfer.
        assertTrue(server.halfSent.await(10, java.util.concurrent.TimeUnit.SECONDS));
        Host.idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, api.getItem(url).state);

        api.cancelDownload(url);
        // cancelDownload starts another service intent, which is handed to the running downloader.
        FileDownloaderTest.cancel(downloader, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The rest of the response is let through only after the cancel, so the worker can finish
        // within twenty seconds.
        server.release();
        worker.join(20000);
        Host.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, api.getItem(url).state);
        assertFalse(api.isInCache(url));
        // A cancelled item stays tracked with no file, unlike a deleted one, which returns to
        // READY.
        assertTrue(api.isTracked(url));
        assertFalse(new File(api.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception {
        String url = download(service, "saved.mp3");
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.cache"), 0, 5);
        Host.runStartedServices();
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("saved.cache").exists());
        // Registers null under the name before the new service exists, and the new service has no
        // entry until LOAD_CACHE runs.
        AudioCacheService.registerCache("saved.cache", null);
        String path = service.getFilePath(url);

        AudioCacheService next = newService();
        assertFalse(next.isInCache(url));
        next.onStartCommand(action("LOAD_CACHE", "FILENAME", "saved.cache"), 0, 1);
        Host.runStartedServices();
        next.changeCurrentFile("saved.cache");
        assertTrue(next.isInCache(url));
        assertEquals(path, next.getFilePath(url));
        // LOADED is listened for yet absent from this list, so loading here must send no LOADED
        // broadcast.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED"), Host.actions(received));
    }

    @Test
    public void changeCurrentFileAndPreloadCacheMergeEntries() throws Exception {
        String first = download(service, "first.mp3");
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "preload.cache"), 0, 5);
        Host.runStartedServices();
        AudioCacheService.registerCache("preload.cache", null);

        AudioCacheService next = newService();
        String second = download(next, "second.mp3");
        // A file registered under the new name takes in what the service holds.
        AudioCacheService.registerCache("current.cache", new AudioCacheMap(null));
        next.changeCurrentFile("current.cache");
        assertTrue(next.isInCache(second));
        assertFalse(next.isInCache(first));

        next.preloadCache("preload.cache");
        Host.runStartedServices();
        assertTrue(next.isInCache(first));
        assertTrue(next.isInCache(second));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("preload.cache").exists());
        assertNull(AudioCacheService.getCache("preload.cache"));
        next.preloadCache("preload.cache");
        // With the file gone and nothing registered, a repeat preloadCache starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void updaterMarksADownloadInAnotherCacheFile() throws Exception {
        List<Intent> saved = Host.listen("com.mivorio.dev455392.app968899.AudioCacheUpdater.broadcast.", "SAVED");
        Intent update = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, RuntimeEnvironment.getApplication(), AudioCacheUpdater.class);
        update.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache");
        update.putExtra(EXTRA + "KEY", "http://127.0.0.1/x.mp3");
        update.putExtra(EXTRA + "PATH", "/sdcard/x.mp3");
        Host.run(update);
        Host.idle();
        assertEquals(1, saved.size());
        assertEquals("/sdcard/x.mp3", saved.get(0).getStringExtra(EXTRA + "PATH"));
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache"));
        Host.runStartedServices();
        AudioCacheMap other = AudioCacheService.getCache("other.cache");
        assertTrue(other.isInCache("http://127.0.0.1/x.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState("http://127.0.0.1/x.mp3"));
    }
}
