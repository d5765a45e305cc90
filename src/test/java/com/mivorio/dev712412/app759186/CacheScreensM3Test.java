package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache as each of these audio screens joins it (as on Audio275052): the download
 * track's context menu downloads it through the bound AudioCacheService, the row is marked
 * "Downloaded", and "Delete download" removes the file and the mark again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp") // tall enough to show the download row
public class CacheScreensM3Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"097", "102", "103", "104", "105", "106", "107", "108", "111", "114", "115"}) {
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    private final String name;
    private AppHost host;
    private String track;
    private String uri;

    public CacheScreensM3Test(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        Resources res = host.app.getResources();
        String pkg = host.app.getPackageName();
        // Every screen's fourth track is its download.
        track = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", pkg))[3];
        uri = res.getStringArray(res.getIdentifier(name + "_track_files", "array", pkg))[3];
        host.start(new Intent(host.app, Class.forName(getClass().getPackage().getName() + "." + name)));
        waitUntil(() -> host.texts().contains(track));
    }

    private interface Condition {
        boolean holds();
    }

    private void waitUntil(Condition condition) {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(cache().getCacheItem(uri).state + ", " + ShadowToast.getTextOfLatestToast() + ", " + host.texts(), condition.holds());
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
    }

    /** The track's entries after Share in its context menu, which is closed again. */
    private List<String> menu() {
        host.tap(track, true);
        List<String> texts = host.texts();
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        return texts.subList(texts.indexOf("Share") + 1, texts.size());
    }

    private boolean rowShowsDownloaded() {
        List<String> texts = host.texts();
        return texts.get(texts.indexOf(track) + 2).equals("Downloaded");
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        assertEquals(List.of("Download and play", "Download"), menu());
        host.tap(track, true);
        host.tap("Download", false);
        waitUntil(this::rowShowsDownloaded);
        File file = new File(cache().getFilePath(uri));
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(4, in.read(head));
        }
        assertEquals("RIFF", new String(head, "US-ASCII"));
        assertTrue(cache().isCached(uri));
        assertEquals(List.of("Play", "Delete download"), menu());

        host.tap(track, true);
        host.tap("Delete download", false);
        waitUntil(() -> !file.exists() && !rowShowsDownloaded());
        assertFalse(cache().isCached(uri));
        assertEquals(List.of("Download and play", "Download"), menu());
    }
}
