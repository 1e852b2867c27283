/*
 * Plays a stream URL from the launching intent full-screen, with a title overlay that fades out
 * and a centred error message. onCreate builds the view tree in code, creates the player and calls
 * start. start resolves HTTP redirects on GlassNet.POOL, then loads the final URL on the main
 * thread. After each load, the watch runnable polls the player's error state: a failing URL ending
 * in ".ts" is retried once as ".m3u8", otherwise the error text is shown and polling stops. url
 * and retried are shared between start and watch, and onDestroy clears all posted work.
 */
package com.milerix.ultra.glass;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.net.HttpURLConnection;
import java.net.URL;

/** Full-screen ExoPlayer with a "Glass" title overlay. */
public class GlassPlayerActivity extends Activity {

    /**
     * Intent extra keys: without EXTRA_URL start does nothing and only the overlay is shown;
     * EXTRA_TITLE and EXTRA_SUB are optional.
     */
    public static final String EXTRA_URL = "glass_url";
    public static final String EXTRA_TITLE = "glass_title";
    public static final String EXTRA_SUB = "glass_sub";

    private Player player;
    private TextView info;
    private TextView error;
    /**
     * All delayed UI work, including the overlay fade and watch, is posted here so onDestroy can
     * cancel it in one call.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String url;
    /**
     * Limits the ".ts" to ".m3u8" fallback to a single attempt for the life of the activity.
     */
    private boolean retried;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        url = getIntent().getStringExtra(EXTRA_URL);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        StyledPlayerView pv = new StyledPlayerView(this);
        root.addView(pv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Glass top bar
        info = new TextView(this);
        info.setTextColor(0xFFFFFFFF);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        info.setTypeface(Typeface.DEFAULT_BOLD);
        info.setShadowLayer(8f, 0, 2, 0xCC000000);
        // 24 dp converted to pixels, e.g. a density of 2.0 gives 48 px on every side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        info.setPadding(pad, pad, pad, pad);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String sub = getIntent().getStringExtra(EXTRA_SUB);
        // With no title but a subtitle, the text starts with a blank line; with no subtitle, only
        // the title (or nothing) is shown.
        info.setText((title == null ? "" : title) + (sub != null ? "\n" + sub : ""));
        // Fades from mostly opaque black at the top to transparent, keeping the white text
        // readable over bright video.
        info.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xCC000000, 0x00000000}));
        root.addView(info, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        error = new TextView(this);
        error.setTextColor(0xFFFFB4C0);
        error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        error.setGravity(Gravity.CENTER);
        error.setVisibility(View.GONE);
        root.addView(error, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(root);

        // Any failure while building the player is shown as text, and player stays null, so start,
        // watch and the lifecycle methods skip their player work.
        try {
            player = new ExoPlayer.Builder(this).build();
            pv.setPlayer(player);
            pv.setUseController(true);   // standard on-screen controls (play/pause/seek)
            start();
        } catch (Throwable t) {
            error.setText("Player error: " + t.getMessage());
            error.setVisibility(View.VISIBLE);
        }

        // Only alpha changes, five seconds after creation, so the faded bar still takes its place
        // in the layout.
        ui.postDelayed(() -> info.animate().alpha(0f).setDuration(600).start(), 5000);
    }

    private void start() {
        if (player == null || url == null) return;
        // Captured so that a later change of url by watch cannot alter the address this pass
        // resolves.
        final String target = url;
        GlassNet.POOL.execute(() -> {
            // Resolve redirects ourselves before handing the URL to ExoPlayer.
            final String finalUrl = resolve(target);
            ui.post(() -> {
                // Redirect resolution can finish after the activity is finishing or destroyed;
                // onDestroy nulls player, so late results are dropped.
                if (player == null || isFinishing()) return;
                player.setMediaItem(MediaItem.fromUri(finalUrl));
                player.prepare();
                player.setPlayWhenReady(true);
                // Removing first keeps a single watch chain alive; a retry's watch stops polling
                // and this load starts it again.
                ui.removeCallbacks(watch);
                ui.postDelayed(watch, 1500);
            });
        });
    }

    /** Follow redirects (up to 6) and return the final URL. */
    private static String resolve(String start) {
        // Each non-redirect status, missing Location or exception returns the URL reached so far,
        // so the player always gets something to try; after six hops the sixth Location is
        // returned unchecked.
        String u = start;
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(u).openConnection();
                // Redirects are handled by hand so each Location can be resolved and followed
                // here.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ExoPlayerLib/2.18.6");
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    if (loc == null) return u;
                    // A relative Location such as "/b/c.m3u8" is resolved against the current URL,
                    // keeping its scheme and host.
                    u = new URL(new URL(u), loc).toString();
                } else {
                    return u;
                }
            } catch (Exception e) {
                return u;
            } finally {
                // Each hop's connection is closed before the next one opens or the method returns.
                if (c != null) c.disconnect();
            }
        }
        return u;
    }

    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            try {
                boolean failed = player.getPlayerError() != null;
                if (failed) {
                    // For example "chan.ts" becomes "chan.m3u8" and start runs again, which polls
                    // once the new URL is loaded; any other failure, or a second failure, falls
                    // through to the message.
                    if (!retried && url != null && url.endsWith(".ts")) {
                        retried = true;
                        url = url.substring(0, url.length() - 3) + ".m3u8";
                        start();
                        return;
                    } else {
                        error.setText("This channel is not available right now.\nPress BACK and try another channel.");
                        error.setVisibility(View.VISIBLE);
                        // Returning here without reposting ends the polling loop.
                        return;
                    }
                }
            } catch (Throwable ignored) {}
            ui.postDelayed(this, 700);
        }
    };

    /**
     * Pausing only stops playback; the player and its loaded media are kept until onDestroy.
     */
    @Override protected void onPause() { super.onPause(); if (player != null) player.setPlayWhenReady(false); }
    @Override protected void onResume() { super.onResume(); if (player != null) player.setPlayWhenReady(true); }
    @Override protected void onDestroy() {
        // Callbacks are cancelled before release so neither watch nor the fade runs against a
        // released player.
        ui.removeCallbacksAndMessages(null);
        if (player != null) { try { player.release(); } catch (Throwable ignored) {} player = null; }
        super.onDestroy();
    }
}
