package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.mivorio.dev712412.app759186.stub.LocalAudioServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screens written from a sibling (missing from the first commit), opened from the
 * dashboard: the list, playback, share, and track info through each screen's own classes (the
 * tags of an asset, the item's own info for an asset that cannot be opened, a stream's server
 * figures, the error toast of a stream whose server is gone), and the download of a track into
 * the offline cache.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MissingScreens2Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"070", "073", "074", "076", "080", "086", "091", "092", "093", "094"}) {
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    private final String screen;
    private AppHost host;
    private String[] titles;

    public MissingScreens2Test(String screen) {
        this.screen = screen;
    }

    @Before
    public void openFromDashboard() {
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        List<String> classes = Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_classes));
        ((RecyclerView) host.top().findViewById(R.id.recycler)).scrollToPosition(classes.indexOf(screen));
        host.settle();
        host.tap(host.app.getString(id(screen + "_activity_title", "string")), false);
        assertEquals(screen, host.top().getClass().getSimpleName());
        titles = array("_track_titles");
        for (int i = 1; i <= 600 && !listed(); i++) {
            if (i % 200 == 0) {
                // The feed failed (on a loaded machine, or the stand-in server of another run has
                // gone): serve it here if the port is free, and refresh as a person would.
                try {
                    LocalAudioServer.start(LocalAudioServer.PORT);
                } catch (IOException portTaken) {
                    // another run's server answers
                }
                host.tap("Refresh", false);
            }
            host.waitFor(100);
        }
        assertTrue(listed());
    }

    private boolean listed() {
        return adapter() != null && adapter().getItemCount() >= titles.length;
    }

    private interface Condition {
        boolean holds();
    }

    /** Up to a minute on a loaded machine; returns as soon as the condition holds. */
    private void waitUntil(Condition condition) {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(host.texts().toString(), condition.holds());
    }

    private int id(String name, String type) {
        return host.app.getResources().getIdentifier(name, type, host.app.getPackageName());
    }

    private String[] array(String suffix) {
        return host.app.getResources().getStringArray(id(screen + suffix, "array"));
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) host.top().findViewById(R.id.recycler)).getAdapter();
    }

    private void trackInfo(int row) {
        host.tap(titles[row], true);
        host.tap("Track info", false);
    }

    @Test
    public void listShowsTheTracksATapPlaysOneAndShareSendsIt() {
        assertTrue(host.texts().containsAll(Arrays.asList(titles[0], titles[1])));
        host.tap(titles[1], false);
        AudioService player = (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
        waitUntil(player::isPlaying);
        assertEquals(titles[1], player.getCurrentItem().title);

        host.tap("Share", false);
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsThroughItsMetadataCallback() {
        // The last row shows the description, or where the track lies (Audio275091).
        String last = screen.equals("Audio275091") ? array("_track_files")[0] : array("_track_descriptions")[0];
        trackInfo(0);
        waitUntil(() -> host.texts().containsAll(Arrays.asList(titles[0], last)));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.endsWith("Show Track Info / MediaMetadata")));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnInfo() {
        adapter().getItem(1).uri = "missing.wav";
        trackInfo(1);
        waitUntil(() -> host.texts().contains(titles[1]));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.endsWith("Show Track Info / Error (AssetFileDescriptor)")));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersFigures() {
        String online = host.app.getString(R.string.metadata_status_online);
        trackInfo(2);
        waitUntil(() -> host.texts().stream().anyMatch(text -> text.contains(online)));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsGoneShowsTheErrorToast() {
        // Nothing listens on port 9 here, so the status page cannot be read.
        adapter().getItem(2).uri = "http://127.0.0.1:9/stream";
        trackInfo(2);
        waitUntil(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadStoresTheTrackAndTheRowAndMenuShowItCached() {
        AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
        host.tap(titles[3], true);
        host.tap("Download", false);
        waitUntil(() -> cache.isCached(adapter().getItem(3).uri)
                && "Downloaded".equals(host.texts().get(host.texts().indexOf(titles[3]) + 2)));
        host.tap(titles[3], true);
        assertTrue(host.texts().containsAll(Arrays.asList("Play", "Delete download")));
    }

    @Test
    public void afterARefreshNextPlaysTheTrackAfterThePlayedOne() {
        host.tap(titles[1], false);
        AudioService player = (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
        waitUntil(player::isPlaying);
        Playlist played = player.getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player.getPlaylist() != played);
        host.tap("Next", false);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }
}
