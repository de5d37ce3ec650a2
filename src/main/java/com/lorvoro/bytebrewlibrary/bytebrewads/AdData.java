package com.lorvoro.bytebrewlibrary.bytebrewads;

/*
  What listeners are handed about the Ad an event belongs to.
 */
public class AdData {

    private final AdUnit adUnit;

    AdData(AdUnit adUnit) {
        this.adUnit = adUnit;
    }
}
