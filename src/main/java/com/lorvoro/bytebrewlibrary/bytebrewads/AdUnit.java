package com.lorvoro.bytebrewlibrary.bytebrewads;

import org.json.JSONObject;

/*
  One Ad as the ad server describes it, kept as its raw JSON.
 */
class AdUnit {

    private final JSONObject json;

    AdUnit(JSONObject json) {
        this.json = json;
    }

    public boolean isRewardedAd() {
        return json.optBoolean("rewarded", false);
    }

    /**
     * The app store URL of the advertised app; never null, empty when the Ad names none.
     */
    public String getAppStore() {
        return json.optString("appStore", "");
    }

    /**
     * The reporting URL for an event such as "view" or "click"; empty when the Ad has none.
     */
    public String getEventURL(String event) {
        JSONObject eventURLs = json.optJSONObject("eventURLs");
        return eventURLs == null ? "" : eventURLs.optString(event, "");
    }
}
