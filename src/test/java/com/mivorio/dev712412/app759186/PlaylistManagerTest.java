/*
 * Drives the Audio275052 playlist manager one intent at a time under Robolectric. It checks the
 * status the manager records, the local broadcasts it sends and the playlist it keeps as current;
 * a few tests do the same for the 051, 054 and 077 managers. setUp clears the current playlist and
 * registers one receiver that collects the result broadcasts in order, so assertions read the last
 * or next-to-last entry. Each job creates the IntentService, handles one intent and destroys it,
 * then idles the main looper so queued broadcasts arrive. The other tests use Playlist, its
 * expander and AudioItem directly: expansion from a local HTTP server, next and previous per
 * repeat mode, shuffle and parceling.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's LOAD, SAVE, EXPAND and CANCEL jobs through Audio275052_PlaylistManager
 * (and a cancelled EXPAND through Audio275054_PlaylistManager), and the Playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PM + "action." + name and broadcasts are PM + "broadcast." + name, e.g. PM +
     * "broadcast.PLAYLIST_SAVED".
     */
    private static final String PM = "com.mivorio.dev712412.app759186.Audio275052.PlaylistManager.";
    /**
     * Extra keys share this prefix, and the 054 and 077 tests reuse them with their own actions.
     */
    private static final String EXTRA = "com.mivorio.dev712412.app759186.PlaylistManager.extra.";
    /**
     * The file lands in the app's files directory, where the tests check for it and edit it.
     */
    private static final String FILE = "Audio275052_playlist.json";

    private Application app;
    /**
     * Broadcasts received since setUp, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is set through a static method, so it is reset here to keep one
        // test's list from reaching the next.
        Audio275052_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Covers all five 052 result broadcasts.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        // 054 builds its names from its own prefix, so its ERROR broadcast is added separately.
        filter.addAction(Audio275054_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        // An intent matches only if every one of its categories is in the filter, so broadcasts
        // carrying CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void run(Intent intent) {
        // Handles the intent on the test thread, so the job's work is done when handleIntent
        // returns.
        Robolectric.buildIntentService(Audio275052_PlaylistManager.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so idling it moves pending
        // broadcasts into the list before assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(PM + "action." + action, null, app, Audio275052_PlaylistManager.class);
    }

    /**
     * maxAge is in milliseconds. The stale test shows that 0 turns the age check off.
     */
    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(boolean save) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.model_test_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.model_test_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.model_test_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.model_test_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    // the template an audio screen hands the manager before EXPAND
    private static Playlist template(Context context) {
        // Only the asset path and repeat mode are set, and EXPAND fills in the tracks. Folder
        // "Audio275052", the path's first segment, reappears on the expanded list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio275052/playlist_759186_712412_275052";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastAction() {
        // Cuts off PM + "broadcast." by length to leave e.g. PLAYLIST_SAVED, so the last broadcast
        // must be one of 052's.
        return last().getAction().substring(PM.length() + "broadcast.".length());
    }

    private PlaylistStatus status() {
        // The status is read back through the app context rather than from a broadcast.
        return Audio275052_PlaylistManager.readStatus(app);
    }

    // a playlist of n plain tracks
    private static Playlist tracks(int n) {
        // Files t0.ogg, t1.ogg..., titles Track 0, Track 1..., the titles reused as descriptions,
        // all typed asset.
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", "List");
        return expander.expand(files, titles, titles, types).build();
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        Audio275052_PlaylistManager.setCurrentPlaylist(template(app));
        run(expand(true));

        // SAVE_AFTER_EXPANDING ends in status SAVED, and the last two broadcasts are
        // PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("PLAYLIST_EXPANDED", lastActionBefore("PLAYLIST_SAVED"));
        Playlist expanded = Audio275052_PlaylistManager.getCurrentPlaylist();
        // The model_test arrays hold four entries, in order an asset, a live stream, a link and a
        // downloadable track. The live stream is not downloadable.
        assertEquals(4, expanded.size());
        assertEquals("Audio275052", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).type.isLiveStream());
        assertTrue(expanded.getItem(2).isLink());
        assertTrue(expanded.getItem(3).isDownloadable());
        assertFalse(expanded.getItem(1).isDownloadable());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    /**
     * Asserts that the last broadcast is action and returns the short name of the broadcast before
     * it.
     */
    private String lastActionBefore(String action) {
        assertEquals(action, lastAction());
        Intent before = broadcasts.get(broadcasts.size() - 2);
        return before.getAction().substring(PM.length() + "broadcast.".length());
    }

    @Test
    public void loadReadsBackWhatSaveWrote() {
        Playlist saved = tracks(3);
        // Index, shuffle mode and album are set so the round trip shows they are stored along with
        // the tracks.
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.album = "Album";
        Audio275052_PlaylistManager.setCurrentPlaylist(saved);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", lastAction());
        // Cleared so the LOAD result cannot be the very object that was saved.
        Audio275052_PlaylistManager.setCurrentPlaylist(null);

        // The file was just written, so it is well inside the 60 s limit and loads as FRESH.
        run(load(60000));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", lastAction());
        // The loaded broadcast carries the playlist id, which equals the expander's path
        // "Audio1/list".
        assertEquals("Audio1/list", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio275052_PlaylistManager.getCurrentPlaylist();
        // isSamePlaylist ignores order (the shuffle test has it true with a changed order), so
        // hasSameOrder checks the order separately.
        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals("Album", loaded.album);
        assertEquals("Audio1", loaded.folder);
    }

    /**
     * Saves a one-track list through SAVE, then rewrites the JSON timestamp to now minus ageMillis
     * so the file looks that old. A negative age puts the save time in the future.
     */
    private void writeSavedAgo(long ageMillis) throws Exception {
        Audio275052_PlaylistManager.setCurrentPlaylist(tracks(1));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Audio275052_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStaleUnlessTheMaxAgeIsZero() throws Exception {
        // 90,000,000 ms is 25 hours, older than the 86,400,000 ms (24 h) limit, so LOAD reports
        // STALE, names it in STATUS and sets no list.
        writeSavedAgo(90000000L);
        run(load(86400000L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio275052_PlaylistManager.getCurrentPlaylist());

        // The same 25-hour-old file loads as FRESH once the max age is 0.
        run(load(0));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", lastAction());
    }

    @Test
    public void loadOfASaveTimeInTheFutureIsStale() throws Exception {
        // -60000 puts the timestamp one minute ahead, and a save time in the future counts as
        // STALE even under a 24 h limit.
        writeSavedAgo(-60000L);
        run(load(86400000L));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void loadWithoutAFileIsNotFoundAndABrokenFileIsAnError() throws Exception {
        run(load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        // A JSON text cut off after its first key, which cannot be parsed.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        run(load(86400000L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());

        // A LOAD with no FILENAME extra sends ERROR, where the broken file sent
        // PLAYLIST_NOT_LOADED. Both record ERROR_LOADING.
        run(intent("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR", lastAction());
    }

    @Test
    public void saveOrExpandWithoutAListIsAnError() {
        // With no current playlist, SAVE fails and writes no file.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR", lastAction());
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // EXPAND without a template records ERROR_EXPANDING and names it in the STATUS extra.
        run(expand(false));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledLoadHandsNoListOn() {
        Audio275052_PlaylistManager.setCurrentPlaylist(tracks(2));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Playlist before = Audio275052_PlaylistManager.getCurrentPlaylist();
        // The LOAD is queued at creation but not yet handled. CANCEL goes through onStartCommand
        // first, so the cancel is seen before handleIntent runs the LOAD.
        IntentServiceController<Audio275052_PlaylistManager> service =
                Robolectric.buildIntentService(Audio275052_PlaylistManager.class, load(0)).create();
        service.get().onStartCommand(intent("CANCEL"), 0, 1);
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // Identity check: the list that was current before the cancel is still current.
        assertTrue(before == Audio275052_PlaylistManager.getCurrentPlaylist());
    }

    /** 054's manager: an EXPAND that a CANCEL reached first is reported once, as cancelled. */
    @Test
    public void audio275054AnExpandAfterACancelIsReportedOnceAsCancelled() {
        Audio275054_PlaylistManager.setCurrentPlaylist(template(app));
        String prefix = Audio275054_PlaylistManager.getActionPrefix();
        // The 052 extras are reused with 054's action and class.
        Intent expand = expand(false).setAction(prefix + "action.EXPAND").setClass(app, Audio275054_PlaylistManager.class);
        IntentServiceController<Audio275054_PlaylistManager> service =
                Robolectric.buildIntentService(Audio275054_PlaylistManager.class, expand).create();
        service.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio275054_PlaylistManager.class), 0, 1);
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio275054_PlaylistManager.readStatus(app));
        // Only one broadcast reaches the receiver, so the cancelled EXPAND is not also reported
        // another way.
        assertEquals(1, broadcasts.size());
    }

    /** 051's and 077's managers: a broken file is an error, not a cancel, so the screen builds the list anew. */
    @Test
    public void audio275051And077ABrokenFileIsAnErrorNotACancel() throws Exception {
        // Each manager gets the same truncated JSON under a file named after its screen.
        for (String screen : new String[] {"Audio275051", "Audio275077"}) {
            Files.write(new File(app.getFilesDir(), screen + "_playlist.json").toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.buildIntentService(Audio275051_PlaylistManager.class,
                Audio275051_PlaylistManager.createLoadIntent(app, "Audio275051_playlist.json")).create().handleIntent().destroy();
        Robolectric.buildIntentService(Audio275077_PlaylistManager.class,
                Audio275077_PlaylistManager.createLoadIntent(app, "Audio275077_playlist.json")).create().handleIntent().destroy();

        // A parse failure must be recorded as ERROR_LOADING, not as a cancelled status.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio275051_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio275077_PlaylistManager.readStatus(app));
    }

    /** 077's manager: the expanded list keeps the template's file resources and track types. */
    @Test
    public void audio275077AnExpandedListKeepsTheTemplatesFileResourcesAndTrackTypes() {
        // The template's file resources, track types and attributes get marker strings so the test
        // can see which of them expansion carries over.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander("Audio275077/list", "List");
        template.filesResources = "files";
        template.trackTypes = "types";
        template.attributes = "attributes";
        // 077 takes its template through setLoadedPlaylist rather than setCurrentPlaylist.
        Audio275077_PlaylistManager.setLoadedPlaylist(template.build());
        Intent expand = expand(false).setAction(Audio275077_PlaylistManager.ACTION_EXPAND).setClass(app, Audio275077_PlaylistManager.class);
        Robolectric.buildIntentService(Audio275077_PlaylistManager.class, expand).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        Playlist expanded = Audio275077_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        // Only the file resources and track types are checked on the expanded list.
        assertEquals("files", expanded.filesResources);
        assertEquals("types", expanded.trackTypes);
    }

    @Test
    public void expandFetchesPodcastFeedsAndXmlPlaylistsAndFailsWhenOneCannotBeHad() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Two feed items, of which only the first has an audio enclosure.
        serve(server, "/feed.xml", "<rss><channel><title>Feed</title><item><title>Ep 1</title>"
                + "<description>First</description><enclosure url=\"http://localhost/ep1.mp3\" type=\"audio/mpeg\"/>"
                + "</item><item><title>No audio</title></item></channel></rss>");
        serve(server, "/list.xspf", "<playlist><trackList><track><location>http://localhost/a.ogg</location>"
                + "<title>A</title><annotation>Song A</annotation><creator>Me</creator></track></trackList></playlist>");
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("Audio1/list", "List")
                    .expand(new String[] {"x.ogg", base + "/feed.xml", base + "/list.xspf"},
                            new String[] {"X", "Feed", "List"}, new String[] {"", "", ""},
                            new String[] {"asset", "podcast", "xml"})
                    .build();
            // Each entry expands in its own way: the asset stays one track, the feed gives one
            // episode because the item without audio is dropped, and the XSPF gives one track, so
            // 1 + 1 + 1 = 3.
            assertEquals(3, playlist.size());
            assertEquals("Ep 1", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            assertTrue(playlist.getItem(1).isDownloadable());
            // The XSPF location becomes the item's URI and its creator becomes the artist.
            assertEquals("http://localhost/a.ogg", playlist.getUri(2));
            assertEquals("Me", playlist.getItem(2).artist);

            // No context serves /missing.xml, so HttpServer answers 404. build then returns null
            // rather than a partial list.
            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Audio1/list", "List");
            failing.expand(new String[] {base + "/missing.xml"}, new String[] {"M"}, new String[] {""}, new String[] {"podcast"});
            assertNull(failing.build());
        } finally {
            // Stops at once, with no wait for open exchanges.
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the count of UTF-8 bytes, which is what the body write sends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void onlyArraysNamingAFeedOrXmlPlaylistAreExpandable() {
        // The model_test types name no podcast or xml entry, so that pair of arrays is not
        // expandable. The parse of "XML" shows type names ignore case.
        assertFalse(Playlist.isExpandable(app, R.array.model_test_track_types, R.array.model_test_track_files));
        assertTrue(AudioItem.Type.parse("podcast").isExpandable());
        assertTrue(AudioItem.Type.parse("XML").isExpandable());
    }

    @Test
    public void nextFollowsTheRepeatModeAndTheReason() {
        Playlist playlist = tracks(3);
        // Under the default repeat mode a fresh list advances to 0. From the last index a
        // completed track ends with -1, while a manual Next wraps to 0.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 0 when the track completes, but a manual Next still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps a completed last track (index 2) to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessAllTracksRepeat() {
        // From 1, two previous calls stop at 0. Under ALL_TRACKS, previous from 0 wraps to the
        // last index, 2.
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(1);
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentTrack() {
        // Twenty tracks make an unchanged order after shuffling very unlikely, which the
        // hasSameOrder false check relies on.
        Playlist playlist = tracks(20);
        Playlist original = tracks(20);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertTrue(playlist.getCurrentItem().isSameAs(current));
        assertTrue(playlist.isSamePlaylist(original));
        assertFalse(playlist.hasSameOrder(original));
        // indexOf by URI finds the current track's new row after the shuffle.
        assertEquals(current.uri, playlist.getUri(playlist.indexOf(current.uri)));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = tracks(1).getItem(0);
        item.album = "Album";
        // Writes the item, rewinds to position 0 and reads it back through CREATOR, as a real
        // parcel round trip does.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Album", copy.album);
        assertNotNull(copy.title);
    }
}
