/*
 * Runs one set of audio-screen checks for each screen name. For each name, setup launches the
 * host, scrolls the dashboard to the screen's entry and taps its title. It then waits until the
 * screen's list holds at least as many rows as its track-title array. Each test drives the opened
 * screen through AppHost taps and reads back one of four things: the AudioService playlist, the
 * visible texts, the latest toast or the last handed-off intent. The fields host, screen and
 * titles are set anew by open() before every test and are shared by the helpers. Tests whose
 * method name starts with "audio" run only for the screen they name.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screens written from their siblings for the missing main files, each opened from the
 * dashboard with the local stand-in server: list, playback, track info through the screen's own
 * classes (tags of an asset, the item's own info for an asset that cannot be opened, a stream's
 * server figures, the error toast of a stream whose server is gone), share.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreens3Test {
    /**
     * The display name {0} is the screen's class name, so each run and each failure is labelled
     * with the screen it ran on.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each id is appended to "Audio275", giving eleven class names such as Audio275097. open()
        // looks each of them up in the activity_000_classes array.
        for (String id : new String[] {"097", "102", "103", "104", "105", "106", "107", "108", "111", "114", "115"}) {
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    /**
     * Simple class name of the screen under test, such as Audio275102. It is also the prefix of
     * the screen's own string-array resources.
     */
    private final String name;
    private AppHost host;
    private Activity screen;
    /**
     * Titles from the screen's <name>_track_titles array. The tests index rows 0 to 2, so every
     * screen needs at least three tracks.
     */
    private String[] titles;

    public MissingScreens3Test(String name) {
        this.name = name;
    }

    /**
     * Gives open() the running method's name so it can skip tests meant for another screen.
     */
    @Rule
    public final TestName test = new TestName();

    @Before
    public void open() throws Exception {
        // For name Audio275102, "a" + name.substring(1) is "audio275102", so
        // audio275102AfterAShuffle... runs only there. For Audio275097 the assumption fails and
        // that test is skipped, not failed. Methods not starting with "audio" run for every
        // screen.
        assumeTrue(!test.getMethodName().startsWith("audio") || test.getMethodName().startsWith("a" + name.substring(1)));
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        // A dashboard position equals the name's index in activity_000_classes. The list is
        // scrolled there so that the entry's row exists as a view before the tap.
        List<String> names = Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_classes));
        ((RecyclerView) host.top().findViewById(R.id.recycler)).scrollToPosition(names.indexOf(name));
        host.settle();
        // The dashboard row shows MenuActionHelper's title for that index, not the class name, so
        // the tap looks up that text. False means a short press.
        host.tap(MenuActionHelper.getTitle(host.app, names.indexOf(name)), false);
        screen = host.top();
        // Fails at once if the tap opened some other activity.
        assertEquals(name, screen.getClass().getSimpleName());
        titles = array("_track_titles");
        // The list fills asynchronously, so tests start only once the adapter exists and holds
        // every title.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() >= titles.length);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls up to 600 times with 100 ms waits, so up to 60 seconds of host time pass. It then
     * asserts once more, so a condition that never holds fails the test.
     */
    private void waitUntil(Condition condition) {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(condition.holds());
    }

    /**
     * Looks up the array named screen name plus suffix, e.g. Audio275097_track_descriptions. If no
     * such array exists, getIdentifier gives 0 and getStringArray throws.
     */
    private String[] array(String suffix) {
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + suffix, "array", host.app.getPackageName()));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Fetched through the host on every call rather than kept in a field.
     */
    private AudioService player() {
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        // Row 1 must carry the second title, and tapping it must start playback at playlist index
        // 1.
        assertEquals(titles[1], ((AudioListAdapter) list().getAdapter()).getItem(1).title);
        host.tap(titles[1], false);
        waitUntil(() -> player().isPlaying());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDescription() {
        String description = array("_track_descriptions")[0];
        // A long press (true) brings up the row's actions, where "Track info" is then tapped.
        host.tap(titles[0], true);
        host.tap("Track info", false);
        waitUntil(() -> host.texts().contains(description));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnInfo() {
        // Pointing row 1 at a file that does not exist makes reading its tags fail. The info shown
        // must then be the item's own description from the array.
        String description = array("_track_descriptions")[1];
        ((AudioListAdapter) list().getAdapter()).getItem(1).uri = "missing.wav";
        host.tap(titles[1], true);
        host.tap("Track info", false);
        waitUntil(() -> host.texts().contains(description));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersFigures() {
        // contains is used because the line showing the server's status holds more text than the
        // status word alone.
        String online = host.app.getString(R.string.metadata_status_online);
        host.tap(titles[2], true);
        host.tap("Track info", false);
        waitUntil(() -> host.texts().stream().anyMatch(text -> text.contains(online)));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsGoneShowsTheErrorToast() {
        // Nothing listens on port 9 here, so the status page cannot be read.
        ((AudioListAdapter) list().getAdapter()).getItem(2).uri = "http://127.0.0.1:9/stream";
        host.tap(titles[2], true);
        host.tap("Track info", false);
        // The failure is shown only as a toast, so the wait watches the latest toast's text.
        waitUntil(() -> host.app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSendsTheChosenTrack() {
        host.tap(titles[0], true);
        host.tap("Share", false);
        // The share intent is the last one the host recorded as handed off. Its text extra must
        // include the chosen title.
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    @Test
    public void afterARefreshNextPlaysTheTrackAfterThePlayedOne() {
        // Row 1 is played, then Refresh must put a new Playlist object in the service. Next must
        // then reach index 2, so the refreshed list has to keep the played track current.
        host.tap(titles[1], false);
        waitUntil(() -> player().isPlaying());
        Playlist played = player().getPlaylist();
        host.tap("Refresh", false);
        // Compares by identity: the wait ends on a new Playlist instance, not on changes to the
        // old one.
        waitUntil(() -> player().getPlaylist() != played);
        host.tap("Next", false);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }

    /** 102 reloaded after a shuffle moved the played track keeps that track current, not the one at its old row. */
    @Test
    public void audio275102AfterAShuffleAndARefreshNextPlaysTheTrackAfterThePlayedOne() {
        host.tap(titles[1], false);
        waitUntil(() -> player().isPlaying());
        // shuffle on and off again until the played track sits at another row
        for (int i = 0; i < 50 && player().getPlaylist().getCurrentIndex() == 1; i++) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            screen.findViewById(R.id.indicator_shuffle).performClick();
            host.settle();
        }
        Playlist played = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != played);
        host.tap("Next", false);
        // The expected index is 2 whichever row the shuffle rounds left the played track at,
        // including when 50 rounds never moved it.
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }
}
