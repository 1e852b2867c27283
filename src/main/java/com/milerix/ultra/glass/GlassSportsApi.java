/*
 * Fetches sports fixtures from TheSportsDB's v1 JSON API and turns raw event objects into display
 * values. Every request URL embeds the key from key(), which is stored in GlassPrefs for six
 * hours. JSON bodies are kept in a process-wide map keyed by URL, with a lifetime chosen by each
 * caller. eventsDay fetches one UTC date; eventsLocalDay and homeMatches fan out over several
 * dates or sports in parallel, merge results deduplicated by idEvent and filter them by time
 * windows. The static field helpers are shared by filtering and formatting, and every fetching
 * method blocks its caller until the data arrives.
 */
package com.milerix.ultra.glass;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvavo.niceibo.mURL;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** TheSportsDB wrapper; the API key is fetched from the panel when available. */
public final class GlassSportsApi {

    private GlassSportsApi() {}

    public static String BASE = "https://www.thesportsdb.com/api/v1/json/";
    /**
     * Used whenever no valid panel key can be obtained.
     */
    public static final String FREE_KEY = "123";
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long KEY_TTL = 6L * 60 * 60 * 1000;

    /**
     * When empty, key() falls back to the address built from mURL.mPanelURL.
     */
    public static String KEY_URL = "";

    /**
     * Maps a request URL to {fetch time as Long, parsed JSONObject}; entries are only overwritten,
     * never removed.
     */
    private static final HashMap<String, Object[]> CACHE = new HashMap<>();

    /**
     * Rows of display name, the sport name the API uses (matched by sportIndex), and a symbol.
     */
    public static final String[][] SPORTS = {
            {"Football", "Soccer", "\u26BD"},
            {"American Football", "American Football", "\uD83C\uDFC8"},
            {"Basketball", "Basketball", "\uD83C\uDFC0"},
            {"Ice Hockey", "Ice Hockey", "\uD83C\uDFD2"},
            {"Baseball", "Baseball", "\u26BE"},
            {"Motorsport", "Motorsport", "\uD83C\uDFCE"},
            {"Fighting", "Fighting", "\uD83E\uDD4A"},
            {"Tennis", "Tennis", "\uD83C\uDFBE"},
            {"Cricket", "Cricket", "\uD83C\uDFCF"},
            {"Rugby", "Rugby", "\uD83C\uDFC9"},
            {"Golf", "Golf", "⛳"},
    };

    /** @return the API key in effect (panel-provided when reachable, else FREE_KEY). */
    static String key(Context ctx) {
        SharedPreferences sp = GlassPrefs.sp(ctx);
        String cached = sp.getString("sports_key", null);
        long at = sp.getLong("sports_key_at", 0);
        // A key younger than KEY_TTL is returned without any request.
        if (cached != null && System.currentTimeMillis() - at < KEY_TTL) return cached;

        String url = (KEY_URL != null && !KEY_URL.isEmpty()) ? KEY_URL : defaultKeyUrl();
        String resolved = null;
        boolean ok = false;
        if (url != null && !url.isEmpty()) {
            try {
                String body = GlassNet.get(url, 8000).trim();
                JSONObject j = new JSONObject(body);
                // Set only once the body parsed as JSON, so it separates "panel answered" from
                // "panel unreachable".
                ok = true;
                String k = j.optString("key", "").trim();
                boolean enabled = j.optInt("enabled", 1) == 1;
                // The key is accepted only when it is all digits and enabled is 1, which is
                // assumed when the field is absent.
                if (enabled && k.matches("[0-9]+")) resolved = k;
            } catch (Throwable ignored) {}
        }
        // A panel answer without a usable key gives FREE_KEY; an unreachable panel keeps the old
        // cached key, even a stale one, before falling back to FREE_KEY.
        if (resolved == null) resolved = ok ? FREE_KEY : (cached != null ? cached : FREE_KEY);
        // The timestamp is refreshed even for a fallback, so the panel is asked again only after
        // another six hours.
        sp.edit().putString("sports_key", resolved)
                .putLong("sports_key_at", System.currentTimeMillis()).apply();
        return resolved;
    }

    /** Resolve the panel endpoint (api/sports.php) from mURL.mPanelURL. */
    private static String defaultKeyUrl() {
        try {
            String panel = mURL.mPanelURL;
            if (panel == null || !panel.startsWith("http")) return "";
            // Ensures exactly one slash before the appended path.
            if (!panel.endsWith("/")) panel += "/";
            return panel + "api/sports.php";
        } catch (Throwable t) { return ""; }
    }

