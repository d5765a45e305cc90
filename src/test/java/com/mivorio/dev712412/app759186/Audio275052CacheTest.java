/*
 * Drives the audio screen's offline cache from the user's side. Each test opens the screen through
 * AppHost, picks context-menu entries on the row at index 3, and then polls three things: the
 * cache service's item state, the row texts and the latest toast. Setup waits for all seven rows,
 * so track() and menu() can find the track before any test starts. download() is shared by the
 * download and delete tests and leaves the file cached. Tests that need another source rewrite the
 * row's uri before choosing an entry, so the screen downloads from that address.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache as Audio275052 joins it: its context menu downloads, plays, cancels and
 * deletes the download track through the bound AudioCacheService, and its rows and toasts tell
 * the outcome. Downloads come from the stand-in server AppHost runs; the cancelled one from a
 * slow server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio275052CacheTest {
    /**
     * Title of the row that track() returns; choose(), menu() and rowShowsDownloaded() find the
     * row by this text.
     */
    private static final String TRACK = "Tone C sharp (download)";
    private AppHost host;
    private Audio275052 screen;

    @Before
    public void open() {
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        screen = (Audio275052) host.start(new Intent(host.app, Audio275052.class));
        // Seven rows must be in the adapter before a test runs, because track() reads index 3.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls for at most 100 rounds of host.waitFor(100), stopping as soon as the condition holds.
     * The failure message carries the track's cache state and the latest toast, to show how far
     * the download got.
     */
    private void waitUntil(Condition condition) {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(cache().getCacheItem(track().uri).state + ", " + ShadowToast.getTextOfLatestToast(), condition.holds());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem track() {
        // Row index 3 holds the download track; tests that assign its uri change what the screen
        // downloads.
        return ((AudioListAdapter) list().getAdapter()).getItem(3);
    }

    private AudioCacheService cache() {
        // Looked up from the host again on each call, not kept in a field.
        return (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
    }

    private AudioService player() {
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    /** Long-presses the track and chooses a context-menu entry. */
    private void choose(String entry) {
        host.tap(TRACK, true);
        host.tap(entry, false);
    }

    /** The track's cache entries in its context menu, which is closed again. */
    private List<String> menu() {
        host.tap(TRACK, true);
        List<String> texts = host.texts();
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        // Cache entries come after "Share" in the menu texts. If "Share" is missing, indexOf gives
        // -1 and the whole list is returned, so the assertEquals on it fails and shows every text.
        return texts.subList(texts.indexOf("Share") + 1, texts.size());
    }

    private boolean rowShowsDownloaded() {
        List<String> texts = host.texts();
        // The row's status text is the second text after its title: the title, one more text, then
        // "Downloaded".
        return texts.get(texts.indexOf(TRACK) + 2).equals("Downloaded");
    }

    private File download() {
        // The menu must offer only the two download entries at first, which shows the track is not
        // cached yet.
        assertEquals(List.of("Download and play", "Download"), menu());
        choose("Download");
        waitUntil(this::rowShowsDownloaded);
        // The file is located through the cache's own path for the uri, not through a path built
        // by the test.
        return new File(cache().getFilePath(track().uri));
    }

    @Test
    public void downloadStoresTheFileAndTheRowAndMenuShowItCached() throws Exception {
        File file = download();
        // The file must lie under the app's files directory, in audio_cache.
        assertTrue(file.getPath().startsWith(new File(host.app.getFilesDir(), "audio_cache").getPath()));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes must read RIFF, the header of a WAV file, so a sound body and not
        // an error page was stored.
        assertEquals("RIFF", new String(head, "US-ASCII"));
        assertTrue(cache().isCached(track().uri));
        assertEquals(List.of("Play", "Delete download"), menu());
        // Plain Download must not start playback.
        assertFalse(player().isPlaying());
        // opened again, the screen syncs its list with the cache and finds the file
        host.back();
        screen = (Audio275052) host.start(new Intent(host.app, Audio275052.class));
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
        // Extra half second after the rows appear, so the list's sync with the cache can mark the
        // row.
        host.waitFor(500);
        assertTrue(rowShowsDownloaded());
        assertTrue(cache().isCached(track().uri));
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFileOnceDownloaded() {
        choose("Download and play");
        waitUntil(() -> player().isPlaying());
        // The player's current item must be the downloaded track.
        assertEquals(track().uri, player().getCurrentItem().uri);
        assertTrue(new File(cache().getFilePath(track().uri)).exists());
        // a network URL played from its cached copy is not streamed
        assertFalse(player().isStreaming());
        assertTrue(rowShowsDownloaded());
        // While the track plays, the menu shows playback entries in place of cache entries.
        assertEquals(List.of("Pause", "Stop", "Rewind"), menu());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // 8 MB sent a third at a time: the downloader looks for a cancel at each 2 MB it reads
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/long.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length is 3 << 22 bytes. The first write sends 1 << 22, a third of it,
            // and the remaining 2 << 22 wait on the latch.
            exchange.sendResponseHeaders(200, 3 << 22);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1 << 22]);
                out.flush();
                // Holds the response open for up to ten seconds, so the item is still DOWNLOADING
                // when the cancel is chosen.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 << 22]);
            } catch (InterruptedException | IOException e) {
                // the downloader hung up
            }
        });
        // A pool executor lets the blocked handler wait while the server keeps answering other
        // requests.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        try {
            track().uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/long.wav";
            choose("Download");
            waitUntil(() -> cache().getCacheItem(track().uri).state == CacheItem.CacheState.DOWNLOADING);
            assertEquals(List.of("Cancel download"), menu());
            choose("Cancel download");
            // Released only after the cancel, so the downloader reads on and meets the cancel.
            release.countDown();
            waitUntil(() -> cache().getCacheItem(track().uri).state == CacheItem.CacheState.CANCELLED);
        } finally {
            // Counted down again so the handler is never left waiting if an assertion above
            // failed; a second countDown has no effect.
            release.countDown();
            slow.stop(0);
        }
        assertFalse(cache().isCached(track().uri));
        // The partial file must be removed, not just left unmarked.
        assertFalse(new File(cache().getFilePath(track().uri)).exists());
        assertFalse(rowShowsDownloaded());
        assertEquals(List.of("Download and play", "Download"), menu());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        File file = download();
        choose("Delete download");
        waitUntil(() -> !file.exists() && !rowShowsDownloaded());
        assertFalse(cache().isCached(track().uri));
        assertEquals(List.of("Download and play", "Download"), menu());
    }

    @Test
    public void failedDownloadsAreReported() throws Exception {
        int deadPort;
        // The socket binds a free port and closes at once, leaving a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // an HTML page where a sound file was expected, and a server that is not running
        for (String url : new String[] {"http://127.0.0.1:8765/7.html", "http://127.0.0.1:" + deadPort + "/tone.wav"}) {
            // Cleared each round so the toast wait below sees this round's failure, not the
            // previous one.
            ShadowToast.reset();
            track().uri = url;
            choose("Download");
            waitUntil(() -> cache().getCacheItem(url).state == CacheItem.CacheState.ERROR);
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
            assertFalse(cache().isCached(url));
            assertFalse(rowShowsDownloaded());
            assertEquals(List.of("Download and play", "Download"), menu());
        }
    }
}
