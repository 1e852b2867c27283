/*
 * Reads and writes the stored playlist through Realm: marks movies and series as favorites and
 * live channels as recently watched (each in one transaction), and lists the live channels of a
 * category, filtered by a search text and sorted in the user's live order.
 */
package com.milerix.ultra.helper;

import com.milerix.ultra.models.CategoryModel;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.List;

public final class RealmController {

    public final Realm realm;

    private RealmController(Realm realm) {
        this.realm = realm;
    }

    /** A controller over the open store, or null when the store is not open. */
    public static RealmController with() {
        try {
            return new RealmController(Realm.getDefaultInstance());
        } catch (IllegalStateException notOpen) {
            return null;
        }
    }

    /** Sets is_favorite on every movie called name, then runs callback. */
    public void addToFavMovie(String name, boolean flag, Runnable callback) {
        realm.executeTransaction(r -> {
            for (MovieModel m : r.where(MovieModel.class).equalTo("name", name).findAll()) {
                m.setIs_favorite(flag);
            }
        });
        callback.run();
    }

    /** Sets is_favorite on every series called name, then runs callback. */
    public void addToFavSeries(String name, boolean flag, Runnable callback) {
        realm.executeTransaction(r -> {
            for (SeriesModel s : r.where(SeriesModel.class).equalTo("name", name).findAll()) {
                s.setIs_favorite(flag);
            }
        });
        callback.run();
    }

    /**
     * Sets is_recent on every channel called name; when flag, also gives them the highest
     * recent_pos so far plus one, so the newest recent channel sorts first by recent_pos
     * descending. Then runs callback.
     */
    public void addToRecentChannels(String name, boolean flag, Runnable callback) {
        realm.executeTransaction(r -> {
            List<EPGChannel> top = r.where(EPGChannel.class)
                    .sort("recent_pos", Sort.DESCENDING).limit(1).findAll();
            int pos = top.isEmpty() ? 1 : top.get(0).getRecent_pos() + 1;
            for (EPGChannel c : r.where(EPGChannel.class).equalTo("name", name).findAll()) {
                c.setIs_recent(flag);
                if (flag) c.setRecent_pos(pos);
            }
        });
        callback.run();
    }

    /**
     * The category's channels (matched by category name for M3U playlists, by id otherwise)
     * whose name contains search ignoring case, unless search is empty; order 0 sorts by
     * playlist number, 1 by name A-Z, 2 by name Z-A.
     */
    public List<EPGChannel> getLiveChannelsByCategory(CategoryModel category, String search,
                                                      boolean isM3U, int order) {
        RealmQuery<EPGChannel> q = realm.where(EPGChannel.class);
        if (isM3U) q.equalTo("category_name", category.getName());
        else q.equalTo("category_id", category.getId());
        if (search != null && !search.isEmpty()) q.contains("name", search, Case.INSENSITIVE);
        q.sort(order == 1 || order == 2 ? "name" : "num",
                order == 2 ? Sort.DESCENDING : Sort.ASCENDING);
        return q.findAll();
    }
}
