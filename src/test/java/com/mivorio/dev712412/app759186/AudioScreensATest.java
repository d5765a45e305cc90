/*
 * Runs one set of Robolectric tests against each of nine audio screens, one run per screen name
 * that the parameter method supplies. Before each test, an AppHost launches the app and taps the
 * dashboard entry for the screen. It then waits until the screen's list holds more rows than the
 * screen's title array. Tests drive the screen through host taps, clicks on its controls and its
 * seek bar listener. They read back the AudioService bound behind it, the intents the host records
 * as handed off and the ringtone service's local broadcasts, polling with waitUntil wherever the
 * result arrives later.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screens 275054 … 275069, each opened from the dashboard with the local stand-in
 * server for its stream, feed and download: list, playback controls, track info, share and sounds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensATest {
    /**
     * Each parameter row holds one screen's simple class name, built as "Audio275" plus a
     * three-digit suffix; for example, "054" gives "Audio275054". The runner's "{0}" pattern
     * labels each run with that name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"054", "056", "057", "058", "063", "064", "065", "066", "069"}) {
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    /**
     * Must equal the opened activity's simple class name, and serves as the prefix of the screen's
     * resource names.
     */
    private final String name;
    private AppHost host;
    private Activity screen;
    /**
     * Track titles from the screen's "<name>_track_titles" array; index 0 is the first row of the
     * list.
     */
    private String[] titles;

    public AudioScreensATest(String name) {
        this.name = name;
    }

    @Before
    public void open() {
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        // The dashboard position of the screen is its index in the class-name array, and
        // MenuActionHelper.getTitle turns that index into the title that is tapped.
        List<String> names = Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_classes));
        host.tap(MenuActionHelper.getTitle(host.app, names.indexOf(name)), false);
        screen = host.top();
        // Checks that the tap opened the screen under test and not some other activity.
        assertEquals(name, screen.getClass().getSimpleName());
        // getIdentifier looks the array up by name at run time, so every screen in the parameter
        // list needs a "<name>_track_titles" array.
        titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_titles", "array", host.app.getPackageName()));
        // The feed entry expands to its episodes, so the list holds more rows than the arrays.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > titles.length);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls up to 600 times with a 100 ms host wait between polls, about 60 s of host time. The
     * final assert makes a condition that never holds fail the test instead of passing silently.
     */
    private void waitUntil(Condition condition) {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(condition.holds());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Looks the service up again on every call, so checks made after a rebind see the instance
     * currently running.
     */
    private AudioService player() {
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    /**
     * Settling after the click lets the work the click posts run before the next check reads
     * state.
     */
    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        host.settle();
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveIt() {
        // Confirms that row 0 carries titles[0] before that text is tapped, so the tap hits the
        // first track.
        assertEquals(titles[0], ((AudioListAdapter) list().getAdapter()).getItem(0).title);
        host.tap(titles[0], false);
        waitUntil(() -> player().isPlaying());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        // Pause, then next: the index must move to 1 even though playback is paused, and play then
        // resumes it.
        click(R.id.pause);
        waitUntil(() -> player().isPaused());
        click(R.id.next);
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 1);
        click(R.id.play);
        waitUntil(() -> player().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with progress 12000 and fromUser true, as a user
        // drag would.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        // The 500 delta accepts any position from 11500 to 12500, allowing for playback moving on
        // between the seek and the read.
        assertEquals(12000, player().getPosition(), 500);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDescription() {
        // First entry of the screen's "<name>_track_descriptions" array, matching titles[0].
        String description = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                name + "_track_descriptions", "array", host.app.getPackageName()))[0];
        host.tap(titles[0], true);
        host.tap("Track info", false);
        waitUntil(() -> host.texts().contains(description));
    }

    @Test
    public void shareSendsTheChosenTrack() {
        host.tap(titles[0], true);
        host.tap("Share", false);
        // The host records outgoing intents in order, so the share intent is the last one.
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The message argument is the shared text itself, so a failure shows what was actually
        // sent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    @Test
    public void setAsAlarmSoundHandsTheTrackToTheService() {
        // External storage is reported as mounted and the write permission is granted before the
        // request is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final List<Intent> replies = new ArrayList<>();
        // Listening for both the success and the error action means either reply ends the wait.
        // The assertions check only the request fields the reply carries.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
        host.tap(titles[0], true);
        host.tap("Set as alarm sound", false);
        waitUntil(() -> !replies.isEmpty());
        // The service's reply carries the request: the chosen track from the screen's asset folder.
        AudioItem item = replies.get(0).getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals(titles[0], item.title);
        assertEquals(name, replies.get(0).getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        // The default of 0 applies when the reply carries no type extra.
        assertEquals(RingtoneManager.TYPE_ALARM, replies.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    /** While a track plays, the seek bar and the time follow it. */
    @Test
    public void playerTimeMovesWhilePlaying() {
        host.tap(titles[0], false);
        // Waits until the seek bar progress has moved above 0. The total time then has to read
        // "0:30" for the first track.
        waitUntil(() -> ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    /** While one row plays, another downloadable row's menu offers it, not the player's controls. */
    @Test
    public void aDownloadableRowOffersDownloadWhileAnotherPlays() {
        host.tap(titles[0], false);
        waitUntil(() -> player().isPlaying());
        // titles[3] is the downloadable row whose menu is opened while row 0 plays.
        host.tap(titles[3], true);
        List<String> texts = host.texts();
        // The menu texts after "Share" must be exactly these two, in this order. If "Share" is
        // absent, indexOf gives -1 and the sublist starts at the first text.
        assertEquals(Arrays.asList("Download and play", "Download"), texts.subList(texts.indexOf("Share") + 1, texts.size()));
    }

    @Test
    public void nextAfterARefreshPlaysTheTrackAfterThePlayedOne() {
        host.tap(titles[0], false);
        waitUntil(() -> player().isPlaying());
        // The wait below compares by reference, so it ends only when the service holds a different
        // Playlist object after the refresh.
        Playlist before = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != before);
        click(R.id.next);
        // Waits a plain 500 ms rather than polling, then expects index 1, the track after the one
        // played at index 0.
        host.waitFor(500);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }
}
