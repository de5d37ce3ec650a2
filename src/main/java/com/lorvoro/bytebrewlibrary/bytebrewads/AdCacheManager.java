/*
 * Keeps one process-wide cache of downloaded ad units keyed by `AdUnit.getCacheKeyStatic` (unit ID
 * plus rewarded flag), fills it on a worker pool and reports results to load listeners on the main
 * thread. `loadAdToCache` answers from the cache when it can; otherwise it skips keys already
 * being fetched and submits a task that builds the request, downloads the unit, stores it and
 * posts `onAdLoaded` or `onAdLoadError`. The unit map, the in-flight key set, the executor swap
 * and the generation counter are all read and written under `lock`. `hardFlushAllAds` bumps the
 * generation so that tasks started before it discard their results. `processHtmlTemplate` fills a
 * unit's HTML template with escaped fields and swaps its video element for a native player host.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvoro.bytebrewlibrary.AdsGlue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

class AdCacheManager {

    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep an activity alive.
     */
    private final Context appContext;
    private static final String TAG = "AdCacheManager";
    /**
     * Guards `adUnits`, `inFlightAdRequests`, the executor swap and `generation`; Java monitors
     * are reentrant, so helpers that lock again inside a locked block do not deadlock.
     */
    private final Object lock = new Object();
    /**
     * There is at most one unit per cache key, so storing a newer unit for the same key replaces
     * the older one.
     */
    private final HashMap<String, AdUnit> adUnits;
    private final AdDownloader adDownloader;
    private static AdCacheManager instance;
    /**
     * Holds the cache keys whose fetch task is queued or running, so that repeated load calls for
     * the same key start only one download.
     */
    private final HashSet<String> inFlightAdRequests;
    /**
     * Volatile because worker tasks read it when building the request, while `refreshOrientation`
     * may update it from another thread.
     */
    private volatile String currentOrientation;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set to null for the duration of a hard flush; during that window `preloadAdsIfNeeded` logs
     * an error and releases the key instead of submitting.
     */
    private volatile ExecutorService executor;
    /**
     * Each task captures this value at submit time and drops its downloaded unit if a hard flush
     * has incremented it since.
     */
    private volatile int generation = 0;
    private static final int MAX_AD_FETCH_REQ_TRIES = 1;
    private static final long CACHE_FAIL_RETRY_INTERVAL_MS = 250; // 250 ms

    private AdCacheManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.adDownloader = new AdDownloader();
        this.executor = Executors.newFixedThreadPool(8);
        this.adUnits = new HashMap<>();
        this.inFlightAdRequests = new HashSet<>();
        this.currentOrientation = getCurrentOrientationSimple();
    }

    /**
     * Only the first call with a non-null context creates the instance; contexts passed on later
     * calls are ignored, and a null context before creation returns null.
     */
    public static synchronized AdCacheManager getInstance(@Nullable Context context) {
        if (instance == null && context != null) {
            instance = new AdCacheManager(context);
        }
        return instance;
    }

    public static synchronized AdCacheManager getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Reports "landscape" only for an explicit landscape configuration; square or undefined
     * orientations fall through to "portrait".
     */
    public synchronized String getCurrentOrientationSimple() {
        if (appContext == null) return "portrait";
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public synchronized String getCurrentOrientationDetailed() {
        if (appContext == null) return "portrait";

        // Stays `ROTATION_0` if the display lookup fails or throws, so that case is treated like
        // an unrotated screen.
        int rotation = 0;

        try {
            DisplayManager displayManager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
            Display defaultDisplay = displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
            rotation = (defaultDisplay != null) ? defaultDisplay.getRotation() : Surface.ROTATION_0;
        } catch (Throwable ignored) {
        }

        int configurationOrientation = appContext.getResources().getConfiguration().orientation;
        // True when the device's natural orientation is portrait
        boolean naturalPortrait =
                (configurationOrientation == Configuration.ORIENTATION_PORTRAIT &&
                        (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                        (configurationOrientation == Configuration.ORIENTATION_LANDSCAPE &&
                                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));

        // For example, a natural-landscape tablet reports a landscape configuration at rotation 0,
        // so `naturalPortrait` is false and the method returns "landscape". A phone with a
        // landscape configuration at rotation 270 has `naturalPortrait` true and returns
        // "reverse-landscape".
        if (!naturalPortrait) {
            if (rotation == Surface.ROTATION_0) return "landscape";
            else if (rotation == Surface.ROTATION_90) return "portrait";
            else if (rotation == Surface.ROTATION_180) return "reverse-landscape";
            else if (rotation == Surface.ROTATION_270) return "reverse-portrait";
        } else {
            if (rotation == Surface.ROTATION_0) return "portrait";
            else if (rotation == Surface.ROTATION_90) return "landscape";
            else if (rotation == Surface.ROTATION_180) return "reverse-portrait";
            else if (rotation == Surface.ROTATION_270) return "reverse-landscape";
        }

        // Reached only when the rotation matches none of the four `Surface` constants.
        return "portrait";
    }

    /**
     * Only the two-value simple form is stored, and the log line is written only when the value
     * actually changes.
     */
    public synchronized void refreshOrientation() {
        String updated = getCurrentOrientationSimple();
        if (!updated.equals(currentOrientation)) {
            Log.i(TAG, "Orientation changed from " + currentOrientation + " to " + updated);
            currentOrientation = updated;
        }
    }

    /**
     * The unit is inserted before the callback is posted, so a listener that reads the cache in
     * `onAdLoaded` finds it.
     */
    private void addVerifiedAdUnitToCache(@NonNull AdUnit adUnit) {
        synchronized (lock) {
            adUnits.put(adUnit.getCacheKey(), adUnit);
        }
        mainHandler.post(() -> {
            AdLoadEventListener adLoadEventListener = LorvoRoAds.getAppropriateAdLoadEventListener(adUnit);
            if (adLoadEventListener != null) {
                adLoadEventListener.onAdLoaded(new AdData(adUnit));
            }
        });
    }

    public @Nullable AdUnit getAdUnit(@NonNull String adUnitID) {
        return getAdUnit(adUnitID, false);
    }

    public @Nullable AdUnit getAdUnit(@NonNull String adUnitID, boolean rewarded) {
        synchronized (lock) {
            // The emptiness check only short-circuits the lookup; an empty map and a missing key
            // both return null.
            if (!adUnits.isEmpty()) {
                return adUnits.get(AdUnit.getCacheKeyStatic(adUnitID, rewarded));
            }
        }
        return null;
    }

    public @Nullable AdUnit consumeAdUnit(@NonNull String adUnitID) {
        return consumeAdUnit(adUnitID, false);
    }

    /**
     * Removes the unit as it returns it, so a second consume for the same key returns null until a
     * new load stores another unit.
     */
    public @Nullable AdUnit consumeAdUnit(@NonNull String adUnitID, boolean rewarded) {
        synchronized (lock) {
            if (!adUnits.isEmpty()) {
                return adUnits.remove(AdUnit.getCacheKeyStatic(adUnitID, rewarded));
            }
        }
        return null;
    }

    public boolean hasAdUnit(@NonNull String adUnitID) {
        return hasAdUnit(adUnitID, false);
    }

    public boolean hasAdUnit(@NonNull String adUnitID, boolean rewarded) {
        synchronized (lock) {
            return adUnits.containsKey(AdUnit.getCacheKeyStatic(adUnitID, rewarded));
        }
    }

    /**
     * Removes whatever is stored under this unit's cache key, even if that entry is a different
     * instance.
     */
    public void removeAdUnit(@Nullable AdUnit adUnit) {
        if (adUnit == null) return;
        synchronized (lock) {
            adUnits.remove(adUnit.getCacheKey());
        }
    }

    /**
     * Does not change `generation`, so tasks that are still running can still add their units
     * after this flush; clearing the in-flight keys also lets new loads for those keys start at
     * once.
     */
    public void flushAllAds() {
        synchronized (lock) {
            adUnits.clear();
            flushInFlightRequests();
        }
    }

    /**
     * The replacement pool is created before taking the lock, and the `finally` installs it even
     * if the flush throws. The old pool is interrupted and given up to two seconds to finish.
     */
    public void hardFlushAllAds() {
        ExecutorService replacementExecutor = Executors.newFixedThreadPool(8);
        ExecutorService oldExecutor;
        synchronized (lock) {
            oldExecutor = executor;
            executor = null;
            generation++;
        }
        if (oldExecutor != null && !oldExecutor.isShutdown()) {
            oldExecutor.shutdownNow();
            try {
                oldExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                // Restores the interrupt flag that `awaitTermination` cleared, so callers further
                // up can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        try {
            flushAllAds();
        } finally {
            synchronized (lock) {
                executor = replacementExecutor;
            }
        }
    }

    private void startInFlightRequest(@NonNull String requestKey) {
        synchronized (lock) {
            inFlightAdRequests.add(requestKey);
        }
    }

    private void completeInFlightRequest(@NonNull String requestKey) {
        synchronized (lock) {
            inFlightAdRequests.remove(requestKey);
        }
    }

    private boolean isRequestInFlight(@NonNull String requestKey) {
        synchronized (lock) {
            return inFlightAdRequests.contains(requestKey);
        }
    }

    private void flushInFlightRequests() {
        synchronized (lock) {
            inFlightAdRequests.clear();
        }
    }

    /**
     * A cached unit gets a fresh `onAdLoaded` post without any download. A key already in flight
     * returns silently, because the running task will post the outcome.
     */
    public void loadAdToCache(@NonNull String adUnitID, @NonNull String adType, boolean mustBeRewarded) {
        if (adUnitID == null || adUnitID.isEmpty() || adType == null || adType.isEmpty()) {
            Log.e(TAG, "Attempted to load an ad without an Ad Unit ID or Ad Type. Aborting.");
            return;
        }

        AdUnit cached = getAdUnit(adUnitID, mustBeRewarded);
        if (cached != null) {
            mainHandler.post(() -> {
                AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(cached);
                if (listener != null) listener.onAdLoaded(new AdData(cached));
            });
            return;
        }

        String requestKey = AdUnit.getCacheKeyStatic(adUnitID, mustBeRewarded);
        if (isRequestInFlight(requestKey)) {
            return;
        }

        // `preloadAdsIfNeeded` checks again because another thread may have cached or started the
        // same key since the checks above.
        preloadAdsIfNeeded(adUnitID, adType, mustBeRewarded);
    }

    private void preloadAdsIfNeeded(@NonNull String adUnitID, @NonNull String adType, boolean mustBeRewarded) {
        String requestKey = AdUnit.getCacheKeyStatic(adUnitID, mustBeRewarded);
        if (isRequestInFlight(requestKey) || hasAdUnit(adUnitID, mustBeRewarded)) {
            return;
        }

        // The key is marked before the executor is checked, so each early exit below must release
        // it; the shutdown branch and the rejection branch both do.
        startInFlightRequest(requestKey);
        final ExecutorService currentExecutor;
        synchronized (lock) {
            currentExecutor = executor;
        }
        if (currentExecutor == null || currentExecutor.isShutdown()) {
            Log.e(TAG, "Executor is shutdown, cannot submit preload task");
            completeInFlightRequest(requestKey);
            return;
        }

        final int taskGeneration;
        synchronized (lock) {
            taskGeneration = generation;
        }

        try {
            currentExecutor.submit(() -> {
                try {
                    // Reads `currentOrientation` when the task runs, not when it was submitted.
                    JSONObject adReq = AdsGlue.getCrossPromoAdRequestBody(adUnitID, adType, currentOrientation, mustBeRewarded);
                    // The interrupt check catches `shutdownNow` from a hard flush or shutdown.
                    // Returning here still reaches the `finally` that releases the key.
                    if (Thread.currentThread().isInterrupted() || hasAdUnit(adUnitID, mustBeRewarded)) return;

                    AdUnit downloadedAdUnit = adDownloader.fetchAndCacheAdUnit(currentOrientation, adReq);
                    // When the download returns null and this flag is true, no error callback is
                    // posted.
                    boolean lastExitWasSafe = adDownloader.wasLastExitSafe();

                    if (downloadedAdUnit != null) {
                        // Drop results from tasks started before a hard flush
                        synchronized (lock) {
                            // Compares the generation captured at submit with the current one
                            // under the lock, so a unit fetched before a hard flush is not cached.
                            if (taskGeneration != generation) return;
                        }
                        addVerifiedAdUnitToCache(downloadedAdUnit);
                    } else if (!lastExitWasSafe) {
                        Log.e(TAG, "Error loading ad! Failed to load and cache ad unit.");
                        mainHandler.post(() -> {
                            // A temporary unit built from the request parameters lets the listener
                            // lookup and `AdData` work even though nothing was downloaded.
                            AdUnit tempAdUnit = new AdUnit(adUnitID, adType, mustBeRewarded);
                            AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(tempAdUnit);
                            if (listener != null) listener.onAdLoadError("Error loading ad! Failed to load and cache ad unit.", new AdData(tempAdUnit));
                        });
                    }
                } catch (Exception executionError) {
                    Log.e(TAG, "Error loading ad! Ad loading execution failure.", executionError);
                    mainHandler.post(() -> {
                        AdUnit tempAdUnit = new AdUnit(adUnitID, adType, mustBeRewarded);
                        AdLoadEventListener listener = LorvoRoAds.getAppropriateAdLoadEventListener(tempAdUnit);
                        if (listener != null) listener.onAdLoadError("Error loading ad! Ad loading execution failure.", new AdData(tempAdUnit));
                    });
                } finally {
                    // Runs on every path, including the early returns, so a key cannot stay marked
                    // in flight after its task ends.
                    completeInFlightRequest(requestKey);
                }
            });
        } catch (RejectedExecutionException e) {
            // `submit` can still reject the task if the pool was shut down between the check above
            // and this call.
            Log.e(TAG, "Preloading task rejected because executor is shut down.", e);
            completeInFlightRequest(requestKey);
        }
    }

    // --- Minimal helpers for safe HTML rendering ---

    // Escape user-provided text before injecting into HTML
    private static String htmlEscape(String s) {
        // `&` is replaced first so that entities added by the later replacements are not escaped
        // again. For example, "a<b" becomes "a&lt;b", whereas escaping `&` last would turn it into
        // "a&amp;lt;b".
        if (s == null) return "";
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // Process HTML template for ad display (media URLs, text fields and ids)
    public @NonNull String processHtmlTemplate(@NonNull AdUnit adUnit) {
        // Both a missing template and any exception during processing give an empty string rather
        // than null.
        try {
            // Placeholders are replaced literally at every occurrence. The `(?is)` pattern matches
            // across newlines and, being lazy, stops at the first closing video tag, and
            // `replaceFirst` swaps only the first matching element. The `\1` back-reference
            // requires the same quote character on both sides of "adVideo".
            String adTemplate = adUnit.getAdTemplate();
            if (adTemplate == null || adTemplate.isEmpty()) {
                Log.e(TAG, "Ad unit was missing HTML ad template: " + adUnit.getAdID());
                return "";
            }

            // Mustache-free replacement
            adTemplate = adTemplate
                    // media
                    .replace("<%= videoSrc %>", htmlEscape(adUnit.getMediaURL()))
                    .replace("<%= iconSrc %>", htmlEscape(adUnit.getAppIcon()))
                    // text fields
                    .replace("<%= titleText %>", htmlEscape(adUnit.getAppName()))
                    .replace("<%= subtitleText %>", htmlEscape(adUnit.getAppSubtitle()))
                    .replace("<%= callToActionText %>", htmlEscape(adUnit.getCTA()))
                    // ids
                    .replace("<%= bundleID %>", htmlEscape(adUnit.getBundle()))
                    .replace("<%= adUnitID %>", htmlEscape(adUnit.getAdUnitID()))

                    // Replace the <video id="adVideo"> element with a host div for the native player.
                    .replaceFirst("(?is)<video[^>]*id=[\"']adVideo[\"'][^>]*>.*?</video>",
                            "<div id=\"nativePlayerHost\" style=\"width:100%;height:100%;\"></div>")

                    // Rewrite `document.getElementById("adVideo")` (and similar) to the native shim.
                    .replaceAll("(?i)document\\s*\\.\\s*getElementById\\s*\\(\\s*([\"'])adVideo\\1\\s*\\)",
                            "window.NativeVideoShim");

            return adTemplate;
        } catch (Exception e) {
            Log.e(TAG, "Error processing HTML template for ad unit: " + adUnit.getAdID(), e);
            return "";
        }
    }

    /**
     * Does not null or replace the executor, so after this call `preloadAdsIfNeeded` sees a
     * shut-down pool and refuses new tasks until `hardFlushAllAds` installs a new one.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "Executor termination interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}
