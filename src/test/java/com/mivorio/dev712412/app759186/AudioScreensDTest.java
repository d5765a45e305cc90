/*
 * Runs one set of UI checks against each of eight audio screens, each opened by tapping its entry
 * on the dashboard that AppHost launches. A screen's class name is the test parameter. open() uses
 * it to find the dashboard title resource and to check the opened activity, and array/strings
 * build per-screen resource names from it. Playback and list loading finish asynchronously, so
 * tests poll the bound AudioService and the list adapter through waitUntil. Tests whose names
 * start with "audio" belong to one screen and are skipped for the others.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio screens 275098 … 275113, each opened from the dashboard with the local stand-in
 * server for its stream, feed and download: list, playback controls, track info, share, sounds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensDTest {
    /**
     * Each parameter is a screen's simple class name: "098" becomes "Audio275098". The "{0}"
     * pattern makes it the display name of each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"098", "099", "100", "101", "109", "110", "112", "113"}) {
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    /**
     * The screen's simple class name; resource lookups and the per-screen test filter all derive
     * from it.
     */
    private final String name;
    private AppHost host;
    private Activity screen;

    public AudioScreensDTest(String name) {
        this.name = name;
    }

    @Rule
    public final TestName test = new TestName();

    @Before
    public void open() {
        // A method starting with "audio" runs only for its own screen. The test compares its name
        // with "a" plus the screen name minus its first letter. For Audio275098 that prefix is
        // "audio275098", so audio275098TrackInfo… runs only there. Every other test runs for all
        // eight screens.
        assumeTrue(!test.getMethodName().startsWith("audio") || test.getMethodName().startsWith("a" + name.substring(1)));
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        // The dashboard entry is found by the screen's own title string, "<name>_activity_title".
        // The assertion below confirms that the tap opened the expected class.
        host.tap(host.app.getString(array("activity_title", "string")), false);
        screen = host.top();
        assertEquals(name, screen.getClass().getSimpleName());
    }

    /**
     * Looks up a per-screen resource by name: suffix "track_titles" with type "array" on
     * Audio275099 gives "Audio275099_track_titles". getIdentifier returns 0 when there is no such
     * resource.
     */
    private int array(String suffix, String type) {
        return host.app.getResources().getIdentifier(name + "_" + suffix, type, host.app.getPackageName());
    }

    private String[] strings(String suffix) {
        return host.app.getResources().getStringArray(array(suffix, "array"));
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls at most 200 times in 100 ms steps of host time, about 20 s, and stops early once the
     * condition holds. The final assertTrue fails the test if it never held.
     */
    private void waitUntil(Condition condition) {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            host.waitFor(100);
        }
        assertTrue(condition.holds());
    }

    /**
     * Looked up anew on every call, so conditions polled in waitUntil always read the host's
     * current service instance.
     */
    private AudioService player() {
        return (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
    }

    /**
     * Settling after the click lets the command the control sends be handled before the caller
     * asserts.
     */
    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        host.settle();
    }

    private RecyclerView loadedList(String[] titles) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The feed entry expands to its episodes, so the list holds more rows than the arrays.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > titles.length);
        return list;
    }

    @Test
    public void listPlayInfoShareAndRingtone() {
        String[] titles = strings("track_titles");
        RecyclerView list = loadedList(titles);
        // The adapter's first row must carry the first entry of the screen's track_titles array.
        assertEquals(titles[0], ((AudioListAdapter) list.getAdapter()).getItem(0).title);

        host.tap(titles[0], false);
        waitUntil(() -> player().isPlaying());
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        click(R.id.pause);
        waitUntil(() -> player().isPaused());
        click(R.id.next);
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 1);
        click(R.id.play);
        waitUntil(() -> player().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly, as a user drag to 12000 ms would (fromUser
        // true). The player's position must then lie within 500 ms of it.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertEquals(12000, player().getPosition(), 500);

        // A long tap (second argument true) opens the row's context menu, from which Track info,
        // Share and Set as ringtone are chosen in turn.
        host.tap(titles[0], true);
        host.tap("Track info", false);
        waitUntil(() -> host.texts().contains(strings("track_descriptions")[0]));
        host.tap("OK", false);

        host.tap(titles[0], true);
        host.tap("Share", false);
        // The host records intents handed to other apps; the most recent one must be the share, an
        // ACTION_SEND whose text contains the first title.
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));

        // Before the ringtone request, storage is marked mounted, and the write-settings app op
        // and the storage permission are granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One receiver collects either reply, RINGTONE_SET or ERROR. An intent filter matches only
        // if it lists every category the intent carries, hence the default category.
        List<Intent> replies = new ArrayList<>();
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
        host.tap("Set as ringtone", false);
        // The service's reply carries the request; storing the sound is AudioServiceTest's part.
        waitUntil(() -> !replies.isEmpty());
        // The reply echoes the request: the first track_files entry as uri, the screen name as
        // folder, and TYPE_RINGTONE as type.
        AudioItem item = replies.get(0).getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals(strings("track_files")[0], item.uri);
        assertEquals(name, replies.get(0).getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, replies.get(0).getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
    }

    /** 098, 101, 109 and 112 never set their bad-stream mark; 099 marks only a failed fetch. */
    @Test
    public void aStreamWithABad7HtmlIsAskedOnce() throws Exception {
        // Audio275099 is excluded: it marks only failed fetches, so a page that loads but holds
        // nothing would be fetched again.
        Assume.assumeFalse(name.equals("Audio275099"));
        AtomicInteger asked = new AtomicInteger();
        // Port 0 picks a free loopback port. The /7.html handler counts each request and answers
        // 200 with a page that has no statistics.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>no statistics here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            String[] titles = strings("track_titles");
            RecyclerView list = loadedList(titles);
            ((AudioListAdapter) list.getAdapter()).getItem(2).uri = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
            // Track info is opened twice. The first, unusable page must mark the stream so the
            // second opening skips the fetch, giving one request. The finally block stops the
            // server even when an assertion fails.
            for (int i = 0; i < 2; i++) {
                host.tap(titles[2], true);
                host.tap("Track info", false);
                waitUntil(() -> host.texts().contains(strings("track_descriptions")[2]));
                host.tap("OK", false);
            }
            assertEquals(1, asked.get());
        } finally {
            other.stop(0);
        }
    }

    /** 098: track info of an asset that cannot be opened lets its progress dialog go. */
    @Test
    public void audio275098TrackInfoOfAMissingAssetLeavesNoProgressDialog() {
        String[] titles = strings("track_titles");
        ((AudioListAdapter) loadedList(titles).getAdapter()).getItem(0).uri = "missing.wav";
        host.tap(titles[0], true);
        host.tap("Track info", false);
        // Robolectric's removeDialog drops the managed dialog without dismissing it.
        assertNull(Shadows.shadowOf(screen).getDialogById(3));
    }

    /** 098: a Refresh of a shuffled list keeps the played track as the current one. */
    @Test
    public void audio275098RefreshOfAShuffledListKeepsThePlayedTrackCurrent() {
        String[] titles = strings("track_titles");
        loadedList(titles);
        host.tap(titles[1], false);
        waitUntil(() -> player().isPlaying());
        // Toggles shuffle until the reshuffle moves the played track off index 1. This ensures the
        // refresh has to find it at a new position.
        do {
            host.tap("On", false);
        } while (player().getPlaylist().getCurrentIndex() == 1);
        // The refresh is detected by the service holding a different Playlist object than this
        // reference.
        Playlist played = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != played);
        // Checked by title, since after the refresh the played track's index may differ.
        assertEquals(titles[1], player().getPlaylist().getCurrentItem().title);
    }

    /** An AutoPlayTrack request starts that track when the player is idle. */
    @Test
    public void anIdlePlayerPlaysTheRequestedTrack() {
        // The second screen sends no request of its own while the first one's is still running.
        loadedList(strings("track_titles"));
        // Starts the same screen class again with AutoPlayTrack 1 while the player is idle; the
        // second title must then play.
        host.start(new Intent().setClassName(host.app, getClass().getPackage().getName() + "." + name).putExtra("AutoPlayTrack", 1));
        waitUntil(() -> player().isPlaying());
        assertEquals(strings("track_titles")[1], player().getCurrentItem().title);
    }

    @Test
    public void afterARefreshNextPlaysTheTrackAfterThePlayedOne() {
        String[] titles = strings("track_titles");
        loadedList(titles);
        host.tap(titles[1], false);
        waitUntil(() -> player().isPlaying());
        Playlist played = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != played);
        // With titles[1] played at index 1, next must reach index 2 in the refreshed list. click
        // has already settled, so no polling is needed.
        click(R.id.next);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }
}
