package com.lorvoro.bytebrewlibrary.bytebrewads;

/*
  The native video player that a rewarded creative controls from JavaScript.
 */
public interface NativeVideoController {

    void play();

    void pause();

    void setMuted(boolean muted);
}
