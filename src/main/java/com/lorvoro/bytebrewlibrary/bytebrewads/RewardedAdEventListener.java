package com.lorvoro.bytebrewlibrary.bytebrewads;

/*
  An AdEventListener that is also told, once, when a rewarded Ad grants its reward.
 */
public interface RewardedAdEventListener extends AdEventListener {

    void onAdRewarded(AdData adData);
}
