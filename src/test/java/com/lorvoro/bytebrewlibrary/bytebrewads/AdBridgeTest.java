/*
 * Tests AdBridge under Robolectric. Each test builds a bridge over a real Activity, with a
 * listener that records each callback as a string in calls and a close action that records
 * "close". It then drives the bridge and idles the main looper before asserting. Listener
 * callbacks, activity starts and video calls are posted to the main thread, so none of them shows
 * until idle runs. The reporting tests start a local HTTP server, point the Ad's eventURLs at it
 * and read the requests it records, in the order they arrive.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdBridgeTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    /**
     * The order of entries in calls is what most assertions compare, so each callback appends
     * exactly one string.
     */
    private final RewardedAdEventListener listener = new RewardedAdEventListener() {
        @Override public void onAdCompleted(AdData adData) { calls.add("completed"); }
        @Override public void onAdClicked(AdData adData) { calls.add("clicked"); }
        @Override public void onAdDismissed(AdData adData) { calls.add("dismissed"); }
        @Override public void onAdError(String error, AdData adData) { calls.add("error:" + error); }
        @Override public void onAdRewarded(AdData adData) { calls.add("rewarded"); }
    };
    private final Runnable close = () -> calls.add("close");
    /**
     * Set only by startServer; stopServer closes it after each test with no delay.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * A null JSON gives a null AdUnit, and AdData then wraps null, so a test can cover an Ad with
     * no description at all.
     */
    private AdBridge bridge(String adJson) throws Exception {
        AdUnit adUnit = adJson == null ? null : new AdUnit(new JSONObject(adJson));
        return new AdBridge(activity, listener, close, new AdData(adUnit), adUnit);
    }

    /**
     * Runs every task queued on the main looper; asserting before this sees no callbacks, as the
     * first test checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsReachTheListenerAndDismissalOrErrorCloses() throws Exception {
        AdBridge bridge = bridge(null);
        bridge.adCompleted();
        bridge.adClicked();
        bridge.adDismissed();
        bridge.adError("broken");
        assertTrue(calls.isEmpty());
        idle();
        // Dismissal and error are each followed by "close", while completion and click close
        // nothing.
        assertEquals(Arrays.asList("completed", "clicked", "dismissed", "close", "error:broken", "close"), calls);
    }

    @Test
    public void rewardedAdGrantsTheRewardOnce() throws Exception {
        // With "rewarded" true, completion followed by dismissal grants the reward exactly once.
        AdBridge bridge = bridge("{\"rewarded\":true}");
        bridge.adCompleted();
        bridge.adDismissed();
        idle();
        // The reward is posted to the main thread, so it arrives after the events already queued.
        assertEquals(Arrays.asList("completed", "dismissed", "close", "rewarded"), calls);
    }

    @Test
    public void rewardedAdClosedBeforeCompletionGrantsNoReward() throws Exception {
        // Dismissal without completion grants no reward, even for a rewarded Ad.
        bridge("{\"rewarded\":true}").adDismissed();
        idle();
        assertEquals(Arrays.asList("dismissed", "close"), calls);
    }

    @Test
    public void adThatIsNotRewardedGrantsNoReward() throws Exception {
        AdBridge bridge = bridge("{\"rewarded\":false}");
        bridge.adCompleted();
        bridge.adDismissed();
        idle();
        assertEquals(Arrays.asList("completed", "dismissed", "close"), calls);
    }

    /**
     * Port 0 lets the system pick a free port. Each request is recorded as "METHOD path" and
     * answered with 204 and no body (length -1). A LinkedBlockingQueue is used because the handler
     * runs on the server's own thread.
     */
    private BlockingQueue<String> startServer() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return requests;
    }

    private String eventURLs(String... events) throws Exception {
        JSONObject urls = new JSONObject();
        for (String event : events) {
            urls.put(event, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + event);
        }
        return "{\"eventURLs\":" + urls + "}";
    }

    @Test
    public void reportingURLsAreFired() throws Exception {
        BlockingQueue<String> requests = startServer();
        // The list order matches the calls below. The test expects adTwoSeconds to fire "view",
        // the quartile and midpoint calls the three "view_" marks, adCompleted "view_completed",
        // adClicked "click" and adDismissed "closed".
        List<String> events = Arrays.asList("view", "view_firstquarter", "view_midway", "view_lastquarter",
                "view_completed", "click", "closed");
        AdBridge bridge = bridge(eventURLs(events.toArray(new String[0])));
        bridge.adTwoSeconds();
        bridge.adFirstQuartile();
        bridge.adMidpoint();
        bridge.adThirdQuartile();
        bridge.adCompleted();
        bridge.adClicked();
        bridge.adDismissed();
        idle();
        // Each poll waits up to ten seconds, because requests go out on the dispatcher's
        // background thread and not on the looper that idle drains.
        for (String event : events) {
            assertEquals("GET /" + event, requests.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void eventWithoutURLFiresNothing() throws Exception {
        // Only "click" has a URL, so adTwoSeconds must send nothing.
        BlockingQueue<String> requests = startServer();
        AdBridge bridge = bridge(eventURLs("click"));
        bridge.adTwoSeconds();
        bridge.adClicked();
        idle();
        // Requests go out one at a time, in order: a "view" request would come first.
        assertEquals("GET /click", requests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void openGenericUrlOpensOnlyWebLinks() throws Exception {
        AdBridge bridge = bridge(null);
        ShadowActivity shadowActivity = shadowOf(activity);
        // A null URL and a javascript: URL are both ignored. The https URL has its surrounding
        // spaces trimmed and opens as a browsable ACTION_VIEW; the final assertNull proves it is
        // the only activity started.
        bridge.openGenericUrl(null);
        bridge.openGenericUrl("javascript:alert(1)");
        bridge.openGenericUrl("  https://example.com/page  ");
        idle();
        Intent intent = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/page", intent.getDataString());
        assertNull(shadowActivity.getNextStartedActivity());
    }

    /**
     * Registers a fake activity that handles ACTION_VIEW for one scheme, so the package manager
     * can resolve such intents.
     */
    private void addViewActivity(String scheme) {
        ComponentName cn = new ComponentName("com.example.store", "com.example.store.View" + scheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    @Test
    public void openUrlPrefersTheAppStoreURL() throws Exception {
        addViewActivity("market");
        // The Ad's market URL wins over the https URL passed in.
        bridge("{\"appStore\":\"market://details?id=com.example.game\"}").openUrl("https://example.com/game");
        idle();
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openUrlStartsNothingWithoutAnActivityOrForOtherSchemes() throws Exception {
        // An ftp handler exists yet ftp is still refused. The https URL finds no handler, and "{}"
        // gives no appStore, so nothing opens.
        addViewActivity("ftp");
        AdBridge bridge = bridge("{}");
        bridge.openUrl("https://example.com/game");
        bridge.openUrl("ftp://example.com/game");
        bridge.openUrl(null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoRequestsReachTheController() {
        List<String> video = new ArrayList<>();
        NativeVideoController controller = new NativeVideoController() {
            @Override public void play() { video.add("play"); }
            @Override public void pause() { video.add("pause"); }
            @Override public void setMuted(boolean muted) { video.add("muted:" + muted); }
        };
        // Built through the six-argument constructor, with null AdData and AdUnit, since only the
        // video controller matters here.
        AdBridge bridge = new AdBridge(activity, listener, close, null, null, controller);
        bridge.videoRequestPlay();
        bridge.videoRequestPause();
        bridge.videoSetMuted(true);
        idle();
        assertEquals(Arrays.asList("play", "pause", "muted:true"), video);
    }
}
