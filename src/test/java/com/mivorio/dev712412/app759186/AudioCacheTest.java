/*
 * Tests the offline cache below the screen. AudioCacheService is built directly with Robolectric
 * and driven through onStartCommand and its public methods. The services it starts are taken from
 * the application's started-service queue and run by hand on the test thread, so a test can call
 * setCurrentFile between steps, in the middle of a download. Results are read from the cache map,
 * from files on disk and from local broadcasts, which one receiver copies into a list; idle() runs
 * the main looper so queued broadcasts reach it. A local server gives a full body, an HTML body
 * and a body that stalls on a latch, and a closed port serves as a dead server.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The offline cache: AudioCacheService's started actions and bound API driven through the
 * FileDownloader, AudioCacheLoader/Saver and AudioCacheUpdater services it starts, against a
 * small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheTest
{
    /**
     * Package prefix of the action and extra names the services use, as in P +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev712412.app759186.";
    /**
     * Body of /tone.mp3. setUp fills it with a repeating pattern so assertArrayEquals can catch a
     * wrong or shifted copy.
     */
    private static final byte[] TONE = new byte[100000];
    /**
     * Length declared by /slow.mp3. A third of it, 2796202 bytes, is sent before the stall and the
     * remaining 5592406 bytes after.
     */
    private static final int SLOW_SIZE = 8 * 1024 * 1024;

    /**
     * Every broadcast the recorder hears, in arrival order. A copy-on-write list lets got()
     * iterate while the receiver adds.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Holds /slow.mp3 after its first part; the cancel test counts it down, and tearDown does so
     * again.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Runs the downloader off the test thread in the cancel test, so the test can send the cancel
     * while the download blocks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        // LocalBroadcastManager is a process-wide singleton Robolectric does not reset: services
        // earlier tests left running would answer this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (int i = 0; i < TONE.length; i++)
            TONE[i] = (byte)(i * 31);
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 response with an HTML body under a .mp3 name, which must end in an error.
            byte[] page = "<html><body>Sign in</body></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SLOW_SIZE / 3]);
                out.flush();
                // Blocks after the first third until the test releases it, for ten seconds at
                // most.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE - SLOW_SIZE / 3]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // The pool lets a stalled /slow.mp3 handler wait while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Registers each action of the three services that the tests look for.
        for (String action : new String[] {"ERROR", "DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "LOADED", "SAVED",
                "DELETED", "ALREADY_IN_CACHE", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + action);
        for (String action : new String[] {"SAVED", "CANCELLED", "ERROR"})
            filter.addAction(P + "AudioCacheUpdater.broadcast." + action);
        // An intent's categories must all be in the filter for it to match, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown()
    {
        // Released first, so a stalled handler ends before the server stops.
        slowRelease.countDown();
        // Unregistered so the receiver hears nothing after this test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        worker.shutdownNow();
    }

    @Test
    public void downloadActionStoresFileAndMarksItCached() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/tone.mp3";
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        // The start action only queues the item; the downloader has not run yet.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);

        // The FileDownloader intent is taken from the queue and run to its end on this thread.
        runDownloader(nextStarted(FileDownloader.class));

        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        // The bytes on disk must equal the served body.
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        // Exactly one DOWNLOADED broadcast, carrying the same path the cache reports.
        assertEquals(service.getFilePath(url), only(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteActionRemovesCachedFile() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/tone.mp3";
        File file = new File(app.getFilesDir(), "kept.mp3");
        // The file and its cache entry are set up by hand, as if downloaded earlier.
        Files.write(file.toPath(), TONE);
        service.cache.setPath(url, file.getPath());
        service.cache.setCached(url, true);

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        // Deletion is reported by broadcast, so the test polls for it.
        waitFor(() -> !got(P + "AudioCache.broadcast.DELETED").isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After deletion the item is READY and no longer cached.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void cancelStopsDownloadWithOneCancelledReport() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/slow.mp3";
        service.startDownload(url, false, false, null);
        Intent download = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // onHandleIntent runs on the worker thread and blocks once the first third is read.
        Future<?> running = worker.submit(() -> downloader.onHandleIntent(download));
        // A PROGRESS broadcast shows the first part is being read.
        waitFor(() -> !got(P + "FileDownloader.broadcast.PROGRESS").isEmpty());

        service.cancelDownload(url);
        Intent cancel = nextStarted(FileDownloader.class);
        // The cancel intent goes to the running downloader instance through onStartCommand, with
        // start id 2.
        downloader.onStartCommand(cancel, 0, 2);
        // Released after the cancel is in, so the downloader reads again and finds it.
        slowRelease.countDown();
        // Waits up to 20 seconds for onHandleIntent to return; a hang fails here.
        running.get(20, TimeUnit.SECONDS);
        // Delivers the broadcasts queued on the main looper before they are counted.
        idle();

        // One CANCELLED and no DOWNLOADED: the cancel is reported once and the download never
        // finishes.
        assertEquals(1, got(P + "FileDownloader.broadcast.CANCELLED").size());
        assertTrue(got(P + "FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        // The partial file must be gone.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlBodyAndDeadServerReportError() throws Exception
    {
        int deadPort;
        // Binding port 0 and closing the socket leaves a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String url : new String[] {base + "/page.mp3", "http://127.0.0.1:" + deadPort + "/tone.mp3"}) {
            // Cleared each round so only() counts just this URL's ERROR broadcast.
            received.clear();
            service.enqueueDownload(url);
            runDownloader(nextStarted(FileDownloader.class));

            // The URL is the failure message, telling which of the two cases failed.
            assertEquals(url, CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            // The error broadcast must name the file.
            assertNotNull(only(P + "AudioCache.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileIsNotFetchedAgainButAutoplayFires() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/tone.mp3";
        File file = new File(app.getFilesDir(), "cached.mp3");
        Files.write(file.toPath(), TONE);
        service.cache.setPath(url, file.getPath());
        service.cache.setCached(url, true);
        // A broadcast PendingIntent, whose firing shows up among the application's broadcast
        // intents.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Already cached: the call succeeds without fetching, sends ALREADY_IN_CACHE with the
        // stored path and fires the PendingIntent.
        assertTrue(service.startDownload(url, false, true, play));
        idle();

        assertEquals(file.getPath(), only(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // No service was started and no foreground notification shown, so the last id stays 0.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());

        // overwrite fetches again and tells FileDownloader to replace the file
        assertTrue(service.startDownload(url, true, false, null));
        // With overwrite, a download starts and its intent carries EXTRA_OVERWRITE true.
        assertTrue(nextStarted(FileDownloader.class).getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false));

        // With no active network, enqueueDownload refuses and starts nothing.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(base + "/other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void currentFileIsLoadedAndSavedThroughLoaderAndSaver() throws Exception
    {
        String url = base + "/tone.mp3";
        AudioCacheMap stored = new AudioCacheMap();
        stored.setPath(url, "/somewhere/tone.mp3");
        stored.setCached(url, true);
        // Writes the cache file the loader will read, holding a path and the cached flag for one
        // URL.
        stored.save(app, "current_cache.dat", new CancelToken());

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // an entry gathered before the first cache file is set is merged into that file
        service.setItemStatus(base + "/early.mp3", CacheItem.CacheState.ERROR);
        service.setCurrentFile("current_cache.dat");
        // setCurrentFile starts the loader, which the test runs itself.
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        // LOADED names the loaded file; afterwards both the stored entry and the earlier ERROR
        // entry hold.
        assertEquals("current_cache.dat", only(P + "AudioCache.broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached(url));
        assertEquals("/somewhere/tone.mp3", service.getFilePath(url));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + "/early.mp3").state);

        // A status change marks the cache as changed, so ONLY_IF_CHANGED below still starts the
        // saver.
        service.setItemStatus(url, CacheItem.CacheState.READY);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        assertEquals("current_cache.dat", only(P + "AudioCache.broadcast.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Reading the file back shows the saver wrote the READY state and kept the cached flag.
        AudioCacheMap reread = new AudioCacheMap();
        reread.load(app, "current_cache.dat", new CancelToken());
        assertEquals(CacheItem.CacheState.READY, reread.getStatus(url));
        assertTrue(reread.isCached(url));

        // nothing changed since the save: ONLY_IF_CHANGED starts no saver
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void changeMadeAfterTheSaverWroteIsSavedAgain() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/tone.mp3";
        service.setCurrentFile("busy_cache.dat");
        // The loader intent is taken off the queue but not run.
        nextStarted(AudioCacheLoader.class);
        service.setItemStatus(url, CacheItem.CacheState.QUEUED);
        // Without ONLY_IF_CHANGED the saver starts regardless of changes.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // the file is written and its SAVED still queued when the status changes
        long written = System.currentTimeMillis();
        // Spins until the clock passes the write time, so the status change below falls in a later
        // millisecond than the save.
        while (System.currentTimeMillis() <= written)
            Thread.sleep(1);
        // A change made after the write but before SAVED is delivered.
        service.setItemStatus(url, CacheItem.CacheState.DOWNLOADING);
        idle();
        // Delivers the queued SAVED; exactly one is expected.
        only(P + "AudioCache.broadcast.SAVED");

        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        // The later change must still count as unsaved, so ONLY_IF_CHANGED starts another saver.
        nextStarted(AudioCacheSaver.class);
    }

    @Test
    public void downloadFailingAfterASwitchToAnotherFileIsUncounted() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/page.mp3";
        service.setCurrentFile("left_cache.dat");
        // The loader intent for the first file is dropped without running.
        nextStarted(AudioCacheLoader.class);
        service.enqueueDownload(url);
        Intent download = nextStarted(FileDownloader.class);
        // The current file changes while the download for the old one waits to run.
        service.setCurrentFile("right_cache.dat");
        // /page.mp3 fails after the switch.
        runDownloader(download);

        // The failed download must not keep the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(app).clearStartedServices();
        // Queuing the same URL again must start a new downloader, so the failed download was not
        // left pending.
        assertTrue(service.enqueueDownload(url));
        nextStarted(FileDownloader.class);
    }

    @Test
    public void downloadForAnotherFileIsReportedAndPlayedOnce() throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "/tone.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.setCurrentFile("first_cache.dat");
        nextStarted(AudioCacheLoader.class);
        service.startDownload(url, false, true, play);
        Intent download = nextStarted(FileDownloader.class);
        // the new current file holds the key too
        service.setCurrentFile("second_cache.dat");
        // The key also gets a QUEUED entry in the new file.
        service.setItemStatus(url, CacheItem.CacheState.QUEUED);
        // Clears the queue so the next started services are the ones the end of the download
        // causes.
        shadowOf(app).clearStartedServices();
        runDownloader(download);
        // The end of the download starts a saver first and then an updater, which the test runs.
        nextStarted(AudioCacheSaver.class);
        Intent update = nextStarted(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        // Exactly one DOWNLOADED for the URL, though both files hold the key.
        assertEquals(url, only(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        int plays = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if ("test.PLAY".equals(sent.getAction()))
                plays++;
        // Counts the test.PLAY broadcasts: the play intent fires once.
        assertEquals(1, plays);
    }

    @Test
    public void updaterRecordsDownloadInAnotherCacheFile() throws Exception
    {
        AudioCacheMap stored = new AudioCacheMap();
        stored.setStatus("http://host/old.mp3", CacheItem.CacheState.READY);
        // A null CancelToken is accepted by both save and load here.
        stored.save(app, "other_cache.dat", null);

        // The updater's action and extras, spelled out with the prefix: target file, key and path.
        Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(P + "extra.KEY", "http://host/new.mp3")
                .putExtra(P + "extra.PATH", "/files/new.mp3");
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class, intent).create().get();
        updater.onHandleIntent(intent);
        Intent noPath = new Intent(intent);
        noPath.removeExtra(P + "extra.PATH");
        // The same intent without PATH must be handled as an error.
        updater.onHandleIntent(noPath);
        idle();

        // One SAVED for the first run and one ERROR for the second.
        assertEquals("http://host/new.mp3", only(P + "AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        assertEquals(1, got(P + "AudioCacheUpdater.broadcast.ERROR").size());
        AudioCacheMap reread = new AudioCacheMap();
        reread.load(app, "other_cache.dat", null);
        assertTrue(reread.isCached("http://host/new.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reread.getStatus("http://host/new.mp3"));
        assertEquals("/files/new.mp3", reread.getFilePath("http://host/new.mp3"));
        // The entry already in the file keeps its state.
        assertEquals(CacheItem.CacheState.READY, reread.getStatus("http://host/old.mp3"));
    }

    @Test
    public void fileDownloaderKeepsExistingFileAndRejectsMissingParameters() throws Exception
    {
        File existing = new File(app.getFilesDir(), "existing.mp3");
        Files.write(existing.toPath(), new byte[] {1, 2, 3});
        // the server is never asked: OVERWRITE false keeps the file
        runDownloader(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/tone.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, existing.getPath())
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, false));
        // The existing file is reported as downloaded, and no DOWNLOADING is sent.
        assertEquals(existing.getPath(), only(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(got(P + "FileDownloader.broadcast.DOWNLOADING").isEmpty());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing.toPath()));

        // a folder as TO_PATH: the file is named after the URL
        received.clear();
        // TO_PATH is a directory here.
        runDownloader(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/tone.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, app.getFilesDir().getPath()));
        // The name comes from the last part of the URL path, tone.mp3.
        File named = new File(app.getFilesDir(), "tone.mp3");
        assertEquals(named.getPath(), only(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(TONE, Files.readAllBytes(named.toPath()));

        received.clear();
        // With no TO_PATH at all, the downloader reports invalid parameters.
        runDownloader(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/tone.mp3"));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                only(P + "FileDownloader.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cacheMapFileErrorsAndMerge() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap();
        try {
            // A file that was never saved raises FileNotFoundException.
            map.load(app, "never_saved.dat", null);
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A state name that is not a CacheState makes load fail with another IOException.
        Files.write(app.getFileStreamPath("broken.dat").toPath(), "{\"a\": {\"state\": \"NOPE\"}}".getBytes());
        try {
            map.load(app, "broken.dat", null);
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }

        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("b", CacheItem.CacheState.ERROR);
        AudioCacheMap newer = new AudioCacheMap();
        newer.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        newer.setCached("a", true);
        // The newer map's entry for "a" takes over, and "b", absent from the newer map, stays.
        map.mergeFrom(newer);
        assertTrue(map.isCached("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.CacheState.ERROR, map.getStatus("b"));

        List<String> heard = new ArrayList<>();
        map.statusListener = (key, status) -> heard.add(key + "=" + status);
        // Setting "b" to the ERROR it already has still calls the listener.
        map.setStatus("b", CacheItem.CacheState.ERROR);
        assertEquals("[b=ERROR]", heard.toString());

        // The same file name under different hosts and paths must yield different paths.
        assertFalse(map.generatePath("http://one/a/x.mp3").equals(map.generatePath("http://two/b/x.mp3")));
    }

    private void runDownloader(Intent intent)
    {
        // Builds and creates a FileDownloader, runs onHandleIntent synchronously on this thread,
        // then idles so its broadcasts arrive.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onHandleIntent(intent);
        idle();
    }

    private Intent nextStarted(Class<?> serviceClass)
    {
        // Takes the oldest started-service intent off the application's queue and checks which
        // service it targets; a null fails at once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private List<Intent> got(String action)
    {
        // Broadcasts recorded so far with the given action, in arrival order.
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received)
            if (action.equals(intent.getAction()))
                result.add(intent);
        return result;
    }

    private Intent only(String action)
    {
        List<Intent> intents = got(action);
        // Exactly one broadcast with the action, which serves as the failure message.
        assertEquals(action, 1, intents.size());
        return intents.get(0);
    }

    private static void idle()
    {
        // Runs the tasks queued on the main looper, where the receiver gets its broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 1000 rounds of a 10 ms sleep plus idle, at least ten seconds in all, then asserts
        // the condition.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
