/*
 * Network helpers for the glass screens. POOL runs every background task; get is a plain GET that
 * returns the body as text and throws on failure or an HTTP status of 400 or more. enrich asks the
 * Xtream-style playlist server for a title's details and fills only what the item lacks. The
 * weather comes from an IP place look-up and an Open-Meteo-style forecast (both URLs are static
 * settings) and is kept in GlassPrefs as JSON, fresh for 30 minutes.
 */
package com.milerix.ultra.glass;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class GlassNet {

    private GlassNet() {}

    /** IP place look-up answering {"city","lat","lon"}. */
    public static String PLACE_URL = "http://ip-api.com/json";
    /** Open-Meteo forecast endpoint; the query is appended by fetchWeather. */
    public static String FORECAST_URL = "https://api.open-meteo.com/v1/forecast";

    private static final long WEATHER_TTL = 30L * 60 * 1000;

    static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "glass-net");
        t.setDaemon(true);
        return t;
    });

    static String get(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + url);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /** "scheme://host[:port]" of a server URL, or null when it does not parse. */
    static String base(String serverUrl) {
        if (serverUrl == null || serverUrl.trim().isEmpty()) return null;
        try {
            URL u = new URL(serverUrl.trim());
            if (u.getHost() == null || u.getHost().isEmpty()) return null;
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() >= 0 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            return null;
        }
    }

    /** Fills the item's missing details from get_vod_info / get_series_info; never throws. */
    static void enrich(GlassItem item, String url, String user, String pass) {
        String b = base(url);
        if (item == null || b == null || item.kind > 1 || !GlassItem.notEmpty(item.id)) return;
        try {
            String q = b + "/player_api.php?username=" + enc(user) + "&password=" + enc(pass)
                    + (item.kind == 0 ? "&action=get_vod_info&vod_id=" : "&action=get_series_info&series_id=")
                    + enc(item.id);
            JSONObject info = new JSONObject(get(q, 10000)).optJSONObject("info");
            // An unknown id answers "info":[], which is no object: the item stays as it was.
            if (info == null) return;
            String plot = text(info, "plot", "description");
            String genre = text(info, "genre", null);
            String year = text(info, "releasedate", "releaseDate");
            String duration = text(info, "duration", null);
            String minutes = text(info, "episode_run_time", null);
            if (duration == null && minutes != null && minutes.matches("[0-9]+")) {
                int m = Integer.parseInt(minutes);
                duration = m / 60 + ":" + String.format(Locale.US, "%02d", m % 60);
            }
            String rating = text(info, "rating", null);
            String backdrop = null;
            Object bd = info.opt("backdrop_path");
            if (bd instanceof JSONArray) {
                JSONArray a = (JSONArray) bd;
                for (int i = 0; i < a.length() && backdrop == null; i++) {
                    String s = a.optString(i, "").trim();
                    if (!s.isEmpty() && !"null".equals(s)) backdrop = s;
                }
            } else {
                backdrop = text(info, "backdrop_path", null);
            }
            // Everything is read before the item changes, so a failure above leaves it untouched.
            if (!GlassItem.notEmpty(item.plot)) item.plot = plot;
            if (!GlassItem.notEmpty(item.genre)) item.genre = genre;
            if (!GlassItem.notEmpty(item.year)) item.year = year;
            if (!GlassItem.notEmpty(item.duration)) item.duration = duration;
            // A rating of "0" counts as missing, as bestRating shows none for it.
            if (item.ratingValue() <= 0 && rating != null) item.rating = rating;
            if (!GlassItem.notEmpty(item.backdrop)) item.backdrop = backdrop;
            item.enriched = true;
        } catch (Throwable ignored) {
        }
    }

    /** Trimmed text of the first key present and not empty, else null. */
    private static String text(JSONObject o, String key, String alt) {
        for (String k : new String[]{key, alt}) {
            if (k == null) continue;
            Object v = o.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            String s = String.valueOf(v).trim();
            if (!s.isEmpty() && !"null".equalsIgnoreCase(s)) return s;
        }
        return null;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    static final class Weather {
        String city;
        int temp0, temp1, temp2, code0, code1, code2;
        /** Local midnight of tomorrow and the day after, epoch ms. */
        long day1, day2;
    }

    /** Place, then a three-day forecast; stores the result for cachedWeather. */
    static Weather fetchWeather(Context ctx) throws Exception {
        JSONObject place = new JSONObject(get(PLACE_URL, 8000));
        if (!place.has("lat") || !place.has("lon")) throw new IOException("no location");
        String q = FORECAST_URL + (FORECAST_URL.contains("?") ? "&" : "?")
                + "latitude=" + place.getDouble("lat") + "&longitude=" + place.getDouble("lon")
                + "&current=temperature_2m,weather_code&daily=weather_code,temperature_2m_max"
                + "&timezone=auto&forecast_days=3";
        JSONObject f = new JSONObject(get(q, 10000));
        JSONObject cur = f.getJSONObject("current");
        JSONObject daily = f.getJSONObject("daily");
        JSONArray time = daily.getJSONArray("time");
        JSONArray codes = daily.getJSONArray("weather_code");
        JSONArray max = daily.getJSONArray("temperature_2m_max");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Weather w = new Weather();
        w.city = place.optString("city", "");
        w.temp0 = (int) Math.round(cur.getDouble("temperature_2m"));
        w.code0 = cur.getInt("weather_code");
        w.temp1 = (int) Math.round(max.getDouble(1));
        w.temp2 = (int) Math.round(max.getDouble(2));
        w.code1 = codes.getInt(1);
        w.code2 = codes.getInt(2);
        w.day1 = day.parse(time.getString(1)).getTime();
        w.day2 = day.parse(time.getString(2)).getTime();

        JSONObject j = new JSONObject();
        j.put("city", w.city).put("temp0", w.temp0).put("temp1", w.temp1).put("temp2", w.temp2)
                .put("code0", w.code0).put("code1", w.code1).put("code2", w.code2)
                .put("day1", w.day1).put("day2", w.day2);
        GlassPrefs.sp(ctx).edit().putString("weather_json", j.toString())
                .putLong("weather_at", System.currentTimeMillis()).apply();
        return w;
    }

    /** The stored weather; with stale false only while it is under 30 minutes old. */
    static Weather cachedWeather(Context ctx, boolean stale) {
        SharedPreferences sp = GlassPrefs.sp(ctx);
        String json = sp.getString("weather_json", null);
        if (json == null) return null;
        long age = System.currentTimeMillis() - sp.getLong("weather_at", 0);
        if (!stale && (age < 0 || age >= WEATHER_TTL)) return null;
        try {
            JSONObject j = new JSONObject(json);
            Weather w = new Weather();
            w.city = j.optString("city", "");
            w.temp0 = j.getInt("temp0");
            w.temp1 = j.getInt("temp1");
            w.temp2 = j.getInt("temp2");
            w.code0 = j.getInt("code0");
            w.code1 = j.getInt("code1");
            w.code2 = j.getInt("code2");
            w.day1 = j.getLong("day1");
            w.day2 = j.getLong("day2");
            return w;
        } catch (Exception e) {
            return null;
        }
    }

    /** Drawable name for a WMO weather code. */
    static String iconFor(int code) {
        if (code == 0 || code == 1) return "ic_w_clear";
        if (code == 45 || code == 48) return "ic_w_fog";
        if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) return "ic_w_rain";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "ic_w_snow";
        if (code >= 95 && code <= 99) return "ic_w_storm";
        return "ic_w_cloud";
    }
}
