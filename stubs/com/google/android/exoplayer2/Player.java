/*
 * A stand-in for ExoPlayer 2's Player interface: ExoPlayer 2 is not served by Maven Central, and a
 * media player is a renderer, so this plain stand-in keeps only the calls the player screen makes.
 */
package com.google.android.exoplayer2;

public interface Player {

    void setMediaItem(MediaItem mediaItem);

    /** Starts opening the media item off the calling thread. */
    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    /** The error that stopped the last prepared item, or null. */
    PlaybackException getPlayerError();

    void release();
}
