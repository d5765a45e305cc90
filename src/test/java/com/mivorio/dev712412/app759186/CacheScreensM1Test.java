package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The offline cache as each of these screens joins it: its download track's context menu
 * downloads the track through the bound AudioCacheService, the row and the menu then show it
 * cached, and "Delete download" removes the file again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreensM1Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : "50 51 53 55 59 60 61 62 67 68".split(" ")) {
            screens.add(new Object[] {"Audio2750" + id});
        }
        return screens;
    }

    private final String name;
    private AppHost host;
    private RecyclerView list;

    public CacheScreensM1Test(String name) {
        this.name = name;
    }

    @Before
    public void open() {
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        // On Wi-Fi, as the start's host plays a phone.
        Shadows.shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        start();
    }

    private void start() {
        list = (RecyclerView) host.start(new Intent().setClassName(host.app, getClass().getPackage().getName() + "." + name))
                .findViewById(R.id.recycler);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
    }

    private interface Condition {
        boolean holds();
    }

    private void waitUntil(Condition condition) {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), condition.holds());
    }

    private AudioItem track() {
        return ((AudioListAdapter) list.getAdapter()).getItem(3);
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
    }

    /** The track's cache entries in its context menu, which is closed again. */
    private List<String> menu() {
        host.tap(track().title, true);
        List<String> texts = host.texts();
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        return texts.subList(texts.indexOf("Share") + 1, texts.size());
    }

    private void choose(String entry) {
        host.tap(track().title, true);
        host.tap(entry, false);
    }

    private boolean rowShowsDownloaded() {
        List<String> texts = host.texts();
        return texts.get(texts.indexOf(track().title) + 2).equals("Downloaded");
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() {
        assertEquals(List.of("Download and play", "Download"), menu());
        choose("Download");
        waitUntil(this::rowShowsDownloaded);
        File file = new File(cache().getFilePath(track().uri));
        assertTrue(file.exists());
        assertTrue(cache().isCached(track().uri));
        assertEquals(List.of("Play", "Delete download"), menu());
        // opened again, the screen syncs its list with the cache and finds the file
        host.back();
        start();
        host.waitFor(500);
        assertTrue(rowShowsDownloaded());
        assertTrue(cache().isCached(track().uri));

        choose("Delete download");
        waitUntil(() -> !file.exists() && !rowShowsDownloaded());
        assertFalse(cache().isCached(track().uri));
        assertEquals(List.of("Download and play", "Download"), menu());
    }
}
