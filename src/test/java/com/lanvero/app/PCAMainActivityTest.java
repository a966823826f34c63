/*
 * Robolectric tests that start the app from its launch intent and check its tabs, pager,
 * interstitials, dialogs, toasts, web pages and back-press rating flow against a local HTTP
 * server. Each test's setup starts the server and points the static PCAMainActivity.tabsURL at it,
 * and teardown stops the server and clears the static progress dialog. The pages map decides what
 * each path returns, and referrers records what the app sent. Helpers launch the app, wait for
 * background work by idling the main looper, and find page web views and shown dialogs.
 * Interstitials appear as alert dialogs whose message is the configured ad ID.
 */
package com.lanvero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PCAMainActivityTest {

    /**
     * Bound to port 0 on loopback, so each test gets a free port; base keeps the resulting origin
     * for building URLs.
     */
    private HttpServer server;
    private String base;
    /** Path to status and body that the local server answers with. */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    /**
     * Last Referer header seen per path; String.valueOf stores a missing header as the text
     * "null", because ConcurrentHashMap rejects null values.
     */
    private final Map<String, String> referrers = new ConcurrentHashMap<>();
    /**
     * Controller of the most recent launch, kept so a test can drive that activity through pause,
     * stop and destroy.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            referrers.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Referer")));
            // Unregistered paths answer 404 with an empty body; entries are {Integer status,
            // String body}.
            Object[] page = pages.getOrDefault(path, new Object[] {404, ""});
            byte[] body = ((String) page[1]).getBytes(StandardCharsets.UTF_8);
            // An empty body passes length 0, which this server treats as chunked, and closing the
            // stream ends the response.
            exchange.sendResponseHeaders((Integer) page[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // tabsURL is static, so it must be set before launch for the activity to fetch from this
        // server.
        PCAMainActivity.tabsURL = base + "/tabs.json";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The progress dialog is held statically; clearing it makes the next test build a fresh
        // dialog instead of reshowing one owned by a finished activity.
        PCASwipeTabFragment.removeSimpleProgressDialog();
    }

    /**
     * Tab values are appended unescaped, so they must not contain quotes; config("a","b") ends
     * with "tabs":[{"tab":"a"},{"tab":"b"}]}.
     */
    private String config(String... tabs) {
        StringBuilder json = new StringBuilder(
                "{\"audienceNetworkID\":\"an-id\",\"admobID\":\"admob-id\",\"status\":\"on\",\"tabs\":[");
        for (int i = 0; i < tabs.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"tab\":\"").append(tabs[i]).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** Starts the app as the launcher does, from the package manager's launch intent. */
    @SuppressWarnings("unchecked")
    private PCAMainActivity launch() throws Exception {
        // The activity class is resolved from the manifest's launcher entry, then cast to
        // PCAMainActivity; setup() takes it through create, start, resume and visible.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvero.app");
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        return (PCAMainActivity) controller.get();
    }

    private PCAMainActivity launchWithConfig(String... tabs) throws Exception {
        pages.put("/tabs.json", new Object[] {200, config(tabs)});
        PCAMainActivity activity = launch();
        // The config arrives off the main thread, so the wait polls until tabsData is set, and the
        // idle then runs the UI work posted afterwards.
        waitFor(() -> activity.tabsData != null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView page(PCAMainActivity activity, int position) {
        // Finds the page by its pager "android:switcher:" fragment tag; a page that hasn't been
        // created yet gives null and the chained calls throw.
        return (WebView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)
                .getView().findViewById(R.id.webview);
    }

    private static boolean progressShowing() {
        // Scans every shown dialog because ad dialogs opened later hide the progress dialog from
        // getLatestDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idling plus 10 ms sleep, about 10 seconds, so posted callbacks and
        // background threads can finish; the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsWithSixTabsLoadsConfigAndDismissesLoadingDialog() throws Exception {
        String[] tabs = {"a", "b", "c", "d", "e", "f"};
        PCAMainActivity activity = launchWithConfig(tabs);

        ActionBar actionBar = activity.getActionBar();
        assertEquals(6, actionBar.getTabCount());
        assertEquals("Schedule", actionBar.getTabAt(0).getText());
        assertEquals("Live 5", actionBar.getTabAt(5).getText());
        assertArrayEquals(tabs, activity.tabsData);
        // The page built before the config arrived is rebuilt with its own content
        assertEquals("b", shadowOf(page(activity, 1)).getLastLoadedUrl());
        // The first dialog shown is the loading dialog, which must be dismissed once the config is
        // in.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading...", shadowOf(loading).getMessage());
        assertFalse(loading.isShowing());
    }

    @Test
    public void configErrorsToast() throws Exception {
        String error = "Error occurred, exit app & try again!";
        // A 500 from the config URL must end in the error toast with no progress dialog left.
        pages.put("/tabs.json", new Object[] {500, ""});
        launch();
        waitFor(() -> ShadowToast.showedToast(error));
        assertFalse(progressShowing());

        ShadowToast.reset();
        // This config has no "status" and an empty tab list, and must leave tabsData null.
        pages.put("/tabs.json", new Object[] {200, "{\"audienceNetworkID\":\"a\",\"admobID\":\"b\",\"tabs\":[]}"});
        PCAMainActivity activity = launch();
        waitFor(() -> ShadowToast.showedToast(error));
        assertNull(activity.tabsData);
        assertFalse(progressShowing());

        // Pages past the tabs, or at one that fails to parse, show the schedule
        ShadowToast.reset();
        // The replace turns [a, b] into [a, b, {}], so page 2 has no "tab" and page 4 lies past
        // the list; selecting tab 3 gives both pages to inspect.
        pages.put("/tabs.json", new Object[] {200, config("a", "b").replace("]", ",{}]")});
        activity = launch();
        waitFor(() -> ShadowToast.showedToast(error));
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(3));
        String schedule = "https://m.cricbuzz.com/cricket-schedule/all-fixtures/international";
        assertEquals(schedule, shadowOf(page(activity, 2)).getLastLoadedUrl());
        assertEquals(schedule, shadowOf(page(activity, 4)).getLastLoadedUrl());

        ShadowToast.reset();
        // With the server stopped the fetch fails on connection, which must end the same way as a
        // bad response.
        server.stop(0);
        launch();
        waitFor(() -> ShadowToast.showedToast(error));
        assertFalse(progressShowing());
    }

    @Test
    public void tabsAndPagesMoveTogetherAndShowInterstitials() throws Exception {
        PCAMainActivity activity = launchWithConfig("a", "b", "c", "d", "e", "f");
        ActionBar actionBar = activity.getActionBar();

        // Selecting tab 3 moves the pager and shows the interstitial whose message is the admob-id
        // from config.
        actionBar.selectTab(actionBar.getTabAt(3));
        assertEquals(3, activity.viewPager.getCurrentItem());
        assertEquals("admob-id", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Paging to 2 must select tab 2 and show the interstitial carrying the an-id placement.
        activity.viewPager.setCurrentItem(2);
        assertEquals(2, actionBar.getSelectedNavigationIndex());
        assertEquals("an-id", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Each shown ad is used up: the next one comes only from the fresh load after it
        int shown = ShadowDialog.getShownDialogs().size();
        // Without idling, the reloads' onAdLoaded posts haven't run, so these two selections show
        // no dialog; after the idle the next two show one each.
        actionBar.selectTab(actionBar.getTabAt(4));
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        shadowOf(Looper.getMainLooper()).idle();
        actionBar.selectTab(actionBar.getTabAt(0));
        actionBar.selectTab(actionBar.getTabAt(5));
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertEquals("admob-id", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backAsksToRateThenOpensStoreOrExits() throws Exception {
        PCAMainActivity activity = launch();
        activity.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kindly rate this free app 5 star in play store to support us!", shadowOf(rate).getMessage());
        // The positive button must open the market: URI for the package.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.pca.lanvero"), shadowOf(activity).getNextStartedActivity().getData());

        // Where nothing handles market:, the https store page opens
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.pca.lanvero"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        // The browser entry makes the https store intent resolvable, and checkActivities(true)
        // makes starting an unresolvable intent throw, so the market: start fails and the fallback
        // runs.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

        activity.onBackPressed();
        // The negative button must finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabPagesLoadPlainUrlsAndScrapedStreams() throws Exception {
        // The stream page gives a protocol-relative source, /https an absolute one, and /nostream
        // none, covering each scrape outcome.
        pages.put("/stream", new Object[] {200, "<html><head><script>var player;\nfunction setupVideo() {\n"
                + "source: '//127.0.0.1/live/playlist.m3u8',\n}</script></head></html>"});
        pages.put("/https", new Object[] {200, "<html><head><script>function setupVideo() {\n"
                + "source: 'https://127.0.0.1/live/playlist.m3u8',\n}</script></head></html>"});
        pages.put("/nostream", new Object[] {200, "<html><head><script>var player;</script></head></html>"});
        String referrer = "http://referrer.example/";
        String[] tabs = {base + "/0", base + "/1", base + "/plain", base + "/https," + referrer,
                base + "/stream," + referrer, base + "/nostream," + referrer};
        PCAMainActivity activity = launchWithConfig(tabs);
        ActionBar actionBar = activity.getActionBar();

        ShadowToast.reset();
        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(base + "/plain", shadowOf(page(activity, 2)).getLastLoadedUrl());
        assertTrue(ShadowToast.showedToast("Loading, please wait!"));

        actionBar.selectTab(actionBar.getTabAt(4));
        assertTrue(progressShowing());
        // The protocol-relative source is expected to be loaded as http:.
        waitFor(() -> "http://127.0.0.1/live/playlist.m3u8".equals(shadowOf(page(activity, 4)).getLastLoadedUrl()));
        assertEquals(referrer, referrers.get("/stream"));
        waitFor(() -> "https://127.0.0.1/live/playlist.m3u8".equals(shadowOf(page(activity, 3)).getLastLoadedUrl()));
        waitFor(() -> ShadowToast.showedToast("Error occurred, try again!"));
        // A page without a source loads nothing and ends in the error toast.
        assertNull(shadowOf(page(activity, 5)).getLastLoadedUrl());
        assertFalse(progressShowing());

        // A scrape that ends after the app has closed leaves it quietly
        PCAMainActivity closing = launchWithConfig(tabs);
        closing.getActionBar().selectTab(closing.getActionBar().getTabAt(2));
        assertTrue(progressShowing());
        // Destroying the activity while the scrape runs must still end with the progress dialog
        // gone.
        controller.pause().stop().destroy();
        waitFor(() -> !progressShowing());
    }

    @Test
    public void schedulePageHidesWhileLoadingThenCleansUpOrReportsError() throws Exception {
        PCAMainActivity activity = launchWithConfig("a", "b", "c", "d", "e", "f");
        WebView view = page(activity, 0);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = "https://m.cricbuzz.com/cricket-schedule/all-fixtures/international";
        // Only the schedule page runs JavaScript; page 1 must not.
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(page(activity, 1).getSettings().getJavaScriptEnabled());

        // The client callbacks are called directly to replay a page load without a network.
        client.onPageStarted(view, url, null);
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(progressShowing());
        client.onPageFinished(view, url);
        // Finishing the load injects a javascript: URL that targets the cbz-leaderboard-banner
        // element.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("cbz-leaderboard-banner"));
        // Advancing one second runs the delayed step that shows the page again and dismisses the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(progressShowing());

        client.onPageStarted(view, url, null);
        // Null request and error are passed to check that the handler copes with them.
        client.onReceivedError(view, null, null);
        assertFalse(progressShowing());
        assertTrue(ShadowToast.showedToast("Something went wrong! try other link"));
    }

    @Test
    public void simpleProgressDialogIsCreatedOnceReshownAndCleared() throws Exception {
        PCAMainActivity activity = launch();
        // Show, hide, show again must reuse the same instance; after remove, the next show must
        // build a new one.
        PCASwipeTabFragment.showSimpleProgressDialog(activity, "", "Loading...", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.hide();
        PCASwipeTabFragment.showSimpleProgressDialog(activity, "", "Loading...", false);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        PCASwipeTabFragment.removeSimpleProgressDialog();
        assertFalse(dialog.isShowing());
        PCASwipeTabFragment.showSimpleProgressDialog(activity, "", "Loading...", false);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
    }
}
