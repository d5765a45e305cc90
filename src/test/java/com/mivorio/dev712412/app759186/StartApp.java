package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The program's start: runs the app in Robolectric, starting the launcher activity from the
 * manifest. -Dstart.args="A|B|C" names what to tap next, one step each: a text on the screen
 * (a dashboard entry, a track, a button, a dialog's item) or an options-menu title;
 * "long:TEXT" presses TEXT long, "link:HREF" follows a link of the web page shown, "back" presses
 * Back, "wait:MS" lets MS milliseconds pass. After each step it prints the texts the screen shows
 * (a web screen's page address, the latest new toast) and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        // The host plays a phone on Wi-Fi (Robolectric's default is mobile data), as the tests set.
        Shadows.shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.launch();
        show(host, 0, "start");
        String args = System.getProperty("start.args", "");
        int step = 0;
        for (String arg : args.isEmpty() ? new String[0] : args.split("\\|")) {
            step++;
            if (arg.equals("back")) {
                host.back();
            } else if (arg.startsWith("wait:")) {
                host.waitFor(Long.parseLong(arg.substring(5)));
            } else if (arg.startsWith("link:")) {
                host.followLink(arg.substring(5));
            } else if (arg.startsWith("long:")) {
                host.tap(arg.substring(5), true);
            } else {
                host.tap(arg, false);
            }
            show(host, step, arg);
        }
    }

    private static int toasts;

    private static void show(AppHost host, int step, String arg) throws Exception {
        System.out.println("=== " + step + ": " + arg + " -> " + host.top().getClass().getSimpleName()
                + " \"" + host.top().getTitle() + "\"");
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
        if (host.webView() != null) {
            System.out.println("  [page] " + host.webView().getUrl());
        }
        for (String sound : new String[] {"ringtone", "notification_sound", "alarm_alert"}) {
            String uri = android.provider.Settings.System.getString(host.app.getContentResolver(), sound);
            if (uri != null) {
                System.out.println("  [system " + sound + "] " + uri);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        File png = host.savePng(new File("target/screens/" + step + "-" + host.top().getClass().getSimpleName() + ".png"));
        System.out.println("  (picture: " + png.getPath() + ")");
    }
}
