package com.lanvero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PCAMainActivityTest {

    private HttpServer server;
    private String base;
    /** Path to status and body that the local server answers with. */
    private final Map<String, Object[]> pages = new HashMap<>();
    private final Map<String, String> referrers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            referrers.put(path, exchange.getRequestHeaders().getFirst("Referer"));
            Object[] page = pages.getOrDefault(path, new Object[] {404, ""});
            byte[] body = ((String) page[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) page[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        PCAMainActivity.tabsURL = base + "/tabs.json";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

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
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvero.app");
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (PCAMainActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsWithSixTabsLoadsConfigAndDismissesLoadingDialog() throws Exception {
        String[] tabs = {"a", "b", "c", "d", "e", "f"};
        pages.put("/tabs.json", new Object[] {200, config(tabs)});
        PCAMainActivity activity = launch();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(6, actionBar.getTabCount());
        assertEquals("Schedule", actionBar.getTabAt(0).getText());
        assertEquals("Live 5", actionBar.getTabAt(5).getText());
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading...", shadowOf(loading).getMessage());

        waitFor(() -> activity.tabsData != null);
        assertArrayEquals(tabs, activity.tabsData);
        waitFor(() -> !loading.isShowing());
    }
}
