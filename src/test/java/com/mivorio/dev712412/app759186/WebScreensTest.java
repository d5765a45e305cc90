/*
 * Checks the web-page screens in two groups run by Enclosed. EachScreen runs once per name in
 * SCREENS: it opens the screen from the dashboard and feeds every href of its index.html and
 * page2.html assets to the screen's WebViewClient. Links starts screens directly to test app
 * links, store links, downloads, the load-error dialog and the navigation-page extra. Static
 * helpers shared by both groups build asset URLs, fetch the WebView webView1 and its client, and
 * start a screen by class name with an optional page. Outcomes come from the host's handed-off
 * intents, the WebView shadow's last loaded URL and the latest toast.
 */
package com.mivorio.dev712412.app759186;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The 19 web screens: each opens from the dashboard on its asset page and routes the page's links;
 * then the link kinds, the connection error and the navigation extra of the screens that check it.
 * Robolectric's WebView loads nothing, so the tests hand the links to the screen's WebViewClient.
 */
@RunWith(Enclosed.class)
public class WebScreensTest {
    /**
     * Simple class names. open() prefixes the package name, so each must be an activity in the
     * app's package.
     */
    static final String[] SCREENS = {"Html76538", "Html76540", "Html76547", "Html76552", "Html76557",
            "Html76562", "Html76567", "Html76569", "Html76572", "Html76573", "Html76576", "Html76577",
            "Html76585", "Html76587", "Html76589", "Html76593", "Html76599", "Html76600", "Html76608"};

