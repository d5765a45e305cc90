/*
 * Drives AudioService directly under Robolectric and runs SetRingtoneService through its intent
 * handler. setUp registers one local receiver for the player's broadcasts and both ringtone
 * replies, storing them in arrival order in broadcasts, which states() and last() read back.
 * playTrack copies a screen's steps (hand over the list, reset retries, turn off autoplay, set the
 * index, send PLAY), and send() runs the main looper so each command's effects are visible. The
 * shadow media player reports every source as LENGTH_MS long, so tests reach a track's end by
 * idling the looper past that length.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven the way an audio screen drives it, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioServiceTest {
    /**
     * Package prefix for every action and extra name used here, e.g. P + "extra.STATE".
     */
    private static final String P = "com.mivorio.dev712412.app759186.";
    /**
     * Every fake source's length in ms; tests idle LENGTH_MS + 10 to pass a track's end.
     */
    private static final int LENGTH_MS = 10000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Incremented for each start command so each carries a fresh start id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHost.resetLocalBroadcasts();
        // Every data source reports LENGTH_MS as its duration and 0 as its preparation delay, so
        // preparing completes without extra idling.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound as a screen binds it: START action, the binder's reference gives the instance.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() runs onCreate. onBind with the same START intent returns a ServiceBinder whose
        // serviceRef yields the instance the tests call directly.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceRef.get();
    }

    /**
     * Builds count download items named from the id: playlist("a", 3) gives files a0.wav, a1.wav,
     * a2.wav titled "Track 0" to "Track 2". The files are never written; the shadow player takes
     * its length from the provider set in setUp.
     */
    private Playlist playlist(String id, int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = new File(app.getFilesDir(), id + i + ".wav").getPath();
            titles[i] = "Track " + i;
            types[i] = "download";
        }
        return expander.expand(files, titles, titles, types).build();
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra. Idling for zero runs only the tasks
     * already due.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(Duration.ZERO);
    }

    /**
     * Advances the main looper's clock by duration, running each task that falls due in that span.
     */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The screen's playTrack: hand the list over, then PLAY with the index. */
    private void playTrack(Playlist list, int index) {
        service.setPlaylist(list);
        // retryCount is reset before each PLAY so retries are counted afresh, as
        // failingTrackIsRetriedThenReported relies on.
        service.retryCount = 0;
        service.setAutoPlay(false);
        list.setCurrentIndex(index);
        send(service.getPlayAction(), index);
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast, oldest first.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * The newest broadcast whose action ends with suffix, or null if there is none.
     */
    private Intent last(String suffix) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(suffix)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        Playlist list = playlist("a", 3);
        playTrack(list, 1);
        // With no preparation delay, one PLAY yields exactly Preparing then Playing. The list's
        // own playerState follows the player.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(LENGTH_MS, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);

        // After 3000 ms of playback the paused position is exactly 3000.
        idle(Duration.ofMillis(3000));
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        int pausedAt = service.getPosition();
        assertEquals(3000, pausedAt);

        // The play button sends the list's current index: the paused track resumes where it was.
        send(service.getPlayAction(), list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getPosition());

        service.seekTo(7000);
        idle(Duration.ZERO);
        assertEquals(7000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(7000, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped player reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void skipsAndCompletionFollowRepeatAndShuffle() {
        Playlist list = playlist("b", 3);
        playTrack(list, 0);
        send(service.getNextAction(), -1);
        assertSame(list.getItem(1), service.getCurrentItem());
        send(service.getPrevAction(), -1);
        assertSame(list.getItem(0), service.getCurrentItem());

        // With ONE_TRACK, reaching the end restarts track 0. Once OFF is set, the next end
        // advances to track 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(Duration.ofMillis(LENGTH_MS + 10));
        assertSame(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(Duration.ofMillis(LENGTH_MS + 10));
        assertSame(list.getItem(1), service.getCurrentItem());

        // Shuffled, the list's own order decides what comes next.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        playTrack(list, 2);
        // With ALL_TRACKS, finishing the track at index 2 wraps round to the item at index 0. With
        // OFF, finishing the same track stops the player.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(Duration.ofMillis(LENGTH_MS + 10));
        assertSame(list.getItem(0), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playTrack(list, 2);
        idle(Duration.ofMillis(LENGTH_MS + 10));
        assertTrue(service.isStopped());
    }

    @Test
    public void failingTrackIsRetriedThenReported() {
        Playlist list = playlist("c", 2);
        // Every attempt to open track 0 throws. The player retries until retryCount reaches 2,
        // then stops and broadcasts the error text naming the track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItem(0).uri), new IOException("unreadable"));
        playTrack(list, 0);
        assertEquals(2, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.error_playing_track, "Track 0"),
                last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playIntentForAListNotLoadedWaitsForThePlaylistManager() {
        // The PLAY names playlist "d", which the service does not hold. It starts the carried
        // PendingIntent, seen here as the "load" service, and stays stopped. The static
        // onPlaylistLoaded later hands the list in, and the pending index 1 then plays.
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "d");
        play.putExtra(P + "extra.TITLE", "Track 1");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, ++startId);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = playlist("d", 2);
        AudioService.onPlaylistLoaded(loaded);
        idle(Duration.ZERO);
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    /**
     * Runs SetRingtoneService synchronously with an empty folder. The newest broadcast is returned
     * as the service's reply.
     */
    private Intent setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        idle(Duration.ZERO);
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void setsATrackAsAlarmSound() throws IOException {
        byte[] sound = {1, 2, 3, 4, 5};
        File file = new File(app.getFilesDir(), "bell.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(sound);
        }
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The service's resolver numbers its first insert 1.
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes the service writes to the inserted row land in copy, so the five-byte file can be
        // compared byte for byte.
        resolver.registerOutputStream(expected, copy);

        Intent reply = setRingtone(new AudioItem("Bell", "", file.getPath(), AudioItem.Type.DOWNLOAD),
                RingtoneManager.TYPE_ALARM);
        // On failure, the assertion message shows the reply's error text.
        assertEquals(reply.getStringExtra(P + "SetRingtoneService.ERROR_MESSAGE"), P + "SetRingtoneService.RINGTONE_SET", reply.getAction());
        assertArrayEquals(sound, copy.toByteArray());
        // The inserted row is flagged IS_ALARM, and the default alarm sound now points at that
        // row.
        assertEquals(true, resolver.getInsertStatements().get(0).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingTrackFileIsReportedAsError() {
        // A path with no file behind it must yield an ERROR reply that carries a message.
        Intent reply = setRingtone(new AudioItem("Gone", "", "/no/such/file.wav", AudioItem.Type.DOWNLOAD),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "SetRingtoneService.ERROR", reply.getAction());
        assertNotNull(reply.getStringExtra(P + "SetRingtoneService.ERROR_MESSAGE"));
    }
}
