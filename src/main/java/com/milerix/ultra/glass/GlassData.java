/*
 * Turns rows of the locally stored library into GlassItem values for the home screen. The two of
 * builders set kind 0 for movies and 1 for series, and continueWatching uses kind 2 for a live
 * channel. The recent readers over-fetch, drop duplicate names and try a second sort field when
 * the first gives nothing. trending interleaves two lists sorted by rating. Every reader returns
 * an empty list or null instead of throwing when Realm is missing or a query fails.
 */
package com.milerix.ultra.glass;

import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Realm reads feeding the home rails. No network - the source is the
 *  cached library. */
final class GlassData {

private GlassData() {}

/**
 * null when RealmController.with() returns null; every caller checks for it.
 */
private static Realm realm() {
    RealmController rc = RealmController.with();
    return rc == null ? null : rc.realm;
}

static GlassItem of(MovieModel m) {
    GlassItem it = new GlassItem();
    it.kind = 0;
    it.id = m.getStream_id();
    it.name = m.getName();
    it.poster = m.getStream_icon();
    it.rating = m.getRating();
    it.categoryId = m.getCategory_id();
    it.categoryName = m.getCategory_name();
    // getPro is the progress value that continueWatching tests against its 1 to 96 window.
    it.progress = m.getPro();
    it.favorite = m.isIs_favorite();
    return it;
}

static GlassItem of(SeriesModel s) {
    GlassItem it = new GlassItem();
    it.kind = 1;
    it.id = s.getSeries_id();
    it.name = s.getName();
    it.poster = s.getStream_icon();
    it.plot = s.getPlot();
    it.genre = s.getGenre();
    it.year = s.getReleaseDate();
    float r = s.getRating();
    // A missing rating falls back to the 5-based value doubled, so 4.5 becomes 9.0. When both are
    // 0 or less the rating stays null.
    if (r <= 0) r = s.getRating_5based() * 2;
    it.rating = r > 0 ? String.valueOf(r) : null;
    it.categoryId = s.getCategory_id();
    it.categoryName = s.getCategory_name();
    it.favorite = s.isIs_favorite();
    return it;
}

/** Latest movies: sorted by "added" descending, falling back to "num"
 *  descending when that yields nothing, and to DB order on error. */
static List<GlassItem> recentMovies(int limit) {
    List<GlassItem> out = new ArrayList<>();
    Realm r = realm();
    if (r == null) return out;
    try {
        RealmResults<MovieModel> rows = r.where(MovieModel.class)
                .sort("added", Sort.DESCENDING)
                .limit(limit * 3L).findAll();
        addMovies(out, rows, limit);
        // The "num" pass runs only when the "added" sort gave nothing, so the two passes never add
        // to the same list.
        if (out.isEmpty()) {
            rows = r.where(MovieModel.class)
                    .sort("num", Sort.DESCENDING)
                    .limit(limit * 3L).findAll();
            addMovies(out, rows, limit);
        }
    } catch (Throwable t) {
        // Plain DB-order fallback.
        try { addMovies(out, r.where(MovieModel.class).limit(limit).findAll(), limit); }
        catch (Throwable ignore) { }
    }
    return out;
}

private static void addMovies(List<GlassItem> out, List<MovieModel> rows, int limit) {
    // seen is local to one call, so names are deduplicated only within a single pass. Rows with a
    // null name are skipped.
    Set<String> seen = new HashSet<>();
    for (MovieModel m : rows) {
        if (out.size() >= limit) break;
        String n = m.getName();
        if (n != null && seen.add(n)) out.add(of(m));
    }
}

/**
 * Same pattern as recentMovies, sorted by "last_modified" with "num" as the fallback, and
 * over-fetching twice the limit.
 */
static List<GlassItem> recentSeries(int limit) {
    List<GlassItem> out = new ArrayList<>();
    Realm r = realm();
    if (r == null) return out;
    try {
        RealmResults<SeriesModel> rows = r.where(SeriesModel.class)
                .sort("last_modified", Sort.DESCENDING)
                .limit(limit * 2L).findAll();
        addSeries(out, rows, limit);
        if (out.isEmpty()) {
            rows = r.where(SeriesModel.class).sort("num", Sort.DESCENDING)
                    .limit(limit * 2L).findAll();
            addSeries(out, rows, limit);
        }
    } catch (Throwable t) {
        try { addSeries(out, r.where(SeriesModel.class).limit(limit).findAll(), limit); }
        catch (Throwable ignore) { }
    }
    return out;
}

private static void addSeries(List<GlassItem> out, List<SeriesModel> rows, int limit) {
    Set<String> seen = new HashSet<>();
    for (SeriesModel s : rows) {
        if (out.size() >= limit) break;
        String n = s.getName();
        if (n != null && seen.add(n)) out.add(of(s));
    }
}

/** Sort both pools by rating desc and interleave them. */
static List<GlassItem> trending(List<GlassItem> a, List<GlassItem> b, int limit) {
    // The inputs are copied so the callers' lists keep their order.
    List<GlassItem> x = new ArrayList<>(a), y = new ArrayList<>(b);
    // q is compared before p, which gives a descending order by ratingValue.
    java.util.Comparator<GlassItem> byRating = (p, q) ->
            Double.compare(q.ratingValue(), p.ratingValue());
    java.util.Collections.sort(x, byRating);
    java.util.Collections.sort(y, byRating);
    List<GlassItem> out = new ArrayList<>();
    int i = 0, j = 0;
    // Takes one item from each list in turn; when one list runs out the other continues. With x =
    // [A, B, C], y = [D] and limit 4 the result is A, D, B, C.
    while (out.size() < limit && (i < x.size() || j < y.size())) {
        if (i < x.size()) out.add(x.get(i++));
        if (out.size() < limit && j < y.size()) out.add(y.get(j++));
    }
    return out;
}

/** The single best "continue watching" item: the latest recent VOD with
 *  partial progress, else the last recent VOD, else the newest recent
 *  live entry, else null. */
static GlassItem continueWatching() {
    Realm r = realm();
    if (r == null) return null;
    try {
        List<MovieModel> rec = r.where(MovieModel.class).equalTo("is_recent", true).findAll();
        MovieModel best = null;
        for (MovieModel m : rec) {
            int p = m.getPro();
            // Only progress from 1 to 96 counts as partly watched. 0 means not started and 97 or
            // more means finished.
            if (p <= 0 || p >= 97) continue;
            // Among partly watched movies, the one with the largest getTime wins.
            if (best == null || m.getTime() > best.getTime()) best = m;
        }
        // With no partly watched movie, the last row in Realm's result order is used.
        if (best == null && !rec.isEmpty()) best = rec.get(rec.size() - 1);
        if (best != null) return of(best);
    } catch (Throwable ignore) { }
    try {
        List<EPGChannel> live = r.where(EPGChannel.class)
                .equalTo("is_recent", true)
                .sort("recent_pos", Sort.DESCENDING)
                .limit(1).findAll();
        if (!live.isEmpty()) {
            EPGChannel c = live.get(0);
            GlassItem it = new GlassItem();
            // A live item carries no id, only its name, poster and category.
            it.kind = 2;
            it.name = c.getName();
            it.poster = c.getStream_icon();
            it.categoryName = c.getCategory_name();
            return it;
        }
    } catch (Throwable ignore) { }
    return null;
}

/** Toggles the favorite flag through RealmController and updates the
 *  item. Returns whether the toggle succeeded. */
static boolean toggleFavorite(GlassItem item) {
    RealmController rc = RealmController.with();
    if (rc == null || item == null || item.name == null) return false;
    // The item's flag changes only after the controller call returns without throwing.
    boolean to = !item.favorite;
    try {
        // kind 1 goes to series favorites; any other kind goes to movie favorites. Both matches
        // use the item's name.
        if (item.kind == 1)
            rc.addToFavSeries(item.name, to, () -> { });
        else
            rc.addToFavMovie(item.name, to, () -> { });
        item.favorite = to;
        return true;
    } catch (Throwable t) {
        return false;
    }
}
}
