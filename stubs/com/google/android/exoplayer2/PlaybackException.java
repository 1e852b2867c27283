/*
 * A stand-in for ExoPlayer 2's PlaybackException (ExoPlayer 2 is not served by Maven Central, and
 * a media player is a renderer). The codes are ExoPlayer's own for the two failures the stand-in
 * can see: a connection that fails and an HTTP status of 400 or more.
 */
package com.google.android.exoplayer2;

public class PlaybackException extends Exception {

    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
