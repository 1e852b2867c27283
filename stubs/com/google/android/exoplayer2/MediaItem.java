/*
 * A stand-in for ExoPlayer 2's MediaItem (ExoPlayer 2 is not served by Maven Central, and a media
 * player is a renderer): it only holds the address to play.
 */
package com.google.android.exoplayer2;

public final class MediaItem {

    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
