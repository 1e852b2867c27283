/*
 * Fetches a list of promotional banners from a JSON endpoint and keeps the raw response body in
 * shared preferences under "banners_json", with the fetch time under "banners_at". refresh runs
 * the download on GlassNet.POOL, checks the body is a JSON object, stores it, and posts the
 * caller's Runnable on the main thread only when the text changed. cached parses whatever body is
 * stored, so it can be called at any time and again after that callback to get the new set.
 * Relative image paths are resolved against the directory of the current endpoint.
 */
package com.milerix.ultra.glass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvavo.niceibo.mURL;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GlassBanners {
// ================================================================
// Glass Banners. The endpoint comes from the "banners_url" pref
// when set, otherwise it is derived from the panel host.
// ================================================================

public static final class Banner {
    /**
     * After parse, image and portrait hold the values resolved by abs, or "" when the JSON has
     * none.
     */
    public String image;
    public String portrait;
    public String title;
    /**
     * parse trims and lowercases this and uses "none" when the key is missing, so hasAction can
     * compare it directly.
     */
    public String action;
    public String url;
    /** Landscape by default, portrait when asked for and the banner
     *  actually ships a portrait cover. */
    String imageFor(boolean portraitMode) {
        return portraitMode && GlassItem.notEmpty(portrait) ? portrait : image;
    }

    boolean hasAction() {
        // parse has already lowercased the value, so "NONE" in the JSON also counts as no action.
        return action != null && !action.isEmpty() && !"none".equals(action);
    }
}

private static final String TAG = "GlassBanners";
/**
 * 5 minutes, that is 300000 ms between successful fetches.
 */
private static final long TTL = 5 * 60 * 1000L;
/**
 * True while a download is in flight, so overlapping refresh calls return early; finally clears it
 * even when the fetch fails.
 */
private static volatile boolean refreshing;

private GlassBanners() {}

/**
 * The "banners_url" pref wins when it starts with "http". Otherwise the panel URL gets
 * "api/banners.php" appended after a slash, so ".../panel" becomes ".../panel/api/banners.php".
 * Returns null when neither source works; refresh then does nothing.
 */
private static String endpoint(Context ctx) {
    String u = GlassPrefs.sp(ctx).getString("banners_url", "");
    if (u != null && u.startsWith("http")) return u;
    try {
        String p = mURL.mPanelURL;
        if (p != null && p.startsWith("http")) {
            if (!p.endsWith("/")) p = p + "/";
            return p + "api/banners.php";
        }
    } catch (Throwable ignored) { }
    return null;
}

/** The cached set; empty list when there is nothing to show. */
public static List<Banner> cached(Context ctx) {
    // Before the first successful fetch the stored body is "", which gives an empty list.
    return parse(GlassPrefs.sp(ctx).getString("banners_json", ""), endpoint(ctx));
}

/** Fetches the banners off the UI thread, throttled by TTL. Posts
 *  {@code refreshed} on the main thread when the body changed. */
public static void refresh(Context ctx, final Runnable refreshed) {
    final SharedPreferences sp = GlassPrefs.sp(ctx);
    if (refreshing) return;
    // "banners_at" defaults to 0, so the very first call always passes this check.
    if (System.currentTimeMillis() - sp.getLong("banners_at", 0) < TTL) return;
    final String url = endpoint(ctx);
    if (url == null) return;
    // Set before the task is queued so a second call made meanwhile stops at the check above.
    refreshing = true;
    GlassNet.POOL.execute(() -> {
        try {
            // The "t" parameter is the current minute number, so requests within the same minute
            // share one URL. "&" is used when the endpoint already has a query.
            String body = GlassNet.get(url + (url.contains("?") ? "&" : "?") + "t="
                    + System.currentTimeMillis() / 60_000L, 10_000).trim();
            // Throws for anything that is not a JSON object, jumping to the catch before the
            // stored body is overwritten.
            new JSONObject(body);   // must be JSON
            String old = sp.getString("banners_json", "");
            sp.edit().putString("banners_json", body)
                    .putLong("banners_at", System.currentTimeMillis()).apply();
            // The timestamp is updated on every successful fetch, but the callback runs only for a
            // changed body.
            if (!body.equals(old) && refreshed != null) {
                new Handler(Looper.getMainLooper()).post(refreshed);
            }
        } catch (Throwable t) {
            Log.w(TAG, "banners: " + t);
            // Back-off: storing now - TTL + 60000 makes the elapsed time reach TTL after one
            // minute, so a failed fetch is retried in 1 minute instead of 5.
            sp.edit().putLong("banners_at", System.currentTimeMillis() - TTL + 60_000L).apply();
        } finally {
            refreshing = false;
        }
    });
}

/**
 * Returns an empty list for an empty body, a root "enabled" other than 1, or a missing "banners"
 * array. On a parse error it returns the banners added before the error.
 */
static List<Banner> parse(String json, String endpointUrl) {
    List<Banner> out = new ArrayList<>();
    if (json == null || json.isEmpty()) return out;
    try {
        JSONObject root = new JSONObject(json);
        // A missing "enabled" counts as 1. Only an explicit other value hides the whole set.
        if (root.optInt("enabled", 1) != 1) return out;
        JSONArray arr = root.optJSONArray("banners");
        if (arr == null) return out;
        // Relative images resolve against the endpoint's own directory.
        String base = endpointUrl == null ? "" : endpointUrl.substring(
                0, endpointUrl.lastIndexOf('/') + 1);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject b = arr.optJSONObject(i);
            if (b == null || b.optInt("enabled", 1) != 1) continue;
            Banner bn = new Banner();
            // With endpoint ".../api/banners.php" the base is ".../api/", so image "/img/a.jpg"
            // becomes ".../api/img/a.jpg". The leading slash is dropped, so the path never
            // resolves to the host root.
            bn.image = abs(base, b.optString("image", ""));
            // No image = no card.
            if (!GlassItem.notEmpty(bn.image)) continue;
            bn.portrait = abs(base, b.optString("portrait", ""));
            bn.title = b.optString("title", "").trim();
            // Locale.US keeps the lowercasing independent of the device language.
            bn.action = b.optString("action", "none").trim().toLowerCase(Locale.US);
            bn.url = b.optString("url", "").trim();
            out.add(bn);
        }
    } catch (Throwable e) { Log.w(TAG, "parse: " + e); }
    return out;
}

/**
 * null and blank values become "", values starting with "http" are kept as they are, and
 * everything else is appended to base. With no endpoint, base is "" and the path stays relative.
 */
private static String abs(String base, String v) {
    if (v == null) return "";
    v = v.trim();
    if (v.isEmpty() || v.startsWith("http")) return v;
    return base + (v.startsWith("/") ? v.substring(1) : v);
}
}
