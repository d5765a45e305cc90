package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The audio screens written from a sibling (missing from the first commit), opened from the
 * dashboard: the list, playback, track info through each screen's own pieces, and share.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MissingScreens2Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio275070"}, {"Audio275092"}, {"Audio275093"}, {"Audio275076"}, {"Audio275073"}, {"Audio275074"}, {"Audio275086"}});
    }

    private final String screen;
    private AppHost host;
    private String[] titles;
    private String[] descriptions;
    private String[] files;

    public MissingScreens2Test(String screen) {
        this.screen = screen;
    }

    @Before
    public void openFromDashboard() {
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
        String[] classes = host.app.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView rows = (RecyclerView) host.top().findViewById(R.id.recycler);
        rows.scrollToPosition(Arrays.asList(classes).indexOf(screen));
        host.settle();
        host.tap(host.app.getString(array(screen + "_activity_title", "string")), false);
        assertEquals(screen, host.top().getClass().getSimpleName());
        RecyclerView list = (RecyclerView) host.top().findViewById(R.id.recycler);
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            host.waitFor(200);
        }
        titles = host.app.getResources().getStringArray(array(screen + "_track_titles", "array"));
        descriptions = host.app.getResources().getStringArray(array(screen + "_track_descriptions", "array"));
        files = host.app.getResources().getStringArray(array(screen + "_track_files", "array"));
    }

    private int array(String name, String type) {
        return host.app.getResources().getIdentifier(name, type, host.app.getPackageName());
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains(titles[0]) && texts.contains(titles[1]));
        host.tap(titles[1], false);
        host.waitFor(300);
        AudioService service = (AudioService) host.service(new ComponentName(host.app, AudioService.class)).get();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);

        host.tap("Share", false);
        Intent send = host.handedOff.get(host.handedOff.size() - 1);
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        host.tap(titles[0], true);
        host.tap("Track info", false);
        host.waitFor(500);
        List<String> texts = host.texts();
        // The last section shows the track's description, or where it lies (Audio275091).
        assertTrue(texts.toString(), texts.contains(titles[0])
                && (texts.contains(descriptions[0]) || texts.contains(files[0])));
        // The tags came through the screen's metadata callback, not its fallback.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.endsWith("Show Track Info / MediaMetadata")));
    }

    @Test
    public void trackInfoOfAStreamThatCannotBeReachedShowsTheErrorToast() {
        Activity activity = host.top();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        int stream = 0;
        while (!adapter.getItem(stream).type.isLiveStream()) {
            stream++;
        }
        adapter.getItem(stream).uri = "http://127.0.0.1:9/stream";
        host.tap(titles[stream], true);
        host.tap("Track info", false);
        host.waitFor(1000);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
