/*
 * Checks the dashboard that launching the app shows: one row per class named in
 * activity_000_classes, the About and Settings menu entries, opening a screen from its row,
 * sharing the app through a chooser, the About screen's text and the analytics switch in the
 * preferences.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher from the manifest shows the dashboard's rows and menu, and its menu
 * opens About and the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private AppHost host;

    @Before
    public void launch() {
        // A fresh host per test; handedOff, read by the share test, starts empty.
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch();
    }

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() {
        assertTrue(host.top() instanceof DashboardActivity);
        RecyclerView recycler = (RecyclerView) host.top().findViewById(R.id.recycler);
        String[] names = host.app.getResources().getStringArray(R.array.activity_000_classes);
        // The row count must equal the class array's length, one row per listed screen.
        assertEquals(names.length, recycler.getAdapter().getItemCount());
        assertTrue(host.texts().contains("[menu] About"));
        assertTrue(host.texts().contains("[menu] Settings"));
        TextView first = (TextView) recycler.getChildAt(0).findViewById(R.id.dashboard_title);
        host.tap(first.getText().toString(), false);
        // The first row's title opens names[0], so the row order follows the array order.
        assertEquals(host.app.getPackageName() + "." + names[0], host.top().getClass().getName());
    }

    @Test
    public void shareOffersTheAppToOtherApps() {
        host.tap("Share", false);
        // The first intent handed off is the chooser, and the SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = host.handedOff.get(0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(host.app.getString(R.string.app_name)));
    }

    @Test
    public void aboutShowsTheVersion() {
        host.tap("About", false);
        assertTrue(host.top() instanceof MivorioAboutActivity);
        assertTrue(host.texts().contains("Version 5.1.2"));
        assertTrue(host.texts().contains("About Mivorio"));
    }

    @Test
    public void preferencesSwitchAnalyticsOff() {
        host.tap("Settings", false);
        assertTrue(host.top() instanceof MivorioPreferencesActivity);
        // Analytics starts enabled; each tap on the entry flips it, so two taps bring it back to
        // enabled.
        assertTrue(AnalyticsManager.isEnabled(host.app));
        host.tap("Disable usage statistics", false);
        assertTrue(!AnalyticsManager.isEnabled(host.app));
        host.tap("Disable usage statistics", false);
        assertTrue(AnalyticsManager.isEnabled(host.app));
    }
}
