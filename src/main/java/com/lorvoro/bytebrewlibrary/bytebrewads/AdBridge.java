package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/*
  This class is for communicating between a full screen Ad and their parent activity.

  JavaScript calls arrive on web threads; all work is posted to the main thread.
 */
class AdBridge {

    private static final String TAG = "AdBridge";
    private final Context context;
    private final AdEventListener adEventListener;
    private final Runnable closeAdCallback;
    private final AdData adData;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Raw ad unit used for firing internal reporting URLs (click/view/etc.).
     * May be null.
     */
    private final AdUnit rawAdUnit;

    /**
     * Optional controller for rewarded video sync (play/pause/mute).
     * Only needed when rewarded creatives rely on JS to control the native player.
     */
    private final NativeVideoController nativeVideoController;

    /**
     * Prevents double-grant if a creative signals completion multiple times.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);

    public AdBridge(Context context, AdEventListener adEventListener, Runnable closeAdCallback, AdData adData, AdUnit rawAdUnit) {
        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        this.nativeVideoController = null;
    }

    public AdBridge(Context context, AdEventListener adEventListener, Runnable closeAdCallback, AdData adData, AdUnit rawAdUnit, NativeVideoController nativeVideoController) {
        this.context = context;
        this.adEventListener = adEventListener;
        this.closeAdCallback = closeAdCallback;
        this.adData = adData;
        this.rawAdUnit = rawAdUnit;
        this.nativeVideoController = nativeVideoController;
    }

    private boolean isRewardedAd() {
        return rawAdUnit != null && rawAdUnit.isRewardedAd();
    }

    private void grantRewardIfNeeded() {
        if (!isRewardedAd()) return;
        // Only grant once
        if (!rewardGranted.compareAndSet(false, true)) return;

        // Invoke on main so rewarded listeners can safely touch UI.
        mainHandler.post(() -> {
            if (adEventListener != null && adEventListener instanceof RewardedAdEventListener) {
                ((RewardedAdEventListener) adEventListener).onAdRewarded(adData);
            }
        });
    }

    @JavascriptInterface
    public void adImpression() {
    }

    @JavascriptInterface
    public void adTwoSeconds() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view");
        });
    }

    @JavascriptInterface
    public void adFirstQuartile() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_firstquarter");
        });
    }

    @JavascriptInterface
    public void adMidpoint() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_midway");
        });
    }

    @JavascriptInterface
    public void adThirdQuartile() {
        mainHandler.post(() -> {
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_lastquarter");
        });
    }

    @JavascriptInterface
    public void adCompleted() {
        mainHandler.post(() -> {
            // Notify listener first.
            if (adEventListener != null) {
                adEventListener.onAdCompleted(adData);
            }

            // Completion does not dismiss the ad; adDismissed() closes it.
            grantRewardIfNeeded();

            // Fire native-side completion tracking
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "view_completed");
        });
    }

    @JavascriptInterface
    public void adClicked() {
        mainHandler.post(() -> {
            if (adEventListener != null) {
                adEventListener.onAdClicked(adData);
            }
            // Fire native-side click tracking
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "click");
        });
    }

    @JavascriptInterface
    public void adSkipped() {
        // Unsupported signal; intentionally a no-op.
    }

    @JavascriptInterface
    public void adDismissed() {
        mainHandler.post(() -> {
            // Closing before completion grants no reward; only adCompleted() does.
            // Notify SDK listeners first
            if (adEventListener != null) {
                adEventListener.onAdDismissed(adData);
            }
            // Tell the renderer/host to actually close UI (dialog/overlay)
            if (closeAdCallback != null) {
                closeAdCallback.run();
            }
            // Fire native-side dismiss tracking only
            AdEventDispatcher.getInstance().dispatchAdEvent(rawAdUnit, "closed");
        });
    }

    @JavascriptInterface
    public void adError(String error) {
        mainHandler.post(() -> {
            if (adEventListener != null) {
                adEventListener.onAdError(error, adData);
            }
            // Also tell renderer/host to close UI on JS-side error as well
            if (closeAdCallback != null) {
                closeAdCallback.run();
            }
        });
    }

    @JavascriptInterface
    public void adFeedback(String message) {
    }

    @JavascriptInterface
    public void adInfoClick() {
    }

    @JavascriptInterface
    public void adPrivacyPolicyClick() {
    }

    @JavascriptInterface
    public void openGenericUrl(String rawURL) {
        mainHandler.post(() -> {
            if (rawURL == null) {
                return;
            }

            try {
                final String url = rawURL.trim();

                // Minimal gating: only allow generic web links.
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app can handle URL: " + url, e);
                } catch (Exception e) {
                    Log.e(TAG, "Error opening URL: " + url, e);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error validating or opening rawURL with message '" + e.getMessage() + "': " + rawURL);
            }
        });
    }

    @JavascriptInterface
    public void openUrl(String rawURL) {
        mainHandler.post(() -> {
            try {
                // Prefer the ad unit's app store URL; fall back to the given one.
                String url = rawURL;
                if (rawAdUnit != null && !rawAdUnit.getAppStore().isEmpty()) {
                    url = rawAdUnit.getAppStore();
                }

                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Log.e(TAG, "No Activity found to handle the URL: " + url);
                    }
                } else {
                    Log.e(TAG, "Invalid URL: " + url);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in openUrl '" + e.getMessage() + "': " + rawURL);
            }
        });
    }

    // ------------------------------
    // Rewarded video sync (JS -> native)
    // ------------------------------

    @JavascriptInterface
    public void videoRequestPlay() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) {
                nativeVideoController.play();
            }
        });
    }

    @JavascriptInterface
    public void videoRequestPause() {
        mainHandler.post(() -> {
            if (nativeVideoController != null) {
                nativeVideoController.pause();
            }
        });
    }

    @JavascriptInterface
    public void videoSetMuted(boolean muted) {
        mainHandler.post(() -> {
            if (nativeVideoController != null) {
                nativeVideoController.setMuted(muted);
            }
        });
    }

}
