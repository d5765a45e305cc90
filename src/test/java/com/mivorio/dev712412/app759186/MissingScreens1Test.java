/*
 * Opens each of ten audio screens from the dashboard and checks its track list, playback through
 * the bound AudioService, track info for an asset and for an unreachable stream, sharing the
 * playing track, the seek bar while playing, and Next after a refresh. Setup taps the screen's
 * title, asserts the resulting activity's class and reads the screen's track titles from its own
 * string array. It then polls until the third title is shown. Each test finds rows by their title
 * text and reaches the player through the host's service lookup.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The audio screens written from their siblings, opened from the dashboard: the list, playing a
 * track, track info through the screen's own classes, sharing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(sdk = 35)
public class MissingScreens1Test {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is both an activity class in the app package and the prefix of that screen's
        // resource names.
        return Arrays.asList(new Object[][]{
                {"Audio275050"},
                {"Audio275051"},
                {"Audio275053"},
                {"Audio275055"},
                {"Audio275059"},
                {"Audio275060"},
                {"Audio275061"},
                {"Audio275062"},
                {"Audio275067"},
                {"Audio275068"},
        });
    }

    private final String screen;
    private AppHost host;
    private String[] titles;

    public MissingScreens1Test(String screen) {
        this.screen = screen;
    }

    @Before
    public void openFromDashboard() {
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        host.tap(string(screen + "_activity_title"), false);
        // The full class name must match, so a title that opens another screen fails here and not
        // later.
        assertEquals(host.app.getPackageName() + "." + screen, host.top().getClass().getName());
        titles = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(screen + "_track_titles", "array", host.app.getPackageName()));
        // The playlist manager loads or expands the list in the background.
        for (int i = 0; i < 300 && !host.texts().contains(titles[2]); i++) {
            // Waits at most 300 times 100 ms, about 30 s, with no assert, so a list that never
            // loads fails on the tests' own checks instead.
            host.waitFor(100);
        }
    }

    private String string(String name) {
        // Resolves a string by name at run time; an unknown name gives id 0, and getString then
        // throws.
        return host.app.getString(host.app.getResources().getIdentifier(name, "string", host.app.getPackageName()));
    }

    @Test
    public void listsTracksAndPlaysTheOneTapped() {
        assertTrue(host.texts().containsAll(Arrays.asList(titles[0], titles[1], titles[2])));
        host.tap(titles[1], false);
        host.waitFor(500);
        AudioService service = (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
        // The tapped second row must become the service's current item, not just any playing
        // track.
        assertEquals(titles[1], service.getCurrentItem().title);
        // On failure the message shows the service's state.
        assertTrue(String.valueOf(service.getState()), service.isPlaying());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        host.tap(titles[0], true);
        host.tap("Track info", false);
        host.waitFor(500);
        // Index 0 of the descriptions pairs with titles[0], the row whose info was opened.
        String description = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                screen + "_track_descriptions", "array", host.app.getPackageName()))[0];
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(titles[0], description)));
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheErrorToast() throws Exception {
        // No server listens on port 1, so the stream's status page can't be read.
        for (java.lang.reflect.Field field : host.top().getClass().getDeclaredFields()) {
            // Matches the exact type only, so a field declared as a subtype or supertype of
            // Playlist is left alone; with no match the uri stays unchanged and the toast check
            // fails.
            if (field.getType() == Playlist.class) {
                field.setAccessible(true);
                ((Playlist) field.get(host.top())).getItem(2).uri = "http://127.0.0.1:1/stream";
            }
        }
        host.tap(titles[2], true);
        host.tap("Track info", false);
        host.waitFor(500);
        // The toast must carry exactly the app's unable_to_get_track_info text.
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsThePlayingTrackToAnotherApp() {
        host.tap(titles[0], false);
        host.waitFor(300);
        host.tap("Share", false);
        Intent send = host.handedOff.get(0);
        // The share may arrive wrapped in a chooser or as a bare SEND intent; both are accepted by
        // unwrapping the chooser.
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    /** While a track plays, the seek bar and the time follow it. */
    @Test
    public void playerTimeMovesWhilePlaying() {
        host.tap(titles[0], false);
        host.waitFor(2000);
        // After a 2 s wait the seek bar's progress must be above zero, showing it follows
        // playback.
        assertTrue(((SeekBar) host.top().findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(host.texts().toString(), host.texts().contains("0:30"));
    }

    @Test
    public void nextAfterARefreshPlaysTheTrackAfterThePlayedOne() {
        host.tap(titles[0], false);
        host.waitFor(500);
        AudioService service = (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
        // Keeps the playlist instance so the refresh can be detected when the service swaps in a
        // new object.
        Playlist before = service.getPlaylist();
        host.tap("Refresh", false);
        // Compares by identity, waiting up to 300 times 100 ms for a new playlist instance.
        for (int i = 0; i < 300 && service.getPlaylist() == before; i++) {
            host.waitFor(100);
        }
        host.tap("Next", false);
        host.waitFor(500);
        // titles[0] was playing, so Next must give titles[1]: the refreshed list keeps the played
        // position.
        assertEquals(titles[1], service.getCurrentItem().title);
    }
}
