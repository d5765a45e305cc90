/*
 * Runs a shared set of tests on eight audio screens, each paired with the title of its first
 * track. Setup skips screen-specific cases on other screens and clears the static cache entry. It
 * then launches the app through AppHost, scrolls the dashboard to the screen, taps its title and
 * waits for the list to hold seven rows. Tests check the list and the player controls through the
 * bound AudioService, read stream info through the screen's StreamInfoListener, check downloads
 * through AudioCacheService and the row texts, and check sharing and ringtone requests through
 * recorded intents and local broadcasts.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Audio screens 275071-275082, each opened from the dashboard: its list, playback controls,
 * track info, sharing and setting a sound.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensBTest {
    /**
     * Each row is a screen's simple class name and the title of its first track; the title is both
     * tapped and compared with row 0.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio275071", "Tone A"}, {"Audio275072", "Tone E"},
                {"Audio275075", "Tone C"}, {"Audio275077", "Tone G"}, {"Audio275078", "Tone A"},
                {"Audio275079", "Tone E"}, {"Audio275081", "Tone C"}, {"Audio275082", "Tone G"}});
    }

    private final String name;
    private final String firstTrack;
    private AppHost host;
    private Activity screen;

    public AudioScreensBTest(String name, String firstTrack) {
        this.name = name;
        this.firstTrack = firstTrack;
    }

    /**
     * Gives setup the name of the running test method, which the screen filter below needs.
     */
    @Rule
    public final TestName test = new TestName();

    @Before
    public void openFromTheDashboard() {
        // A case named after a screen runs on that screen only.
        assumeTrue(!test.getMethodName().startsWith("audio") || test.getMethodName().startsWith("a" + name.substring(1)));
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        open();
    }

    /**
     * Scrolls the dashboard to the screen's index in the class-name array so its row is laid out
     * before its "<name>_activity_title" text is tapped. The offline test calls this again after
     * going back.
     */
    private void open() {
        RecyclerView rows = (RecyclerView) host.top().findViewById(R.id.recycler);
        rows.scrollToPosition(Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name));
        host.settle();
        int title = host.app.getResources().getIdentifier(name + "_activity_title", "string", host.app.getPackageName());
        host.tap(host.app.getString(title), false);
        screen = host.top();
        assertEquals(name, screen.getClass().getSimpleName());
        // Seven rows is the loaded list. Row 2 is the "Tone Radio" stream, and row 6 carries
        // "Episode 3", as the list test checks.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * At most 200 polls with 100 ms host waits, about 20 s of host time, then a final assert so a
     * timeout fails.
     */
    private void waitUntil(Condition condition) {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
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

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row by its title, not its position, and returns only once the service reports
     * playing.
     */
    private void playFirstTrack() {
        host.tap(firstTrack, false);
        waitUntil(() -> player().isPlaying());
    }

    @Test
    public void listShowsTheTracksWithTheFeedExpanded() {
        AudioListAdapter rows = (AudioListAdapter) list().getAdapter();
        assertEquals(firstTrack, rows.getItem(0).title);
        assertEquals("Tone Radio", rows.getItem(2).title);
        assertEquals("Episode 3", rows.getItem(6).description);
    }

    @Test
    public void tapPlaysAndControlsSeekPauseSkipAndStop() {
        playFirstTrack();
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        // The first track's total time must read "0:30" once it plays.
        assertEquals("0:30", text(R.id.time_total));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        // Accepts 11500 to 12500 ms, allowing for playback between the seek and the read.
        assertEquals(12000, player().getPosition(), 500);
        // No settle after these clicks: each waitUntil polls until the service reaches the
        // expected state.
        screen.findViewById(R.id.pause).performClick();
        waitUntil(() -> player().isPaused());
        screen.findViewById(R.id.next).performClick();
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 1);
        // prev returns from index 1 to index 0.
        screen.findViewById(R.id.prev).performClick();
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 0);
        host.tap("Stop", false);
        waitUntil(() -> player().isStopped());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDescription() {
        host.tap(firstTrack, true);
        host.tap("Track info", false);
        // Only the start of the description is matched, so the same check serves every screen in
        // the list.
        waitUntil(() -> host.texts().stream().anyMatch(t -> t.startsWith("One second of a")));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServersFigures() {
        host.tap("Tone Radio", true);
        host.tap("Track info", false);
        // Joining all texts with newlines lets the check find a line that sits inside a longer
        // text view.
        waitUntil(() -> String.join("\n", host.texts()).contains("Server is online"));
        assertTrue(String.join("\n", host.texts()).contains("Bitrate: 128 kbps"));
    }

    /** Audio275071.StreamInfoListener: a bad status page marks the stream, a failed connection tells the user. */
    @Test
    public void audio275071MarksABadStatusPageAndReportsAFailedConnection() {
        // The cast holds because the filter lets this case run on Audio275071 only. Row 2 is the
        // stream, and the listener is an inner class, hence "audio.new".
        Audio275071 audio = (Audio275071) screen;
        AudioItem radio = ((AudioListAdapter) list().getAdapter()).getItem(2);
        // A connection error must show the toast and leave lastBad7Html null.
        audio.new StreamInfoListener(radio).onError(radio.uri, MetadataFetchTask.ERROR_CONNECTION);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(audio.lastBad7Html);
        // A bad-HTML error records the stream's uri in lastBad7Html, and the item's own
        // description text is shown.
        audio.new StreamInfoListener(radio).onError(radio.uri, MetadataFetchTask.ERROR_BAD_HTML);
        host.settle();
        assertEquals(radio.uri, audio.lastBad7Html);
        assertTrue(host.texts().contains("A live tone stream."));
    }

    /** 075 left before its player connects lets its binding go. */
    @Test
    public void audio275075StoppedBeforeThePlayerConnectsKeepsNoBinding() {
        // Copies the bound connections first, so the later comparison is against a snapshot rather
        // than the live list.
        List<ServiceConnection> bound = new ArrayList<>(Shadows.shadowOf(host.app).getBoundServiceConnections());
        // opened and left at once: the player's connection has not arrived yet
        Robolectric.buildActivity(Audio275075.class).create().start().resume().pause().stop();
        // Equal lists mean the stopped screen left no binding of its own behind.
        assertEquals(bound, Shadows.shadowOf(host.app).getBoundServiceConnections());
    }

    @Test
    public void downloadFromTheContextMenuCachesTheTrack() {
        // Row 3 is the downloadable track used by the download tests.
        String track = ((AudioListAdapter) list().getAdapter()).getItem(3).title;
        host.tap(track, true);
        host.tap("Download", false);
        AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
        waitUntil(() -> rowState(track).equals("Downloaded"));
        // The cache's file path for the row's uri must name a file that now exists.
        assertTrue(new File(cache.getFilePath(((AudioListAdapter) list().getAdapter()).getItem(3).uri)).exists());
        host.tap(track, true);
        // After the download, that row's menu offers "Play" and "Delete download".
        assertTrue(host.texts().containsAll(Arrays.asList("Play", "Delete download")));
    }

    /** 072 keeps a downloaded track marked when reopened offline. */
    @Test
    public void audio275072KeepsADownloadMarkedWhenReopenedOffline() {
        String track = ((AudioListAdapter) list().getAdapter()).getItem(3).title;
        host.tap(track, true);
        host.tap("Download", false);
        waitUntil(() -> rowState(track).equals("Downloaded"));
        // With no active network, the device reports itself offline for the reopened screen.
        Shadows.shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Returns to the dashboard so that open() can start the screen again.
        host.back();
        // reopened offline, the screen syncs its list with the cache
        open();
        // A plain 500 ms wait, after which the row must still read "Downloaded".
        host.waitFor(500);
        assertEquals("Downloaded", rowState(track));
    }

    /**
     * A row's state label is taken as the second text after its title in the host's text list. If
     * the title is not shown, indexOf gives -1 and the text at index 1 is read instead.
     */
    private String rowState(String track) {
        List<String> texts = host.texts();
        return texts.get(texts.indexOf(track) + 2);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        // Here "Share" is tapped without opening a row menu, so it shares the track that is
        // playing.
        playFirstTrack();
        host.tap("Share", false);
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(firstTrack));
    }

    @Test
    public void setAsRingtoneHandsTheTrackToTheRingtoneService() {
        // Storage mounted, the write permission granted and the WRITE_SETTINGS app op allowed are
        // set before the request is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Shadows.shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The service's reply carries the request. (Robolectric's media store refuses the copy, so
        // the reply is an error here; the copy itself is AudioServiceTest's.)
        List<Intent> replies = new ArrayList<>();
        // Either action is recorded, so a success reply or an error reply ends the wait.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        host.tap(firstTrack, true);
        host.tap("Set as ringtone", false);
        waitUntil(() -> !replies.isEmpty());
        AudioItem item = replies.get(0).getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals(firstTrack, item.title);
        assertEquals(name, replies.get(0).getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        // A default of -1 makes a reply without the type extra fail the check.
        assertEquals(RingtoneManager.TYPE_RINGTONE, replies.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void nextAfterARefreshPlaysTheTrackAfterThePlayedOne() {
        playFirstTrack();
        // Reference snapshot; the wait ends once the service holds a new Playlist object.
        Playlist before = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != before);
        screen.findViewById(R.id.next).performClick();
        host.waitFor(500);
        // Index 1 is the track after the one played at index 0.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    /** 079 refreshed while shuffled: the played track is found in the new list's own order. */
    @Test
    public void audio275079NextAfterAShuffledRefreshPlaysTheTrackAfterThePlayedOne() {
        playFirstTrack();
        // The first click turns shuffle on.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // shuffled again until the played track has left the first row
        while (player().getPlaylist().getCurrentIndex() == 0) {
            // Two clicks turn shuffle off and on again. The loop repeats until the played track's
            // index is no longer 0.
            screen.findViewById(R.id.indicator_shuffle).performClick();
            screen.findViewById(R.id.indicator_shuffle).performClick();
        }
        Playlist before = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != before);
        screen.findViewById(R.id.next).performClick();
        host.waitFor(500);
        // Index 1 is expected even though the played track sat at another index before the
        // refresh.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }
}
