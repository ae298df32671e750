/*
 * Runs FileDownloader against a LocalServer and records the local broadcasts it sends, checking a
 * successful download with progress, error reports for bad input and failed transfers, and
 * cancellation. Each test gets a fresh server and a downloads folder in the cache directory. Most
 * requests run synchronously through Host.run. The cancel test instead starts the service's real
 * worker thread, so that CANCEL can arrive while a transfer is paused halfway.
 */
package com.mivorio.dev455392.app968899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The broadcast action prefix; Host.actions strips it, so assertions compare bare names such
     * as "PROGRESS".
     */
    static final String PREFIX = "com.mivorio.dev455392.app968899.FileDownloader.broadcast.";
    static final String EXTRA = "com.mivorio.dev455392.app968899.extra.";

    private LocalServer server;
    private List<Intent> received;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        Host.reset();
        // Reset must come before listen: it drops the LocalBroadcastManager singleton, so a
        // receiver registered earlier would sit on a manager the service never uses.
        received = Host.listen(PREFIX, "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
        folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A null toPath leaves TO_PATH out, which the downloader treats as invalid parameters. Listing
     * text/html as unacceptable is what makes the /html page fail.
     */
    private Intent request(String path, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", server.url(path));
        if (toPath != null) intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsIntoAFolderReportingProgress() throws Exception {
        // TO_PATH is a folder here, so the file takes the last segment of the URL (song.mp3).
        // 3000000 bytes is about 2.86 MiB, enough for exactly one PROGRESS report of at least 2
        // MiB.
        Host.run(request("/audio/song.mp3?size=3000000", folder.getPath()));
        Host.idle();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), Host.actions(received));
        assertEquals(3000000L, received.get(1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2 * 1024 * 1024);
        File file = new File(received.get(2).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(folder, "song.mp3"), file);
        assertEquals(3000000L, file.length());
        assertEquals("audio/*", server.lastAccept);
    }

    @Test
    public void badParametersAndFailedTransfersReportErrors() throws Exception {
        // Missing TO_PATH fails before any transfer, so its ERROR has no DOWNLOADING before it.
        // The 404 and HTML requests each report DOWNLOADING and then ERROR, and the intent with no
        // extras reports a bare ERROR.
        Host.run(request("/audio/a.mp3", null));
        Host.run(request("/missing", new File(folder, "missing.mp3").getPath()));
        Host.run(request("/html", new File(folder, "page.mp3").getPath()));
        Host.run(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class));
        Host.idle();
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), Host.actions(received));
        assertEquals("Invalid parameters", received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(received.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        assertTrue(received.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // None of the failed transfers may leave a partial file behind.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void cancelStopsTheTransferAndLeavesNoFile() throws Exception {
        File target = new File(folder, "slow.mp3");
        Intent intent = request("/slow", target.getPath());
        // The service is built by hand instead of through Host.run, so that its own worker thread
        // does the transfer while this thread sends CANCEL.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        Thread worker = startDownload(downloader, intent);
        // Waits until the server has flushed the first 2.5 MiB, so the cancel lands mid-transfer
        // rather than before or after it.
        assertTrue(server.halfSent.await(10, java.util.concurrent.TimeUnit.SECONDS));
        Intent cancel = new Intent("com.mivorio.dev455392.app968899.FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", server.url("/slow"));
        cancel(downloader, cancel);
        // Lets the server's handler finish so that the worker's read returns. The join is bounded
        // so that a hung worker cannot stall the run.
        server.release();
        worker.join(20000);
        // Broadcasts posted from the worker reach the receiver only once the main looper runs.
        Host.idle();
        assertFalse(Host.actions(received).contains("DOWNLOADED"));
        assertTrue(Host.actions(received).contains("CANCELLED"));
        assertEquals(0, folder.list().length);
    }

    @Test
    public void cancelWithoutExtrasCancelsWhateverRuns() {
        // A service with no request running still answers a bare CANCEL with a CANCELLED
        // broadcast.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        cancel(downloader, new Intent("com.mivorio.dev455392.app968899.FileDownloader.action.CANCEL"));
        Host.idle();
        assertEquals("CANCELLED", Host.actions(received).get(0));
    }

    /** Starts the request on the service's own worker thread, as Android does, and returns that thread. */
    static Thread startDownload(FileDownloader downloader, Intent intent) throws Exception {
        downloader.onStartCommand(intent, 0, 1);
        // IntentService keeps its worker looper in the private mServiceLooper field; reflection
        // reads it to get the worker thread.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return ((Looper) looper.get(downloader)).getThread();
    }

    /** Sends CANCEL as Android does: a service that stops itself is destroyed, which drops its queued requests. */
    static void cancel(FileDownloader downloader, Intent cancel) {
        downloader.onStartCommand(cancel, 0, 2);
        // Robolectric does not destroy a service that stops itself, so this helper calls onDestroy
        // to match a device.
        if (shadowOf(downloader).isStoppedBySelf()) downloader.onDestroy();
    }
}
