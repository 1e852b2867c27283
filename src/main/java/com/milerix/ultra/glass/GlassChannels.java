/*
 * Finds channels in the user's own Realm playlist for a sports event and opens or plays the one
 * that is picked. find runs its levels in order and add does each Realm query, filling one
 * insertion-ordered map keyed by channel name, so earlier levels rank first and a channel found
 * twice keeps its first reason. The network fallback runs only when the first two levels find
 * nothing, and it applies a word-boundary filter and a sports/PPV filter. The resulting Ch records
 * go either to openInLive, which turns them into category and channel positions in preferences
 * before starting the live screen, or to playUrl, which builds a direct stream URL.
 */
package com.milerix.ultra.glass;

import android.app.Activity;
import android.util.Log;

import com.milerix.ultra.apps.Constants;
import com.milerix.ultra.apps.LTVApp;
import com.milerix.ultra.helper.GetSharedInfo;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.CategoryModel;
import com.milerix.ultra.models.EPGChannel;

import io.realm.Case;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Sports channel resolver. Pure string matching against the playlist
 * channel names. Three levels, strongest first:
 *  1. "Match channel" - tokenised home/away team names matched against
 *     the playlist.
 *  2. "On TV" - broadcaster strings when the EPG carries them.
 *  3. "Sports channel" - per-network fallback, restricted to channels
 *     classified as sports.
 */
public final class GlassChannels {

/** One channel resolved from the user's own playlist. */
public static final class Ch {
    /**
     * name is also the key in find's map. openInLive uses categoryName in M3U mode and categoryId
     * otherwise. playUrl uses url, then streamId.
     */
    public String name, icon, streamId, url, reason;
    String categoryId, categoryName;
    /**
     * True for team and broadcaster matches, false for the network fallback, copied from add's
     * unclassifiedOk.
     */
    boolean exact;
}

private GlassChannels() {}

/** Lowercased team-name word tokens for comparison ("FC Barcelona" ->
 *  "barcelona", "Manchester City" -> "manchester city"); noise words
 *  dropped, <4-char results rejected (too short to match safely). */
static String teamToken(String name) {
    // Trace: "FC Barcelona" lowercases to "fc barcelona". "fc" is a NOISE word, which leaves
    // "barcelona". "AS Roma" gives "roma", which at exactly 4 characters is kept. A three-letter
    // name with no noise returns null.
    if (name == null) return null;
    // Every character that is not a letter, digit or space becomes a space; the split on runs of
    // whitespace below absorbs the gaps.
    String t = name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd} ]", " ").trim();
    StringBuilder b = new StringBuilder();
    for (String w : t.split("\\s+")) {
        boolean noise = false;
        for (String n : NOISE) if (n.equals(w)) { noise = true; break; }
        // Single-character words are dropped along with NOISE words.
        if (noise || w.length() <= 1) continue;
        b.append(b.length() > 0 ? " " : "").append(w);
    }
    String r = b.toString();
    // The length is measured on the joined result, spaces included.
    return r.length() >= 4 ? r : null;
}

/**
 * Candidate channels for one event, strongest level wins, capped at
 * {@code max}. {@code onTv} are broadcaster strings from the EPG row.
 */
static List<Ch> find(String eventSport, String home, String away, List<String> onTv, int max) {
    // Insertion order keeps stronger levels first. Keying by name stops a channel matched by both
    // teams from appearing twice.
    LinkedHashMap<String, Ch> out = new LinkedHashMap<>();
    Realm r;
    // When Realm is unavailable the method returns an empty list instead of throwing.
    try { r = RealmController.with().realm; } catch (Throwable ignore) { return new ArrayList<>(); }
    if (r == null) return new ArrayList<>();
    String hk = teamToken(home), ak = teamToken(away);
    // 1) team-name matches
    if (hk != null) add(out, r, hk, "Match channel", 20, max, true, false);
    if (ak != null) add(out, r, ak, "Match channel", 20, max, true, false);
    // 2) the EPG's own broadcaster strings
    if (onTv != null) for (String b : onTv) {
        if (b == null) continue;
        // A channel string "Channel One HD (UK)" loses "(UK)" and the standalone "hd", leaving
        // "channel one". The parenthesis pattern removes everything from the first "(" to the last
        // ")".
        String k = b.toLowerCase(Locale.ROOT).replaceAll("\\s*\\(.*\\)", "")
                .replaceAll("\\bhd\\b", "").trim();
        // Strings shorter than 3 characters after cleanup are skipped. Each string can add up to
        // 10 channels.
        if (k.length() >= 3) add(out, r, k, "On TV: " + b, 10, max, true, false);
    }
    // Any hit from the first two levels ends the search, so the fallback never mixes with them.
    if (!out.isEmpty()) return new ArrayList<>(out.values());
    // 3) network fallback from the sport's broadcast groups, restricted
    //    to channels the playlist itself classifies as sports
    int cap = Math.min(max, 15);
    for (String[] g : NETWORKS) {
        // The first element of each group is the sport label, matched without regard to case. The
        // rest are the keywords passed to add.
        if (!g[0].equalsIgnoreCase(eventSport)) continue;
        for (int i = 1; i < g.length && out.size() < cap; i++)
            add(out, r, g[i], "Sports channel", 8, cap, false, true);
    }
    return new ArrayList<>(out.values());
}

