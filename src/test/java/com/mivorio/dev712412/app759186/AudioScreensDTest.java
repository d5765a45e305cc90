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
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.mivorio.dev712412.app759186.stub.LocalAudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screens 275098 … 275113, each opened from the dashboard with the local stand-in
 * server for its stream, feed and download: list, playback controls, track info, share, sounds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensDTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : new String[] {"098", "099", "100", "101", "109", "110", "112", "113"}) {
            screens.add(new Object[] {"Audio275" + id});
        }
        return screens;
    }

    private final String name;
    private AppHost host;
    private LocalAudioServer server;
    private Activity screen;
    private String[] titles;

    public AudioScreensDTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        try {
            server = LocalAudioServer.start(LocalAudioServer.PORT);
        } catch (java.net.BindException e) {
            // Another test run on this machine already serves the same stand-in on the port.
        }
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        List<String> names = Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_classes));
        ((RecyclerView) host.top().findViewById(R.id.recycler)).scrollToPosition(names.indexOf(name));
        host.settle();
        host.tap(MenuActionHelper.getTitle(host.app, names.indexOf(name)), false);
        screen = host.top();
        assertEquals(name, screen.getClass().getSimpleName());
        titles = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_titles", "array", host.app.getPackageName()));
        // The feed entry expands to its episodes, so the list holds more rows than the arrays.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > titles.length);
    }

    @After
    public void close() throws Exception {
        if (server != null) {
            server.stop();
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

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveIt() {
        assertEquals(titles[0], ((AudioListAdapter) list().getAdapter()).getItem(0).title);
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
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertEquals(12000, player().getPosition(), 500);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDescription() {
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
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    @Test
    public void setAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service copies the track into the media store; its first insert is numbered 1.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        Shadows.shadowOf(host.app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        host.tap(titles[0], true);
        final Intent[] reply = new Intent[1];
        android.support.v4.content.LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply[0] = intent;
            }
        }, new android.content.IntentFilter(SetRingtoneService.BROADCAST_ERROR));
        host.tap("Set as ringtone", false);
        host.waitFor(1000);
        System.out.println("DBG next=" + Shadows.shadowOf(host.app).peekNextStartedService() + " reply=" + reply[0] + " " + (reply[0] != null ? reply[0].getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE) : ""));
        waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(copy.size() > 44);
    }
}
