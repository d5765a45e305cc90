package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.mivorio.dev712412.app759186.stub.LocalAudioServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The audio screens 275083, 084, 085, 087, 088, 089, 090, 095 and 096, each opened from the
 * dashboard with the local stand-in server behind its stream, feed and download.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensCTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio275083"}, {"Audio275084"}, {"Audio275085"},
                {"Audio275087"}, {"Audio275088"}, {"Audio275089"}, {"Audio275090"}, {"Audio275095"},
                {"Audio275096"}});
    }

    private final String name;
    private AppHost host;
    /** One server for all the tests, so no other run on this machine takes the port between them. */
    private static LocalAudioServer server;
    private Activity screen;
    private String[] titles;

    public AudioScreensCTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // LocalBroadcastManager is a process-wide singleton that Robolectric does not reset.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The track arrays name the server's fixed port; another run on this machine may hold it.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = LocalAudioServer.start(LocalAudioServer.PORT);
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        host = new AppHost(RuntimeEnvironment.getApplication());
        Context app = host.app;
        titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        host.launch();
        host.tap(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), false);
        screen = host.top();
        assertEquals(name, screen.getClass().getSimpleName());
        // The feed entry expands into its three episodes.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
    }

    @AfterClass
    public static void close() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private interface Condition {
        boolean holds();
    }

    private void waitUntil(Condition condition) {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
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
        host.settle();
    }

    private void playFirstTrack() {
        host.tap(titles[0], false);
        waitUntil(() -> player().isPlaying());
    }

    @Test
    public void listShowsTracksAndControlsPlayPauseNextAndSeek() {
        assertTrue(host.texts().contains(titles[2]));
        playFirstTrack();
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        click(R.id.pause);
        waitUntil(() -> player().isPaused());
        click(R.id.next);
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertEquals(12000, player().getPosition(), 500);
    }

    @Test
    public void trackInfoOfAnAssetAndShareOfThePlayingTrack() {
        host.tap(titles[0], true);
        host.tap("Track info", false);
        String description = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                name + "_track_descriptions", "array", host.app.getPackageName()))[0];
        waitUntil(() -> host.texts().contains(description));
        host.tap(host.app.getString(android.R.string.ok), false);
        playFirstTrack();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        host.settle();
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServersFigures() {
        host.tap(titles[2], true);
        host.tap("Track info", false);
        waitUntil(() -> String.join("\n", host.texts()).contains("Max listeners: " + LocalAudioServer.MAX_LISTENERS));
        // No one listens to the stream yet, so the unique count is 0, not the maximum.
        assertTrue(String.join("\n", host.texts()).contains("Listeners: 0 (0 unique)"));
    }

    @Test
    public void setsTheDownloadableTrackAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ringtone service copies the sound from the server to the media store's first new entry.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        Shadows.shadowOf(host.app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        host.tap(titles[3], true);
        host.tap("Set as ringtone", false);
        waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(new String(copy.toByteArray(), 0, 4).equals("RIFF"));
    }
}
