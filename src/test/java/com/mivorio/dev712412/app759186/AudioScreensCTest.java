/*
 * Runs a shared set of tests on nine audio screens named by the parameters. Setup skips
 * screen-specific cases on other screens and clears the static cache entry. It then reads the
 * screen's track titles, launches the app, taps the screen's dashboard title and waits for seven
 * rows. Tests use AppHost taps and texts, the bound AudioService and AudioCacheService, the
 * screen's options menu, and Robolectric shadows for network, app ops, storage, toasts and the
 * content resolver. LocalAudioServer.MAX_LISTENERS is the figure the stream info test looks for.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.mivorio.dev712412.app759186.stub.LocalAudioServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The audio screens 275083, 084, 085, 087, 088, 089, 090, 095 and 096, each opened from the
 * dashboard, with the host's stand-in server behind its stream, feed and download.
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
    private Activity screen;
    private String[] titles;

    public AudioScreensCTest(String name) {
        this.name = name;
    }

    @Rule
    public final TestName test = new TestName();

    @Before
    public void open() {
        // For "Audio275087", substring(1) gives "udio275087", so among methods starting with
        // "audio" only "audio275087…" runs there; assumeTrue skips the others.
        assumeTrue(!test.getMethodName().startsWith("audio") || test.getMethodName().startsWith("a" + name.substring(1)));
        // The cache registry is static: drop what an earlier test of this JVM left in it.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        Context app = host.app;
        // The titles come from the application's resources and are read before launch, so setup
        // can tap by them at once.
        titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        host.launch();
        // The title is tapped without scrolling the dashboard first.
        host.tap(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), false);
        screen = host.top();
        assertEquals(name, screen.getClass().getSimpleName());
        // The feed entry expands into its three episodes.
        waitUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * At most 200 polls 100 ms apart, about 20 s of host time, then a final assert.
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

    /**
     * Looked up on every call, so each check reads the running service instance.
     */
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
        // The third title must be on screen before anything plays.
        assertTrue(host.texts().contains(titles[2]));
        playFirstTrack();
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        click(R.id.pause);
        waitUntil(() -> player().isPaused());
        click(R.id.next);
        // Next follows a pause here, so the wait needs both index 1 and playing.
        waitUntil(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        // Accepts 11500 to 12500 ms after seeking to 12000.
        assertEquals(12000, player().getPosition(), 500);
    }

    @Test
    public void trackInfoOfAnAssetAndShareOfThePlayingTrack() {
        host.tap(titles[0], true);
        host.tap("Track info", false);
        String description = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                name + "_track_descriptions", "array", host.app.getPackageName()))[0];
        waitUntil(() -> host.texts().contains(description));
        // Dismisses the info dialog with the platform's OK label before playing.
        host.tap(host.app.getString(android.R.string.ok), false);
        playFirstTrack();
        // Builds the options menu by hand and passes its share item to onOptionsItemSelected,
        // sharing the playing track.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        host.settle();
        // The host records outgoing intents in order; the last one is the share.
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedFallsBack() {
        ((AudioListAdapter) list().getAdapter()).getItem(1).uri = "missing.wav";
        host.tap(titles[1], true);
        host.tap("Track info", false);
        // Audio275088 reports the failure in a toast; the other screens show a dialog.
        if (name.equals("Audio275088")) {
            // This screen tells it in a toast instead.
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        } else {
            // The others show the item's own title and description.
            waitUntil(() -> host.texts().contains(titles[1]) && host.texts().contains("OK"));
        }
    }

    @Test
    public void trackInfoOfTheStreamShowsTheServersFigures() {
        host.tap(titles[2], true);
        host.tap("Track info", false);
        // Waits for the max listeners line carrying LocalAudioServer.MAX_LISTENERS.
        waitUntil(() -> String.join("\n", host.texts()).contains("Max listeners: " + LocalAudioServer.MAX_LISTENERS));
        // The unique count is the server's own figure, not its maximum.
        String info = String.join("\n", host.texts());
        // Some "unique)" figure must appear, but not "(MAX_LISTENERS unique)". With the message
        // set to the joined text, a failure shows it.
        assertTrue(info, info.contains(" unique)") && !info.contains("(" + LocalAudioServer.MAX_LISTENERS + " unique)"));
    }

    @Test
    public void downloadFromTheContextMenuCachesTheTrack() {
        host.tap(titles[3], true);
        host.tap("Download", false);
        AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
        String uri = ((AudioListAdapter) list().getAdapter()).getItem(3).uri;
        // Both the cache's record and the file on disk must exist before the menu is checked.
        waitUntil(() -> cache.isCached(uri) && new File(cache.getFilePath(uri)).exists());
        host.tap(titles[3], true);
        assertTrue(host.texts().containsAll(Arrays.asList("Play", "Delete download")));
    }

    /** 087 resumes a queued download once its reloaded list comes in. */
    @Test
    public void audio275087ResumesAQueuedDownloadWhenItsListIsReloaded() {
        // On Wi-Fi, where this screen resumes queued downloads.
        Shadows.shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AudioCacheService cache = (AudioCacheService) host.service(new ComponentName(host.app, AudioCacheService.class)).get();
        // Row 3 is the downloadable track.
        String uri = ((AudioListAdapter) list().getAdapter()).getItem(3).uri;
        // left queued, as a download cut off with the app is stored
        cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        // Refresh reloads the list, after which the queued download must finish on Wi-Fi.
        host.tap("Refresh", false);
        waitUntil(() -> cache.isCached(uri) && new File(cache.getFilePath(uri)).exists());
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
        // Writes to the media store's ".../1" entry land in the copy buffer.
        Shadows.shadowOf(host.app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        host.tap(titles[3], true);
        host.tap("Set as ringtone", false);
        // The default ringtone uri stops being null once the service has set it.
        waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        // The first four bytes must be "RIFF", the start of a WAV file.
        assertTrue(new String(copy.toByteArray(), 0, 4).equals("RIFF"));
    }

    @Test
    public void afterARefreshNextPlaysTheTrackAfterThePlayedOne() {
        // Plays titles[1], at index 1, so next after the refresh must land on index 2.
        host.tap(titles[1], false);
        waitUntil(() -> player().isPlaying());
        Playlist played = player().getPlaylist();
        host.tap("Refresh", false);
        waitUntil(() -> player().getPlaylist() != played);
        click(R.id.next);
        // click settles after the click, and the index is then read with no further wait.
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }
}
