package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline cache as the screens 275054 … 275069 join it, as Audio275052CacheTest does for
 * 275052: the context menu downloads the download track, its row shows it cached, and a screen
 * opened again still finds the file; deleting removes it. Downloads come from AppHost's server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreensATest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"054", "056", "057", "058", "063", "064", "065", "066", "069"}) {
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    private final String name;
    private AppHost host;
    private Activity screen;
    private String track;

    public CacheScreensATest(String name) {
        this.name = name;
    }

    @Before
    public void open() {
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        // On Wi-Fi, as the start's host plays a phone.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        track = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                name + "_track_titles", "array", host.app.getPackageName()))[3];
        start();
    }

    private void start() {
        screen = host.start(new Intent().setClassName(host.app, getClass().getPackage().getName() + "." + name));
        // The feed entry expands to its episodes, so the list holds more rows than the arrays.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 5);
    }

    private interface Condition {
        boolean holds();
    }

    private void waitUntil(Condition condition) {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(condition.holds());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
    }

    /** The track's cache entries in its context menu, which is closed again. */
    private List<String> menu() {
        host.tap(track, true);
        List<String> texts = host.texts();
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        return texts.subList(texts.indexOf("Share") + 1, texts.size());
    }

    private void choose(String entry) {
        host.tap(track, true);
        host.tap(entry, false);
    }

    private boolean rowShowsDownloaded() {
        List<String> texts = host.texts();
        return texts.get(texts.indexOf(track) + 2).equals("Downloaded");
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        assertEquals(List.of("Download and play", "Download"), menu());
        choose("Download");
        waitUntil(this::rowShowsDownloaded);
        String uri = ((AudioListAdapter) list().getAdapter()).getItem(3).uri;
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.getPath(), file.exists());
        assertEquals(List.of("Play", "Delete download"), menu());
        // opened again, the screen syncs its list with the cache and finds the file
        host.back();
        start();
        host.waitFor(500);
        assertTrue(rowShowsDownloaded());
        choose("Delete download");
        waitUntil(() -> !file.exists() && !rowShowsDownloaded());
        assertFalse(cache().isCached(uri));
        assertEquals(List.of("Download and play", "Download"), menu());
    }
}
