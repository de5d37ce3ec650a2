package com.lorvoro.bytebrewlibrary.bytebrewads;

/*
  Receives the events of a full screen Ad on the main thread. Handed in by AdBridge's caller.
 */
public interface AdEventListener {

    void onAdCompleted(AdData adData);

    void onAdClicked(AdData adData);

    void onAdDismissed(AdData adData);

    void onAdError(String error, AdData adData);
}