/**
 * Runs one case-insensitive "name contains keyword" query and adds matches until the map holds max
 * entries or this call has accepted perKeyword channels. In strict mode it reads six times as many
 * rows, for example 48 for perKeyword 8, because the filters below discard many of them.
 */
private static void add(LinkedHashMap<String, Ch> out, Realm r, String keyword,
                        String reason, int perKeyword, int max,
                        boolean unclassifiedOk, boolean needsWordAndSportsCategory) {
    if (out.size() >= max) return;
    try {
        io.realm.RealmResults<EPGChannel> hits = r.where(EPGChannel.class)
                .contains("name", keyword, Case.INSENSITIVE)
                .limit(needsWordAndSportsCategory ? perKeyword * 6 : perKeyword)
                .findAll();
        // Requires the keyword to be bounded by a non-letter, non-digit character or the string
        // ends, so "golf" matches "Golf 1" but not "Minigolf".
        java.util.regex.Pattern word = needsWordAndSportsCategory
                ? java.util.regex.Pattern.compile(
                "(^|[^\\p{L}\\p{Nd}])" + java.util.regex.Pattern.quote(keyword)
                        + "($|[^\\p{L}\\p{Nd}])", java.util.regex.Pattern.CASE_INSENSITIVE)
                : null;
        int n = 0;
        for (EPGChannel c : hits) {
            if (out.size() >= max || n >= perKeyword) break;
            // Channels already placed by an earlier keyword or level are skipped and keep their
            // first reason.
            String name = c.getName(); if (name == null || out.containsKey(name)) continue;
            if (needsWordAndSportsCategory) {
                if (!word.matcher(name).find()) continue;
                String cat = c.getCategory_name() == null ? ""
                        : c.getCategory_name().toLowerCase(Locale.ROOT);
                String nm = name.toLowerCase(Locale.ROOT);
                // The channel is kept only when "sport" or "ppv" appears in its category name or
                // its own name.
                if (!(cat.contains("sport") || nm.contains("sport")
                        || cat.contains("ppv") || nm.contains("ppv"))) continue;
            }
            // n counts accepted channels only, so rejected rows do not use up perKeyword.
            n++;
            Ch ch = new Ch();
            ch.name = name;
            ch.icon = c.getStream_icon();
            ch.streamId = c.getStream_id();
            ch.url = c.getUrl();
            ch.reason = reason;
            ch.categoryId = c.getCategory_id();
            ch.categoryName = c.getCategory_name();
            // If the query throws, the entries already added stay in the map.
            ch.exact = unclassifiedOk;
            out.put(name, ch);
        }
    } catch (Throwable ignore) { /* keep what we have */ }
}

/**
 * Compared word by word against the lowercased, split team name.
 */
private static final String[] NOISE = {
        "fc", "cf", "sc", "afc", "ac", "as", "cd", "ud", "fk", "sk", "bk", "if",
        "the", "club", "de", "u21", "u23", "u19", "u20", "women", "w"};

/**
 * Each row is a sport label followed by lowercase name keywords for the fallback level.
 */
