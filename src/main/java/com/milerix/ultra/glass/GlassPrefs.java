/*
 * Keeps the Glass preference file name and home layout names, and keeps the chosen layout as a
 * "theme_<n>" string under "app_themes" in the "PREF" file, which both theme and setTheme use.
 */
package com.milerix.ultra.glass;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared preferences for the glass UI. */
public final class GlassPrefs {

    private GlassPrefs() {}

    public static final String FILE = "glass_prefs";

    /** Number of Glass home layouts. */
    public static final int THEME_COUNT = 7;

    /**
     * Entry i names layout number i + 1, so the array has THEME_COUNT entries.
     */
    public static final String[] THEME_NAMES = {
            "Tile Grid",
            "Live Tile + Recently Added",
            "Sidebar + Movie Backdrop",
            "Hero + Trending",
            "Sidebar + Recently Added",
            "Full Glass Cinematic",
            "Sidebar + Live Sports"
    };

    public static SharedPreferences sp(Context c) {
        // The application context is used so no activity is held by the returned preferences.
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Glass layout shown on Home: 1..THEME_COUNT (defaults to 1 — Tile Grid). */
    public static int theme(Context c) {
        try {
            String stored = c.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                    .getString("app_themes", "");
            if (stored != null && stored.startsWith("theme_")) {
                // For example "theme_3" gives layout 4; an index outside 0..6, a non-number or a
                // missing value all end at the default of 1.
                int idx = Integer.parseInt(stored.substring("theme_".length()).trim());
                if (idx >= 0 && idx < THEME_COUNT) return idx + 1;
            }
        } catch (Exception ignored) {}
        return 1;
    }

    /** Save the Home layout. Glass layouts are 1..THEME_COUNT. */
    public static void setTheme(Context c, int t) {
        c.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putString("app_themes", "theme_" + (t - 1)).apply();
    }
}