    static String asset(String screen, String page) {
        return "file:///android_asset/" + screen + "/" + page;
    }

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    static WebViewClient client(Activity activity) {
        // Robolectric's shadow exposes the client the screen installed, so tests can call its
        // callbacks directly.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static Activity open(AppHost host, String screen, String page) {
        Intent intent = new Intent().setClassName(host.app, host.app.getPackageName() + "." + screen);
        // Without a page extra, the screen loads its index.html, as the Links tests expect.
        if (page != null) {
            intent.putExtra(IntentUtils.EXTRA_NAVIGATION_PAGE, page);
        }
        return host.start(intent);
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EachScreen {
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> screens() {
            List<Object[]> screens = new ArrayList<>();
            for (String screen : SCREENS) {
                screens.add(new Object[] {screen});
            }
            return screens;
        }

        private final String screen;

        public EachScreen(String screen) {
            this.screen = screen;
        }

        @Test
        public void opensFromTheDashboardAndRoutesItsPagesLinks() throws Exception {
            AppHost host = new AppHost(RuntimeEnvironment.getApplication());
            host.launch();
            List<String> names = Arrays.asList(host.app.getResources().getStringArray(R.array.activity_000_classes));
            ((RecyclerView) host.top().findViewById(R.id.recycler)).scrollToPosition(names.indexOf(screen));
            host.settle();
            host.tap(MenuActionHelper.getTitle(host.app, names.indexOf(screen)), false);
            Activity activity = host.top();
            assertEquals(screen, activity.getClass().getSimpleName());
            // Opening from the dashboard must load the screen's own index.html from assets.
            assertEquals(asset(screen, "index.html"), shadowOf(webView(activity)).getLastLoadedUrl());

            for (String page : new String[] {"index.html", "page2.html"}) {
                // Takes every double-quoted href in the raw HTML, whatever tag holds it.
                Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(read(activity, screen + "/" + page));
                while (href.find()) {
                    String link = href.group(1);
                    boolean handedOn = client(activity).shouldOverrideUrlLoading(webView(activity),
                            link.contains(":") ? link : asset(screen, link));
                    host.settle();
                    // tel: links are taken over and handed off as ACTION_DIAL, and mailto: links
                    // as ACTION_VIEW. Any other link must stay in the WebView (false).
                    if (link.startsWith("tel:")) {
                        assertTrue(handedOn);
                        assertEquals(Intent.ACTION_DIAL, last(host).getAction());
                        // Uri.decode undoes percent escapes so the data string compares equal to
                        // the raw href.
                        assertEquals(link, Uri.decode(last(host).getDataString()));
                    } else if (link.startsWith("mailto:")) {
                        assertTrue(handedOn);
                        assertEquals(Intent.ACTION_VIEW, last(host).getAction());
                        assertEquals(link, Uri.decode(last(host).getDataString()));
                    } else {
                        assertFalse(link, handedOn);
                    }
                }
            }
            // The two pages together must hold exactly two tel: or mailto: links, since only those
            // hand an intent off.
            assertEquals(2, host.handedOff.size());
        }

        private static Intent last(AppHost host) {
            return host.handedOff.get(host.handedOff.size() - 1);
        }

        private static String read(Activity activity, String path) throws Exception {
            try (InputStream in = activity.getAssets().open(path); Scanner scanner = new Scanner(in, "UTF-8")) {
                // \A matches only at the input start, so next() returns the whole file as one
                // token. An empty file makes next() throw.
                return scanner.useDelimiter("\\A").next();
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Links {
        private AppHost host;

        @Before
        public void start() {
            // No launch here; each test starts its screens directly with open().
            host = new AppHost(RuntimeEnvironment.getApplication());
        }

        @Test
        public void appLinkOpensTheNamedScreenAtItsPage() {
            Activity from = open(host, "Html76538", null);
            assertTrue(client(from).shouldOverrideUrlLoading(webView(from), "mivorio://Html76540/page2.html"));
            host.settle();
            assertEquals("Html76540", host.top().getClass().getSimpleName());
            assertEquals(asset("Html76540", "page2.html"), shadowOf(webView(host.top())).getLastLoadedUrl());
        }

        @Test
        public void appLinkToNoScreenSaysItCannotOpenIt() {
            Activity from = open(host, "Html76600", null);
            // An unknown screen name leaves the current screen on top and shows a toast quoting
            // the full link.
            assertTrue(client(from).shouldOverrideUrlLoading(webView(from), "mivorio://Nowhere/x.html"));
            host.settle();
            assertEquals(from, host.top());
            assertEquals("Could not open mivorio://Nowhere/x.html", ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void storeLinkWithoutAStoreAppSaysSo() {
            // checkActivities(true) makes Robolectric reject intents that no activity resolves, so
            // the market: link finds no store app and the screen must show the no-app toast.
            shadowOf(host.app).checkActivities(true);
            Activity from = open(host, "Html76572", null);
            assertTrue(client(from).shouldOverrideUrlLoading(webView(from), "market://details?id=com.example"));
            assertEquals(host.app.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void downloadThatNoAppTakesSaysSo() {
            shadowOf(host.app).checkActivities(true);
            for (String screen : new String[] {"Html76557", "Html76569", "Html76585"}) {
                // Reset so each screen's own toast is checked, not one left from the previous
                // screen.
                ShadowToast.reset();
                Activity activity = open(host, screen, null);
                // Calls the screen's DownloadListener as the WebView would for a PDF. The
                // arguments are URL, user agent, content disposition, MIME type and length.
                shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://example.com/a.pdf", "", "", "application/pdf", 1);
                assertEquals(screen, host.app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
            }
        }

        @Test
        public void failedMainPageOffersRetryAndRefreshReloadsIt() {
            Activity activity = open(host, "Html76585", null);
            WebView webView = webView(activity);
            String index = asset("Html76585", "index.html");
            client(activity).onPageStarted(webView, index, null);
            // onPageStarted made index.html the page being loaded, so an error for logo.png must
            // not bring up the offline message.
            client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", asset("Html76585", "logo.png"));
            assertFalse(host.texts().contains("No Internet connection"));

            // A failure of the started page blanks the WebView and shows the offline dialog, and
            // Retry loads the page again.
            client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", index);
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            assertTrue(host.texts().contains("No Internet connection"));
            host.tap("Retry", false);
            assertEquals(index, shadowOf(webView).getLastLoadedUrl());

            // Cancel leaves about:blank, and the Refresh menu item then loads the page again.
            client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", index);
            host.tap("Cancel", false);
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            host.tap("Refresh", false);
            assertEquals(index, shadowOf(webView).getLastLoadedUrl());
        }

        @Test
        public void navigationPageMustStayInTheScreensFolder() {
            for (String screen : new String[] {"Html76557", "Html76573", "Html76599"}) {
                // A leading slash still resolves inside the screen's folder, while a path that
                // climbs out with .. falls back to index.html.
                Activity inside = open(host, screen, "/page2.html");
                assertEquals(asset(screen, "page2.html"), shadowOf(webView(inside)).getLastLoadedUrl());
                Activity outside = open(host, screen, "/../Html76538/page2.html");
                assertEquals(asset(screen, "index.html"), shadowOf(webView(outside)).getLastLoadedUrl());
            }
        }
    }
}
