/*
 * Base for the SDK's Robolectric tests. The server lives in a static field and is started only by
 * the first test in the JVM. Each singleton's static instance field is cleared, so the next
 * getInstance or sharedInstance builds a fresh object. The static helpers drive the controller
 * WebView through its Robolectric shadow: finishing its page, fetching its JavaScript bridges,
 * reading the last evaluated script and idling the main looper. recorder and reports capture what
 * listeners and the reports queue received.
 */
package com.bravotra.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.ReportsQueueDB;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.networking.NetworkRequestManager;
import com.bravotra.android.core.services.BravoTraLocationService;
import com.bravotra.android.stubs.StandInAdServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-in ad server, points the SDK at it and gives each test fresh SDK singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected static StandInAdServer server;
    protected Context context;

    @Before
    public void resetSdk() throws Exception {
        if (server == null) {
            server = new StandInAdServer(new File("src/test/resources/server"), 0);
            // The SDK reads the server address from this system property, so it must be set before
            // any SDK code first runs.
            System.setProperty("bravotra.server_url", server.getBaseUrl());
        }
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and every test fails in setup.
        for (Class<?> c : new Class<?>[]{ControllerEngine.class, MFXConfiguration.class, MFXStorage.class,
                ReportsQueueManager.class, BravotraSettings.class, BravoTraLocationService.class, NetworkRequestManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            Object old = instance.get(null);
            instance.set(null, null);
            if (old instanceof NetworkRequestManager) { // its answers would go to the last test's looper
                Field queue = c.getDeclaredField("mRequestQueue");
                queue.setAccessible(true);
                ((RequestQueue) queue.get(old)).stop();
            }
        }
        context = RuntimeEnvironment.getApplication();
    }

    /** Plays the controller page's end of loading, as the WebView would report it. */
    protected static ControllerEngine finishControllerPage() {
        WebView web = ControllerEngine.getInstance().getWebView();
        // Reuses the last loaded URL, so the client is told the page it was given has finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        return ControllerEngine.getInstance();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T bridge(String name) {
        return (T) shadowOf(ControllerEngine.getInstance().getWebView()).getJavascriptInterface(name);
    }

    protected static String lastJs() {
        // Gives null before anything has been evaluated, which ControllerTest checks.
        return shadowOf(ControllerEngine.getInstance().getWebView()).getLastEvaluatedJavascript();
    }

    /** A listener of that interface that writes each call's name (and its second argument) in calls. */
    protected static <T> T recorder(Class<T> type, final List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Only the second argument is written, after a colon: onBannerClicked(guid, url)
            // becomes onBannerClicked:url, while one-argument calls give just the name.
            calls.add(method.getName() + (args.length > 1 ? ":" + args[1] : ""));
            // Null is the result for every call, which suits the void listener methods.
            return null;
        }));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper, where network answers arrive, until done (10 s at the most). */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a run that hits the limit fails
        // the test.
        assertTrue(done.getAsBoolean());
    }

    /** The logs and crashes of every report row. */
    protected String reports() throws Exception {
        StringBuilder all = new StringBuilder();
        // A separate ReportsQueueDB open reads the rows the manager wrote. A null column is
        // appended as the text null.
        try (Cursor cursor = new ReportsQueueDB(context).open().fetchAllReportItems()) {
            while (cursor.moveToNext()) {
                all.append(cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_LOGS_ARRAY)))
                        .append(cursor.getString(cursor.getColumnIndex(ReportsQueueDB.KEY_CRASHES_ARRAY)));
            }
        }
        return all.toString();
    }
}