    private static JSONObject getJson(String url, long ttlMs) throws Exception {
        // The cache is checked and updated in two separate locked blocks, so two concurrent misses
        // for one URL both fetch and the later put wins.
        synchronized (CACHE) {
            Object[] c = CACHE.get(url);
            if (c != null && System.currentTimeMillis() - (Long) c[0] < ttlMs) return (JSONObject) c[1];
        }
        String body = GlassNet.get(url, 12000);
        // An empty body becomes an empty object, so callers see no events instead of a parse
        // error.
        JSONObject j = new JSONObject(body.trim().isEmpty() ? "{}" : body);
        synchronized (CACHE) { CACHE.put(url, new Object[]{System.currentTimeMillis(), j}); }
        return j;
    }

    /** Events for one calendar day of a sport ("yyyy-MM-dd"), or an empty array. */
    public static JSONArray eventsDay(Context ctx, String dbSport, String yyyyMMdd, boolean fresh)
            throws Exception {
        // URLEncoder produces form encoding, so its "+" for a space is swapped for "%20", e.g.
        // "Ice Hockey" is sent as "Ice%20Hockey".
        String url = BASE + key(ctx) + "/eventsday.php?d=" + yyyyMMdd
                + "&s=" + URLEncoder.encode(dbSport, "UTF-8").replace("+", "%20");
        // Fresh requests accept a cached answer up to 45 seconds old; others accept one up to ten
        // minutes old.
        JSONObject j = getJson(url, fresh ? 45_000 : 10 * 60 * 1000);
        JSONArray ev = j.optJSONArray("events");
        return ev != null ? ev : new JSONArray();
    }

