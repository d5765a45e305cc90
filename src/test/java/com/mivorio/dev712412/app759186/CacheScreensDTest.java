/*
 * Runs one download-and-delete scenario against the offline cache for each screen in the parameter
 * list. Before each run the static cache registry is cleared, a Wi-Fi connection is faked, the app
 * is launched and the screen is opened by tapping its title. The track's title and file are read
 * from the screen's own string arrays at the index of "download" in its track types. The test then
 * reads the context menu, downloads, checks the stored file's header, reopens the screen to see
 * the mark persist, and deletes the download.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The offline cache as the screens 275098 … 275113 join it: the download track's context menu
 * downloads it through the bound AudioCacheService, the row is marked, the mark survives the
 * screen's reopening, and deleting removes the file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class CacheScreensDTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"098", "099", "100", "101", "109", "110", "112", "113"}) {
            // Each id becomes a screen's simple class name, e.g. "100" gives "Audio275100", which
            // is both the activity expected on top and the prefix of its resource names.
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    /**
     * Set once per run by the runner; start() and strings() build resource names from it.
     */
    private final String name;
    private AppHost host;
    private String track;
    private String uri;

    public CacheScreensDTest(String name) {
        this.name = name;
    }

    @Before
    public void open() {
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        // A fresh host per test, so the intents and screens of an earlier run don't carry over.
        host = new AppHost(RuntimeEnvironment.getApplication());
        // On Wi-Fi, as the start's host plays a phone.
        Shadows.shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // If no track type is "download", indexOf gives -1 and the two array lookups below throw,
        // which fails the setup.
        int download = Arrays.asList(strings("track_types")).indexOf("download");
        track = strings("track_titles")[download];
        uri = strings("track_files")[download];
        // The screen is reached through the dashboard, so the launch must come before start() taps
        // its title.
        host.launch();
        start();
    }

    private void start() {
        // Resolves "<name>_activity_title" at run time, e.g. Audio275100_activity_title;
        // getIdentifier gives 0 for an unknown name, and getString then throws.
        host.tap(host.app.getString(host.app.getResources().getIdentifier(
                name + "_activity_title", "string", host.app.getPackageName())), false);
        assertEquals(name, host.top().getClass().getSimpleName());
        // The rows load after the activity appears, so the check waits for the title instead of
        // reading the list at once.
        waitUntil(() -> host.texts().contains(track));
    }

    private String[] strings(String suffix) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_" + suffix, "array", host.app.getPackageName()));
    }

    private interface Condition {
        boolean holds();
    }

    private void waitUntil(Condition condition) {
        // Polls up to 600 times with 100 ms waits, about a minute, and stops as soon as the
        // condition holds; the assert checks once more and shows the screen's texts on failure.
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(host.texts().toString(), condition.holds());
    }

    private AudioCacheService cache() {
        // Looked up on every call, so after the screen is reopened it returns whichever service
        // instance the host holds then.
        return (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
    }

    /** The track's cache entries in its context menu, which is closed again. */
    private List<String> menu() {
        host.tap(track, true);
        List<String> texts = host.texts();
        // The dialog must be closed so that later taps reach the list and not the menu.
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        // Only the entries after "Share" are cache entries; if "Share" is absent, indexOf gives -1
        // and the whole list is returned.
        return texts.subList(texts.indexOf("Share") + 1, texts.size());
    }

    private void choose(String entry) {
        host.tap(track, true);
        host.tap(entry, false);
    }

    private boolean rowShowsDownloaded() {
        List<String> texts = host.texts();
        // Reads the text two places after the title in the host's text list, so this depends on
        // the row's view order; a missing title makes indexOf -1 and reads index 1.
        return texts.get(texts.indexOf(track) + 2).equals("Downloaded");
    }

    @Test
    public void downloadStoresTheFileAndMarksTheRowAndDeleteRemovesIt() throws Exception {
        assertEquals(List.of("Download and play", "Download"), menu());
        choose("Download");
        waitUntil(this::rowShowsDownloaded);
        File file = new File(cache().getFilePath(uri));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        // The stored file must start with the four ASCII bytes of a RIFF header, which shows audio
        // bytes were written and not merely an empty file.
        assertEquals("RIFF", new String(head, "US-ASCII"));
        assertEquals(List.of("Play", "Delete download"), menu());
        // opened again, the screen syncs its list with the cache and still finds the file
        host.back();
        start();
        // Nothing changes on screen to wait for, so a fixed pause gives the reopened screen time
        // to sync with the cache before the mark is checked.
        host.waitFor(1000);
        assertTrue(rowShowsDownloaded());
        assertTrue(cache().isCached(uri));

        choose("Delete download");
        // File removal and the row's refresh can finish at different times, so the wait covers
        // both.
        waitUntil(() -> !file.exists() && !rowShowsDownloaded());
        assertFalse(cache().isCached(uri));
        assertEquals(List.of("Download and play", "Download"), menu());
    }
}
