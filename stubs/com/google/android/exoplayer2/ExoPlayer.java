/*
 * A stand-in for ExoPlayer 2's ExoPlayer and its Builder. ExoPlayer 2 is not served by Maven
 * Central, and a media player is a renderer, so this one decodes nothing: prepare() opens the media
 * URL on its own thread (a GET that reads a first chunk), and a refused connection, any other
 * exception or an HTTP status of 400 or more becomes getPlayerError().
 */
package com.google.android.exoplayer2;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ExoPlayer extends Player {

    final class Builder {
        public Builder(Context context) {
            if (context == null) throw new NullPointerException("context");
        }

        public ExoPlayer build() {
            return new Impl();
        }
    }

    final class Impl implements ExoPlayer {
        private volatile MediaItem item;
        private volatile PlaybackException error;
        private volatile boolean playWhenReady, released;

        private Impl() {}

        @Override public void setMediaItem(MediaItem mediaItem) {
            item = mediaItem;
            error = null;
        }

        @Override public void prepare() {
            final MediaItem m = item;
            if (m == null || released) return;
            error = null;
            Thread t = new Thread(() -> open(m), "exoplayer-stand-in");
            t.setDaemon(true);
            t.start();
        }

        private void open(MediaItem m) {
            HttpURLConnection c = null;
            PlaybackException failure = null;
            try {
                c = (HttpURLConnection) new URL(m.uri).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                int code = c.getResponseCode();
                if (code >= 400) {
                    failure = new PlaybackException("Response code: " + code, null,
                            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
                } else {
                    try (InputStream in = c.getInputStream()) {
                        if (in.read(new byte[4096]) < 0) throw new IOException("empty media");
                    }
                }
            } catch (Exception e) {
                failure = new PlaybackException("Source error: " + e, e,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            } finally {
                if (c != null) c.disconnect();
            }
            // A result for an item that was replaced or released meanwhile is dropped.
            if (failure != null && item == m && !released) error = failure;
        }

        @Override public void setPlayWhenReady(boolean playWhenReady) {
            this.playWhenReady = playWhenReady;
        }

        @Override public PlaybackException getPlayerError() {
            return error;
        }

        @Override public void release() {
            released = true;
            item = null;
        }
    }
}
