/*
 * Sends one GET request to the reporting URL an Ad unit lists for an event, on one shared
 * background thread, so requests leave one at a time in the order they were dispatched. A lazily
 * created singleton owns that thread; callers reach it through getInstance and return at once, and
 * a failed request is only logged.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
  Fires an Ad unit's reporting URLs. Requests run on a background thread; the caller never waits.
 */
class AdEventDispatcher {

    private static final String TAG = "AdEventDispatcher";
    private static AdEventDispatcher instance;
    /**
     * One worker thread keeps requests in submission order; AdBridgeTest relies on this when it
     * polls requests in sequence.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AdEventDispatcher() {
    }

    /**
     * Synchronized so that two first calls cannot create two instances, each with its own thread.
     */
    public static synchronized AdEventDispatcher getInstance() {
        if (instance == null) {
            instance = new AdEventDispatcher();
        }
        return instance;
    }

    public void dispatchAdEvent(AdUnit adUnit, String event) {
        if (adUnit == null) return;
        final String url = adUnit.getEventURL(event);
        // An empty URL means the Ad lists none for this event, so nothing is queued.
        if (url.isEmpty()) return;

        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                int responseCode = connection.getResponseCode();
                // Only 4xx and 5xx codes are logged; getResponseCode is what actually sends the
                // request.
                if (responseCode >= 400) {
                    Log.e(TAG, "Ad event '" + event + "' failed with HTTP " + responseCode + ": " + url);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error firing ad event '" + event + "': " + url, e);
            } finally {
                // Disconnect runs on success and on failure alike, so no connection is left open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