private static final String[][] NETWORKS = {
        {"Soccer", "bein", "sky sports", "tnt sport", "dazn", "espn", "supersport", "ssc",
                "canal+", "premier league", "laliga", "serie a", "bundesliga", "ligue 1",
                "fox sports", "movistar", "arena sport", "sport tv", "eleven", "viaplay",
                "alkass", "al kass", "shahid", "ad sport", "abu dhabi sport", "dubai sport",
                "ksa sport", "thmanyah", "on time sport", "ziggo", "cosmote"},
        {"American Football", "nfl", "red zone", "redzone", "espn", "fox", "cbs", "nbc",
                "abc", "sky sports nfl", "dazn"},
        {"Basketball", "nba", "espn", "tnt", "abc", "sky sports", "bein", "dazn", "ssc"},
        {"Ice Hockey", "nhl", "sportsnet", "tsn", "espn", "tnt", "viaplay"},
        {"Baseball", "mlb", "espn", "fox", "tbs", "apple tv"},
        {"Motorsport", "f1", "formula", "sky sports f1", "motogp", "nascar", "indycar",
                "espn", "ssc", "canal+"},
        {"Fighting", "ufc", "ppv", "box", "dazn", "espn", "tnt sport", "bein"},
        {"Tennis", "tennis", "eurosport", "sky sports", "bein", "ssc", "amazon"},
        {"Cricket", "willow", "star sports", "sky sports cricket", "ptv sport", "ten sport",
                "a sports", "osn", "supersport", "fox cricket", "sony"},
        {"Rugby", "rugby", "premier sports", "sky sports", "supersport", "tnt sport", "stan"},
        {"Golf", "golf", "sky sports golf", "espn"},
};

/** Open a playlist channel through LiveActivity: resolves its category
 *  and position, updates the recents and starts the activity. Returns
 *  false when the channel cannot be located in its filtered category. */
static boolean openInLive(Activity a, Ch c) {
    try {
        PreferenceHelper ph = new PreferenceHelper(a);
        boolean isM3U = ph.getSharedPreferenceISM3U();
        // The category index found below is a position in LTVApp.live_categories_filter, which is
        // read right after this call.
        Constants.getLiveGroupModels(ph.getSharedPreferenceInvisibleLiveCategories(), a);
        List<CategoryModel> filtered = LTVApp.live_categories_filter;
        if (filtered == null || filtered.isEmpty()) return false;
        int catIndex = -1, channelIndex = -1;
        for (int i = 0; i < filtered.size(); i++) {
            // M3U playlists are matched by category name and others by category id, both ignoring
            // case. A null on either side never matches.
            String k = isM3U ? filtered.get(i).getName() : filtered.get(i).getId();
            String want = isM3U ? c.categoryName : c.categoryId;
            if (k != null && want != null && k.equalsIgnoreCase(want)) { catIndex = i; break; }
        }
        if (catIndex < 0) return false;
        RealmController controller = RealmController.with();
        // The channel index is the position in this list, which uses the user's live order and an
        // empty search string. Both indexes are written to preferences before the activity starts.
        List<EPGChannel> chans = controller.getLiveChannelsByCategory(
                filtered.get(catIndex), "", isM3U, ph.getSharedPreferenceLiveOrder());
        for (int i = 0; chans != null && i < chans.size(); i++) {
            String nm = chans.get(i).getName();
            if (nm != null && nm.equalsIgnoreCase(c.name)) { channelIndex = i; break; }
        }
        if (channelIndex < 0) return false;
        ph.setSharedPreferenceCategoryPos(catIndex);
        ph.setSharedPreferenceChannelPos(channelIndex);
        // A failure while updating the recents list is ignored so it never stops the channel from
        // opening.
        try { controller.addToRecentChannels(c.name, true, () -> { }); } catch (Throwable ignore) { }
        android.content.Intent intent = new android.content.Intent();
        // TV devices get LiveActivity and other devices the mobile variant, both named by string.
        intent.setClassName(a, GetSharedInfo.isTVDevice(a)
                ? "com.milerix.ultra.activities.LiveActivity"
                : "com.milerix.ultra.activities.mobile.LiveMobileActivity");
        intent.putExtra("is_full", true);
        a.startActivity(intent);
        return true;
    } catch (Throwable t) { Log.w("GlassSports", "openInLive", t); return false; }
}

/** Direct stream URL: the channel's own URL, else one built from the
 *  panel's live format. */
public static String playUrl(android.content.Context ctx, Ch c) {
    // The channel's own URL wins when it starts with "http".
    if (c.url != null && c.url.startsWith("http")) return c.url;
    try {
        PreferenceHelper ph = new PreferenceHelper(ctx);
        String base = GlassNet.base(ph.getSharedPreferenceServerUrl());
        String fmt = ph.getSharedPreferenceLiveStreamFormat();
        if (fmt == null || fmt.isEmpty()) fmt = "ts";
        // For stream id "123" and the default format this builds base + "/live/" + user + "/" +
        // password + "/123.ts". It returns null when base or streamId is null or when a lookup
        // throws.
        if (base != null && c.streamId != null)
            return base + "/live/" + ph.getSharedPreferenceUsername()
                    + "/" + ph.getSharedPreferencePassword()
                    + "/" + c.streamId + "." + fmt;
    } catch (Throwable ignore) { }
    return null;
}
}