    /** Events for a user calendar day offset (0=today, 1=tomorrow), matched in local time. */
    public static JSONArray eventsLocalDay(Context ctx, String dbSport, int dayOffset, boolean fresh)
            throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // start and end bound the local day as [local midnight, next local midnight).
        long start = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_YEAR, 1);
        long end = c.getTimeInMillis();
        String localDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(start));

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A local day can span two UTC dates: two hours ahead of UTC, local midnight is 22:00 UTC
        // of the previous date. The set holds one date in UTC and two otherwise, in order.
        LinkedHashSet<String> days = new LinkedHashSet<>();
        days.add(utc.format(new Date(start)));
        days.add(utc.format(new Date(end - 1)));

        List<String> dayList = new ArrayList<>(days);
        JSONArray[] loaded = new JSONArray[dayList.size()];
        Exception[] failed = new Exception[dayList.size()];
        Thread[] threads = new Thread[dayList.size()];
        for (int i = 0; i < dayList.size(); i++) {
            final int idx = i;
            threads[i] = new Thread(() -> {
                try {
                    loaded[idx] = eventsDay(ctx, dbSport, dayList.get(idx), fresh);
                } catch (Exception e) {
                    failed[idx] = e;
                }
            }, "glass-sports-day");
            threads[i].start();
        }
        // Waits for every fetch so the loaded and failed arrays are complete before they are read.
        for (Thread t : threads) t.join();

        boolean any = false;
        for (JSONArray a : loaded) if (a != null) { any = true; break; }
        if (!any) {
            // Only when nothing loaded is an error thrown, the first recorded one; a partial
            // result is returned silently.
            for (Exception e : failed) if (e != null) throw e;
            throw new Exception("no data");
        }

        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        for (JSONArray ev : loaded) {
            if (ev == null) continue;
            for (int i = 0; i < ev.length(); i++) {
                JSONObject e = ev.optJSONObject(i);
                if (e == null) continue;
                String id = s(e, "idEvent");
                // Events without an id are never deduplicated; an id already seen is skipped
                // before the time check.
                if (!id.isEmpty() && !seen.add(id)) continue;
                boolean keep;
                if (hasTime(e)) {
                    long ms = startMillis(e);
                    // An event is kept only if its kickoff falls inside the local day, whichever
                    // UTC date it was fetched under.
                    keep = ms >= start && ms < end;
                } else {
                    // Without a usable time, the event's date is compared as text with the local
                    // date.
                    keep = localDate.equals(s(e, "dateEvent"));
                }
                if (keep) out.put(e);
            }
        }
        return out;
    }

    private static boolean hasTime(JSONObject e) {
        if (!s(e, "strTimestamp").isEmpty()) return true;
        String t = s(e, "strTime");
        // A time of exactly midnight is treated as "no time given", so such events are matched by
        // date only.
        return !t.isEmpty() && !t.startsWith("00:00:00");
    }

    /** Broadcast list for one event id, or an empty array. */
    public static JSONArray tv(Context ctx, String eventId) {
        try {
            // Broadcast lists are cached for an hour; any failure, including a key or network
            // error, yields an empty array.
            JSONObject j = getJson(BASE + key(ctx) + "/lookuptv.php?id="
                    + URLEncoder.encode(eventId, "UTF-8"), 60 * 60 * 1000);
            JSONArray t = j.optJSONArray("tvevent");
            return t != null ? t : new JSONArray();
        } catch (Throwable t) {
            return new JSONArray();
        }
    }

    /** Sports queried for the home row. */
    static final String[] HOME_SPORTS = {"Soccer", "Basketball", "American Football",
            "Ice Hockey", "Fighting", "Motorsport", "Tennis", "Baseball"};

    /** Live and upcoming events for today and tomorrow (UTC), live first, then by kickoff. */
    public static List<JSONObject> homeMatches(Context ctx, int limit, boolean fresh) {
        ArrayList<JSONObject> all = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        String[] days = new String[]{f.format(new Date(now)), f.format(new Date(now + 24L * 60 * 60 * 1000))};

        Map<String, Future<JSONArray>> jobs = new HashMap<>();
        // Sixteen jobs (two dates × eight sports) share six threads.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        for (String day : days) for (String sport : HOME_SPORTS) {
            // Only today's requests use the short cache lifetime; tomorrow's always use ten
            // minutes.
            final boolean freshDay = fresh && day.equals(days[0]);
            jobs.put(day + "|" + sport, pool.submit(() -> eventsDay(ctx, sport, day, freshDay)));
        }
        // Shutdown stops new submissions but lets the queued jobs finish.
        pool.shutdown();

        for (String d : days) for (String s : HOME_SPORTS) {
            try {
                // Each job gets up to 30 seconds; a timeout or failure skips that date and sport
                // without failing the whole row.
                JSONArray ev = jobs.get(d + "|" + s).get(30, TimeUnit.SECONDS);
                for (int i = 0; i < ev.length(); i++) {
                    JSONObject e = ev.optJSONObject(i);
                    if (e == null || finished(e) || postponed(e)) continue;
                    String id = s(e, "idEvent");
                    if (!id.isEmpty() && !seen.add(id)) continue;
                    long ms = startMillis(e);
                    // Kept when live or when kickoff is between 15 minutes ago and 36 hours ahead:
                    // at 12:00 a 11:50 kickoff stays, a 11:40 one is dropped unless live.
                    boolean relevant = live(e)
                            || (ms > 0 && ms >= now - 15L * 60 * 1000
                                && ms <= now + 36L * 60 * 60 * 1000);
                    if (!relevant) continue;
                    if (s(e, "strSport").isEmpty()) {
                        // Fills the sport from the query so sportIndex can still place the event.
                        synchronized (GlassSportsApi.class) {
                            try { e.put("strSport", s); } catch (Exception ignored) {}
                        }
                    }
                    all.add(e);
                }
            } catch (Throwable ignored) {}
        }

        // Live events sort first; within each group earlier kickoffs come first.
        Collections.sort(all, (a, b) -> {
            boolean la = live(a), lb = live(b);
            if (la != lb) return la ? -1 : 1;
            return Long.compare(startMillis(a), startMillis(b));
        });
        if (all.size() > limit) return new ArrayList<>(all.subList(0, limit));
        return all;
    }

    /** First usable artwork URL. */
    static String artwork(JSONObject e) {
        // Checked in this order; the first value starting with "http" wins.
        String[] keys = {"strThumb", "strFanart", "strBanner", "strSquare", "strPoster"};
        for (String k : keys) {
            String v = s(e, k);
            if (v.startsWith("http")) return v;
        }
        return "";
    }

    static int sportIndex(JSONObject e) {
        String s = s(e, "strSport");
        // Matches the API name column ignoring case; unknown or empty sports map to row 0.
        for (int i = 0; i < SPORTS.length; i++) if (SPORTS[i][1].equalsIgnoreCase(s)) return i;
        return 0;
    }

    /** Null-safe string read. */
    static String s(JSONObject e, String key) {
        Object v = e.opt(key);
        if (v == null || v == JSONObject.NULL) return "";
        String s = String.valueOf(v).trim();
        // A literal "null" in any case, as well as a missing or JSON null value, reads as empty;
        // other values come back trimmed.
        return "null".equalsIgnoreCase(s) ? "" : s;
    }

    /**
     * Kickoff time in epoch millis, cached on the event under "_glass_ms". Synchronized, as is the
     * home row's strSport fill, because cached event objects are shared between threads.
     */
    static synchronized long startMillis(JSONObject e) {
        long cached = e.optLong("_glass_ms", -1);
        // Any value ≥ 0 counts as cached, including a failed parse's 0, so parsing happens once
        // per event object; cached objects shared through CACHE carry the key too.
        if (cached >= 0) return cached;
        long parsed = parseStart(e);
        try { e.put("_glass_ms", parsed); } catch (Exception ignored) {}
        return parsed;
    }

    private static long parseStart(JSONObject e) {
        String ts = s(e, "strTimestamp");
        try {
            if (!ts.isEmpty()) {
                // Keeps "yyyy-MM-ddTHH:mm:ss", dropping any zone suffix or fraction, e.g. a
                // 25-character value ending in "+00:00" is cut to 19; the rest is read as UTC.
                String clean = ts.length() > 19 ? ts.substring(0, 19) : ts;
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                return in.parse(clean).getTime();
            }
            String date = s(e, "dateEvent");
            String time = s(e, "strTime");
            if (!date.isEmpty()) {
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A time shorter than eight characters is replaced by midnight, still read as UTC.
                return in.parse(date + " " + (time.length() >= 8 ? time.substring(0, 8) : "00:00:00")).getTime();
            }
        } catch (Exception ignored) {}
        // 0 means "no kickoff"; callers test ms > 0 or ms == 0 for this.
        return 0;
    }

    /** @return true when the event is definitely over (not live). */
    static boolean finished(JSONObject e) {
        String s = s(e, "strStatus").toUpperCase(Locale.US);
        return s.equals("FT") || s.equals("AET") || s.equals("PEN")
                || s.contains("FINISHED") || s.equals("AOT") || s.equals("FINAL") || s.contains("ENDED");
    }

    /** @return true when the event is postponed, cancelled or abandoned. */
    static boolean postponed(JSONObject e) {
        String s = s(e, "strStatus").toUpperCase(Locale.US);
        // Matches prefixes, so a status containing POSTP, CANC or ABD counts, as does strPostponed
        // set to "yes".
        return "yes".equalsIgnoreCase(s(e, "strPostponed"))
                || s.contains("POSTP") || s.contains("CANC") || s.contains("ABD");
    }

    static boolean live(JSONObject e) {
        if (finished(e) || postponed(e)) return false;
        String s = s(e, "strStatus").toUpperCase(Locale.US);
        // The pattern accepts Q1 to Q4, OT, or a bare minute with an optional apostrophe such as
        // "63" or "63'".
        if (s.equals("1H") || s.equals("2H") || s.equals("HT") || s.equals("ET")
                || s.equals("BT") || s.equals("P") || s.contains("LIVE")
                || s.contains("PROGRESS") || s.matches("Q[1-4]|OT|[0-9]+'?")) return true;
        long ms = startMillis(e);
        long now = System.currentTimeMillis();
        // Without a live status, count the first two hours after kickoff as live unless still marked NS.
        return ms > 0 && now >= ms && now < ms + (2L * 60 * 60 * 1000) && !s.equals("NS");
    }

    static boolean hasScore(JSONObject e) {
        return !s(e, "intHomeScore").isEmpty() && !s(e, "intAwayScore").isEmpty();
    }

    /** Kickoff in local time, or empty when the source has no kickoff. */
    static String localTime(JSONObject e, boolean is24H) {
        long ms = startMillis(e);
        if (ms == 0) return "";
        // Formatted in the device's default locale and time zone.
        SimpleDateFormat out = new SimpleDateFormat(is24H ? "HH:mm" : "h:mm a", Locale.getDefault());
        return out.format(new Date(ms));
    }

    /** Short right-hand status: LIVE 63', FT, or just a localized kickoff time. */
    static String status(JSONObject e, boolean is24H) {
        // Postponed is checked before finished, so an event matching both shows "Postponed".
        if (postponed(e)) return "Postponed";
        if (finished(e)) return "FT";
        String source = s(e, "strStatus");
        if (live(e)) {
            String progress = s(e, "strProgress");
            // A numeric progress gets a minute mark, e.g. "63" gives "LIVE 63'", while "HT" gives
            // "LIVE HT".
            if (!progress.isEmpty()) return "LIVE " + progress + (progress.matches("[0-9]+") ? "'" : "");
            // The raw status is appended unless it is empty, NS or already contains LIVE, which
            // would repeat the label.
            if (!source.isEmpty() && !source.equalsIgnoreCase("NS")
                    && !source.toUpperCase(Locale.US).contains("LIVE")) return "LIVE · " + source;
            return "LIVE";
        }
        return localTime(e, is24H);
    }

    /** home vs away title from a feed row. */
    static String title(JSONObject e) {
        String home = s(e, "strHomeTeam");
        String away = s(e, "strAwayTeam");
        // If either team name is missing, the event's own name is used, which may itself be empty.
        if (!home.isEmpty() && !away.isEmpty()) return home + " vs " + away;
        return s(e, "strEvent");
    }
}
