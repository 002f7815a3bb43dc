/*
 * Robolectric tests drive AudioCacheService through start intents and direct calls, while local
 * HTTP servers from TestSupport serve the bytes to fetch. The cache service starts its helpers
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) as services. Under
 * Robolectric those starts are only recorded on the shadow application, so each test takes the
 * recorded intent and hands it to a freshly built helper, which keeps the real order of steps.
 * Results come back as broadcasts captured by record, or as state read from the service, and
 * waitFor blocks until they appear. Every cache service made through cacheService is destroyed
 * after each test.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galbetra.FrasesDeLluvia.CacheItem.LoadState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.galbetra.FrasesDeLluvia.TestSupport.app;
import static com.galbetra.FrasesDeLluvia.TestSupport.idle;
import static com.galbetra.FrasesDeLluvia.TestSupport.record;
import static com.galbetra.FrasesDeLluvia.TestSupport.serve;
import static com.galbetra.FrasesDeLluvia.TestSupport.url;
import static com.galbetra.FrasesDeLluvia.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for the app's action and extra names; the strings are matched exactly, so renaming an
     * action in the app means renaming it here.
     */
    private static final String P = "com.galbetra.FrasesDeLluvia.";
    private static final String FROM_URI = P + "extra.FROM_URI";

    /** The next intent the app started for the named service; intents for other services are passed over. */
    private static Intent started(String service) {
        Intent intent;
        // getNextStartedService consumes the queue, so intents for other services met on the way
        // are dropped for good; started calls must therefore come in the order the app starts
        // services.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service)) {
                return intent;
            }
        }
        // Null once the queue is empty, which the tests use to assert that nothing was started.
        return null;
    }

    /** Hands the intent the app started for the service on to a new instance of it. */
    private static <T extends android.app.Service> ServiceController<T> handOn(Class<T> service) {
        return buildService(service, started(service.getName())).create().startCommand(0, 1);
    }

    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();

    private ServiceController<AudioCacheService> cacheService() {
        // Only created; tests that need onStartCommand call startCommand themselves with their own
        // intent.
        ServiceController<AudioCacheService> controller = buildService(AudioCacheService.class).create();
        cacheServices.add(controller);
        return controller;
    }

    /** LocalBroadcastManager outlives a test, so the cache services' receivers must go with it. */
    @After
    public void destroyCacheServices() {
        for (ServiceController<AudioCacheService> controller : cacheServices) {
            controller.destroy();
        }
    }

    @Test
    public void downloadFetchesOnceIntoCacheAndAutoplays() throws Exception {
        // The payload is compared byte for byte only, so it need not be real audio.
        byte[] audio = "not really audio".getBytes();
        HttpServer server = serve("/a.mp3", "audio/mpeg", audio);
        String url = url(server, "/a.mp3");
        List<Intent> results = record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        ServiceController<AudioCacheService> acs = cacheService();
        // The AudioService start the cache should fire once the file is ready, because AUTOPLAY is
        // set.
        PendingIntent play = PendingIntent.getService(app(), 1,
                new Intent(P + "audio.action.PLAY").setClassName(app(), P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        // This start queues a FileDownloader intent, which handOn passes to a new downloader.
        acs.withIntent(download).startCommand(0, 1);
        handOn(FileDownloader.class);
        waitFor(() -> !results.isEmpty());

        String path = results.get(0).getStringExtra(P + "extra.TO_PATH");
        assertEquals(url, results.get(0).getStringExtra(FROM_URI));
        // The downloaded file must sit directly in the cache directory, not in a subfolder.
        assertEquals(new File(acs.get().getCachePath()), new File(path).getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(LoadState.DOWNLOADED, acs.get().getItem(url).state);
        // The autoplay PendingIntent was sent after the download, so its AudioService intent is
        // still waiting in the queue after the downloader's.
        assertEquals(P + "audio.action.PLAY", started(P + "AudioService").getAction());

        // The same request again, with startId 2: the URL is already downloaded, so the result is
        // ALREADY_IN_CACHE, no downloader starts and the service leaves the foreground.
        acs.withIntent(download).startCommand(0, 2);
        idle();
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", results.get(1).getAction());
        assertNull(started(FileDownloader.class.getName()));
        assertTrue(shadowOf(acs.get()).isForegroundStopped());
        server.stop(0);
    }

    @Test
    public void htmlResponseOrRefusedConnectionEndsInErrorAndOfflineStartsNothing() throws Exception {
        HttpServer server = serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        // Started and then stopped at once, so its URL points at a port that refuses connections.
        HttpServer gone = serve("/gone", "audio/mpeg", new byte[1]);
        gone.stop(0);
        List<Intent> errors = record(P + "AudioCache.broadcast.ERROR");
        AudioCacheService acs = cacheService().get();
        // Both an HTML content type and a refused connection must end with the item in ERROR.
        for (String url : Arrays.asList(url(server, "/page"), url(gone, "/gone"))) {
            assertTrue(acs.download(url));
            handOn(FileDownloader.class);
            waitFor(() -> acs.getItem(url).state == LoadState.ERROR);
        }
        // For the HTML page the FILE extra names the content type; for the refused connection it
        // is only required to be non-empty.
        assertTrue(errors.get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertFalse(errors.get(1).getStringExtra(P + "extra.FILE").isEmpty());

        // With no active network, download returns false, starts no downloader and drops the
        // foreground.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(acs.download(url(server, "/page")));
        assertNull(started(FileDownloader.class.getName()));
        assertTrue(shadowOf(acs).isForegroundStopped());
        server.stop(0);
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        // The latch holds back the rest of the response, so the download is still running when it
        // is cancelled.
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer server = TestSupport.serveSlowly("/slow.mp3", "audio/mpeg", rest);
        String url = url(server, "/slow.mp3");
        AudioCacheService acs = cacheService().get();
        acs.download(url);
        ServiceController<FileDownloader> downloader = handOn(FileDownloader.class);
        File file = new File(acs.getPath(url));
        // The file appears once the first part of the body is written.
        waitFor(() -> file.exists());

        acs.cancelDownload(url);
        // The cancel goes as a new start intent to the same running downloader instance.
        downloader.withIntent(started(FileDownloader.class.getName())).startCommand(0, 2);
        // The downloader stops itself on the cancel; the system would then destroy it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Releasing the rest of the body lets the download thread finish, after which its partial
        // file must be removed.
        rest.countDown();
        waitFor(() -> !file.exists());
        // Runs pending main-looper work so that the cancel result reaches the cache and sets
        // CANCELLED.
        idle();
        assertEquals(LoadState.CANCELLED, acs.getItem(url).state);
        server.stop(0);
    }

    @Test
    public void downloaderPassesOverAnotherDownloadsCancelAndNamesAFolderTargetAfterTheUrl() throws Exception {
        HttpServer server = serve("/b.mp3", "audio/mpeg", new byte[10]);
        List<Intent> results = record(P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.ERROR");
        File folder = app().getDir("descargas", Context.MODE_PRIVATE);
        ServiceController<FileDownloader> downloader = buildService(FileDownloader.class).create();
        // A cancel for a different URL must not stop this downloader or the download that follows.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FROM_URI, "http://127.0.0.1:9/otra.mp3")).startCommand(0, 1);
        // An intent with no action is taken as a download; because TO_PATH is a folder, the file
        // is named after the URL's last segment, so /b.mp3 becomes folder/b.mp3.
        downloader.withIntent(new Intent().putExtra(FROM_URI, url(server, "/b.mp3"))
                .putExtra(P + "extra.TO_PATH", folder.getPath())).startCommand(0, 2);
        waitFor(() -> !results.isEmpty());
        assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", results.get(0).getAction());
        assertEquals(new File(folder, "b.mp3").getPath(), results.get(0).getStringExtra(P + "extra.TO_PATH"));
        downloader.destroy();
        server.stop(0);
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        HttpServer server = serve("/d.mp3", "audio/mpeg", new byte[10]);
        String url = url(server, "/d.mp3");
        List<Intent> deleted = record(P + "AudioCache.broadcast.DELETED");
        ServiceController<AudioCacheService> acs = cacheService();
        acs.get().download(url);
        handOn(FileDownloader.class);
        waitFor(() -> acs.get().isDownloaded(url));
        String path = acs.get().getPath(url);
        assertTrue(new File(path).exists());

        // DELETE arrives as a second start of the same service.
        acs.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url)).startCommand(0, 2);
        waitFor(() -> !deleted.isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(acs.get().isDownloaded(url));
        // The DELETED broadcast reports the path of the file that was removed.
        assertEquals(path, deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
        server.stop(0);
    }

    @Test
    public void savedCacheComesBackInNewServiceAndOtherFileIsMergedOnce() throws Exception {
        List<Intent> saved = record(P + "AudioCacheSaver.broadcast.SAVED");
        ServiceController<AudioCacheService> first = cacheService();
        // This item is tracked before any cache file is selected, and hasItem afterwards shows
        // that selectCache keeps it.
        first.get().setProgressAndStatus("k0", 10, LoadState.QUEUED); // tracked before any file is chosen
        first.get().selectCache("job5.dat");
        assertTrue(first.get().hasItem("k0"));
        first.get().setDownloaded("k1", true);
        first.get().setProgressAndStatus("k1", 100, LoadState.DOWNLOADED);
        first.get().setProgressAndStatus("k2", 40, LoadState.QUEUED);
        // SAVE_CACHE passes the map to AudioCacheSaver, whose SAVED broadcast ends the wait.
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        handOn(AudioCacheSaver.class);
        waitFor(() -> !saved.isEmpty());

        first.destroy();
        // Drops the map held in memory for job5.dat, so the second service must read the file
        // through AudioCacheLoader.
        AudioCacheService.putMap("job5.dat", null); // as in a new process
        AudioCacheService second = cacheService().get();
        second.selectCache("job5.dat");
        handOn(AudioCacheLoader.class);
        // Waiting on k2, the last entry set, before checking the earlier ones.
        waitFor(() -> second.hasItem("k2"));
        CacheItem k1 = second.getItem("k1");
        assertTrue(k1.cached && k1.state == LoadState.DOWNLOADED && k1.progress == 100);
        assertEquals(LoadState.QUEUED, second.getItem("k2").state);
        assertEquals(40, second.getItem("k2").progress);

        // Capacity 1024 and no eviction listener.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setDownloaded("k3", true);
        File oldFile = app().getFileStreamPath("job5-old.dat");
        // Written to the app's files directory, where mergeAndDelete looks the name up.
        old.write(oldFile);
        second.mergeAndDelete("job5-old.dat");
        handOn(AudioCacheLoader.class);
        // Once merging finishes the old file is deleted; finding both k3 and k1 shows the entries
        // were merged, not replaced.
        waitFor(() -> !oldFile.exists());
        assertTrue(second.isDownloaded("k3") && second.isDownloaded("k1"));
        // The file is gone now, so a second merge starts no loader.
        second.mergeAndDelete("job5-old.dat");
        assertNull(started(AudioCacheLoader.class.getName()));
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsOwnFile() throws Exception {
        HttpServer server = serve("/u.mp3", "audio/mpeg", new byte[10]);
        String url = url(server, "/u.mp3");
        List<Intent> fetched = record(P + "FileDownloader.broadcast.DOWNLOADED");
        List<Intent> downloaded = record(P + "AudioCache.broadcast.DOWNLOADED");
        AudioCacheService acs = cacheService().get();
        // The download starts while before.dat is selected, and the selection moves to after.dat
        // before the downloader even runs.
        acs.selectCache("before.dat");
        acs.download(url);
        acs.selectCache("after.dat");
        handOn(FileDownloader.class);
        waitFor(() -> !fetched.isEmpty());
        // AudioCacheUpdater records the result in before.dat, the file that was selected when the
        // download was requested.
        handOn(AudioCacheUpdater.class);
        waitFor(() -> !downloaded.isEmpty());

        // The map now selected, after.dat, knows nothing of the URL.
        assertFalse(acs.isDownloaded(url));
        AudioCacheMap before = AudioCacheMap.read(app().getFileStreamPath("before.dat"));
        assertTrue(before.isDownloaded(url));
        assertEquals(fetched.get(0).getStringExtra(P + "extra.TO_PATH"), before.getPath(url));
        server.stop(0);
    }

    @Test
    public void fullMapPushesOutOldestEntryWithItsFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 2; the listener logs each evicted key with whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reports.add(key + " " + deleted));
        File file = new File(map.getDirectory(), map.createFileName("a"));
        // The map's directory may not exist yet.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("a", file.getName());
        map.setDownloaded("a", true);
        map.setStatus("b", LoadState.QUEUED);
        // Adding a third entry to a two-entry map pushes out the oldest one, a, deletes its file
        // and reports it once with deleted true.
        map.setStatus("c", LoadState.QUEUED);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("a true"), reports);
    }
}
