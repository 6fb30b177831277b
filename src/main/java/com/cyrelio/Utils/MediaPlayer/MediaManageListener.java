/*
 * Receives the recorded audio bytes, playback state changes and error text that MediaManager
 * reports while recording or playing.
 */
package com.cyrelio.Utils.MediaPlayer;

public interface MediaManageListener
{
public void onRecFinished(byte[] rec_data);
public void onRecFailed(String error);
public void onPlayCompleted();
public void onPlayFailed(String error);
public void onPlayStarted();
public void onPlayPaused();
public void onPlayStopped();
public void onOutOfMemoryOccurred(String error);
}
