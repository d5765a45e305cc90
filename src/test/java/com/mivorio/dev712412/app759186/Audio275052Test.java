/*
 * Runs the audio screen under Robolectric through AppHost and checks what the user sees and what
 * the player service does: rows, playback buttons, times, toasts, dialogs and intents handed to
 * other apps. Each test starts from a screen whose adapter holds seven rows. It then drives the
 * screen by tapping texts, clicking views or invoking listeners, and polls with waitUntil because
 * playback, track info and playlist loading finish later. Several tests point a row's uri at a
 * server of their own or at a closed port, so the screen's network code meets those cases.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * The audio screen Audio275052 as launched, with the stand-in server AppHost runs for its stream,
 * feed and download: list, playback controls, track info, sounds, share, refresh and reload.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio275052Test {
    private AppHost host;
    private Audio275052 screen;

    @Before
    public void open() {
        host = new AppHost(RuntimeEnvironment.getApplication());
        screen = (Audio275052) host.start(new Intent(host.app, Audio275052.class));
        // Setup returns only once the list holds its seven rows.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
    }

    private interface Condition {
        boolean holds();
    }

    private void waitUntil(Condition condition) {
        // Polls up to 600 rounds of host.waitFor(100), stopping as soon as the condition holds,
        // then asserts it so that a timeout fails the test.
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(condition.holds());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioService player() {
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        // settle after the click lets the screen react before the test reads views or the player.
        host.settle();
    }

    private List<String> shown() {
        return host.texts();
    }

    private void playFirstTrack() {
        host.tap("Tone A", false);
        // Tapping a row starts playback, so every test that calls this begins with "Tone A"
        // playing at playlist index 0.
        waitUntil(() -> player().isPlaying());
    }

    @Test
    public void listShowsTheTracksWithTheFeedExpanded() {
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        assertEquals("Tone A", adapter.getItem(0).title);
        assertEquals("Tone Radio", adapter.getItem(2).title);
        assertEquals("Tone 440 Hz", adapter.getItem(4).title);
        // Nothing plays yet, so the title view shows its placeholder.
        assertEquals("No track selected", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysIt() {
        playFirstTrack();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The total time shows the track's length as m:ss.
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void controlsPauseSkipAndStop() {
        playFirstTrack();
        click(R.id.pause);
        waitUntil(() -> player().isPaused());
        // Pausing swaps the buttons, so play is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 1);
        click(R.id.prev);
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 0);
        // Stop is tapped by its text, not clicked by id.
        host.tap("Stop", false);
        waitUntil(() -> player().isStopped());
        // Stopping resets the current-time display to 0:00.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        playFirstTrack();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, with 12000 ms as the
        // progress.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        // The position may differ from 12000 by up to 500 ms; 12000 ms shows as 0:12.
        assertEquals(12000, player().getPosition(), 500);
        assertEquals("0:12", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSwitchModes() {
        click(R.id.indicator_shuffle);
        // One click turns shuffle on, and a toast reports it.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // From OFF, one click gives ONE_TRACK and three clicks give OFF again, so the repeat
        // indicator cycles through three modes.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    private void trackInfo(String title) {
        // The long-press opens the row's context menu; the second tap picks the entry.
        host.tap(title, true);
        host.tap("Track info", false);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDescription() {
        trackInfo("Tone A");
        waitUntil(() -> shown().contains("One second of a 440 Hz tone."));
        // The dialog for an asset shows its title together with its description.
        assertTrue(shown().contains("Tone A"));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServersFigures() {
        trackInfo("Tone Radio");
        // The bitrate comes from the stream server's figures, which may arrive after the dialog
        // opens.
        waitUntil(() -> String.join("\n", shown()).contains("Bitrate: 128 kbps"));
        assertTrue(String.join("\n", shown()).contains("Tone 440 Hz"));
        // A stream that answered is not taken for one with a bad 7.html, so it is asked again.
        assertNull(screen.lastBad7Html);
    }

    @Test
    public void aStreamWithABad7HtmlShowsItsInfoAndIsNotAskedAgain() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A server of the test's own answers /7.html with a page that holds no figures.
        other.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>no statistics here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            String stream = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
            ((AudioListAdapter) list().getAdapter()).getItem(2).uri = stream;
            // The stream row now points at this server, so its 7.html is the page above.
            trackInfo("Tone Radio");
            waitUntil(() -> shown().contains("A live tone stream."));
            // With no figures, the info falls back to the description alone.
            assertFalse(String.join("\n", shown()).contains("Bitrate"));
            // The screen records the stream whose 7.html was bad, so it is not asked again.
            assertEquals(stream, screen.lastBad7Html);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsAnError() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket leaves a free port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ((AudioListAdapter) list().getAdapter()).getItem(2).uri = "http://127.0.0.1:" + closedPort + "/stream";
        trackInfo("Tone Radio");
        // An unreachable server ends in this toast, not in a dialog.
        waitUntil(() -> "Could not connect to the stream's server".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void setAsNotificationSoundAfterPermissions() {
        // Storage is reported as mounted, and WRITE_SETTINGS is denied to the app at first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.tap("Tone E", true);
        host.tap("Set as notification sound", false);
        // Confirming the dialog hands off the system settings screen; that intent is the last one
        // handed off.
        host.tap(host.app.getString(android.R.string.ok), false);
        Intent settings = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted next, and the settings result is delivered back to the screen as
        // RESULT_OK.
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Shadows.shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The screen then asks for the storage permission, which the host allows.
        host.settle();
        // The storage permission request uses request code 2.
        assertEquals(2, Shadows.shadowOf(screen).getLastRequestedPermission().requestCode);
        // The sound counts as set once NOTIFICATION_SOUND has a value.
        waitUntil(() -> Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        playFirstTrack();
        host.tap("Share", false);
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Tone A"));
        // An asset track's share text carries no web address.
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("http"));
        // A stream's share text ends with its web address.
        host.tap("Tone Radio", false);
        waitUntil(() -> player().isPlaying() && "Tone Radio".equals(player().getCurrentItem().title));
        host.tap("Share", false);
        // The stream row's uri is read from the adapter, so the expected ending matches whatever
        // address the row holds.
        String stream = ((AudioListAdapter) list().getAdapter()).getItem(2).uri;
        assertTrue(host.handedOff.get(host.handedOff.size() - 1).getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + stream));
    }

    @Test
    public void shareWithNothingChosenSharesTheAppName() {
        host.tap("Share", false);
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        // With nothing chosen, the share text names the app in place of a track.
        assertEquals("Listening to Mivorio", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesAndARestartLoadsIt() {
        File saved = new File(host.app.getFilesDir(), "Audio275052_playlist.json");
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        // Waits for the first save from startup, so the file deleted below is not rewritten by
        // that save.
        waitUntil(() -> Audio275052_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Deleting the saved file makes its reappearance proof that the refresh wrote it.
        assertTrue(saved.delete());
        AudioItem first = adapter.getItem(0);
        host.tap("Refresh", false);
        // A different object at row 0 shows the list was rebuilt, not left as it was.
        waitUntil(() -> adapter.getItem(0) != first && saved.exists()
                && Audio275052_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        AudioItem expanded = adapter.getItem(0);
        // Takes the first activity through stop and restart. The checks still go through the
        // adapter fetched before, which must get new items again.
        host.stack.get(0).pause().stop();
        host.stack.get(0).restart().start().resume();
        waitUntil(() -> adapter.getItem(0) != expanded
                && Audio275052_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Seven rows, from "Tone A" at 0 to "Tone 659 Hz" at 6, as before the refresh.
        assertEquals(7, adapter.getItemCount());
        assertEquals("Tone A", adapter.getItem(0).title);
        assertEquals("Tone 659 Hz", adapter.getItem(6).title);
    }

    @Test
    public void nextAfterARefreshPlaysTheTrackAfterThePlayedOne() {
        playFirstTrack();
        Playlist before = player().getPlaylist();
        host.tap("Refresh", false);
        // The refresh gives the player a new Playlist object; the check compares identity, not
        // content.
        waitUntil(() -> player().getPlaylist() != before);
        click(R.id.next);
        host.waitFor(500);
        // Next after the refresh must move from the played index 0 to index 1.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    /** Shuffled while playing, then shuffle off: the refreshed list is in row order again. */
    @Test
    public void nextAfterShufflingAndARefreshPlaysTheTrackAfterThePlayedOne() {
        playFirstTrack();
        // shuffled until the played track has moved
        for (int i = 0; i < 20 && player().getPlaylist().getCurrentIndex() == 0; i++) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        Playlist before = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != before);
        click(R.id.next);
        host.waitFor(500);
        // With shuffle off, the refreshed list is in row order, so next still reaches index 1.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }
}
