/*
 * GlassData over the Realm stand-in: the recent movie and series rails (newest first, names
 * de-duplicated, limit, the "num" pass when the first sort gives no named row, the series rating
 * fallback), trending's interleaving, the continue-watching pick and the favourite toggle.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.*;

import com.milerix.ultra.Rows;
import com.milerix.ultra.models.EPGChannel;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlassDataTest {

    private static List<String> names(List<GlassItem> l) {
        List<String> n = new ArrayList<>();
        for (GlassItem i : l) n.add(i.name);
        return n;
    }

    /**
     * A bare item with only name and rating, for calls that read the item itself and need no store
     * row.
     */
    private static GlassItem item(String name, String rating) {
        GlassItem i = new GlassItem();
        i.name = name;
        i.rating = rating;
        return i;
    }

    @Test
    public void recentRailsSortDedupeLimitAndNumFallback() {
        Rows.put(MovieModel.class, "[{name:'Old',added:'1700000001',num:9},{name:'New',added:'1700000009'},"
                + "{name:'New',added:'1700000008'},{added:'1700000007'},{name:'Mid',added:'1700000005'}]");
        // Newest added first: New at ...09, its ...08 copy dropped by name, the unnamed row
        // skipped, then Mid; the limit of 2 leaves Old out.
        assertEquals(Arrays.asList("New", "Mid"), names(GlassData.recentMovies(2)));
        Rows.put(MovieModel.class, "[{added:'1800000001'},{added:'1800000002'},{added:'1800000003'}]");
        // The three newest rows now have no name, yet Old rather than New comes back, so the num
        // pass ran and Old's num 9 put it ahead of rows whose num is 0.
        assertEquals(Arrays.asList("Old"), names(GlassData.recentMovies(1)));

        Rows.put(SeriesModel.class, "[{name:'A',last_modified:'1700000001',rating:7.5,num:9},"
                + "{name:'B',last_modified:'1700000003',rating_5based:4.5},{name:'B',last_modified:'1700000002'},"
                + "{name:'C',last_modified:'1700000000'}]");
        List<GlassItem> s = GlassData.recentSeries(2);
        // B leads with last_modified ...03, its older copy is dropped, and the limit of 2 stops
        // before C.
        assertEquals(Arrays.asList("B", "A"), names(s));
        assertEquals(1, s.get(0).kind);
        // B has only rating_5based 4.5, doubled to 9.0, while A keeps its own rating 7.5; kind 1
        // marks a series.
        assertEquals("9.0", s.get(0).rating);
        assertEquals("7.5", s.get(1).rating);
        // With a limit of 4 the three distinct names come back, and C, the third, has neither
        // rating, so its rating stays null.
        assertNull(GlassData.recentSeries(4).get(2).rating);
        Rows.put(SeriesModel.class, "[{last_modified:'1800000001'},{last_modified:'1800000002'}]");
        assertEquals(Arrays.asList("A"), names(GlassData.recentSeries(1)));
    }

    @Test
    public void trendingInterleavesByRatingWithoutReorderingInputs() {
        GlassItem a1 = item("a1", "5"), a2 = item("a2", "9,5"), a3 = item("a3", null);
        List<GlassItem> a = Arrays.asList(a1, a2, a3), b = Arrays.asList(item("b1", "7"), item("b2", "8"));
        // Each list is ordered by rating on its own, with the comma in 9,5 read as a decimal point
        // and the null rating last, and then the two lists alternate: a2 9.5, b2 8, a1 5, b1 7,
        // a3; one global sort would have put b1 before a1.
        assertEquals(Arrays.asList("a2", "b2", "a1", "b1", "a3"), names(GlassData.trending(a, b, 9)));
        assertEquals(Arrays.asList("a2", "b2", "a1"), names(GlassData.trending(a, b, 3)));
        // The input list keeps its order, so the sorting works on other lists.
        assertSame(a1, a.get(0));
    }

    @Test
    public void continueWatchingPicksPartialThenLastRecentThenLiveThenNull() {
        assertNull(GlassData.continueWatching());
        Rows.put(EPGChannel.class, "[{name:'X',is_recent:true,recent_pos:2},{name:'Y',is_recent:true,recent_pos:5},"
                + "{name:'Z',recent_pos:9}]");
        GlassItem live = GlassData.continueWatching();
        // Only recent channels count: Z has the highest recent_pos but is not recent, so Y at 5
        // beats X at 2, and kind 2 marks it live.
        assertEquals("Y", live.name);
        assertEquals(2, live.kind);
        Rows.put(MovieModel.class, "[{name:'M1',is_recent:true,pro:100},{name:'M2',is_recent:true,pro:0},"
                + "{name:'N',pro:50,time:999}]");
        // A recent movie beats the live channel; none here is partly watched (M1 at 100, M2 at 0,
        // N not recent), so the last recent one, M2, is taken.
        assertEquals("M2", GlassData.continueWatching().name);
        Rows.put(MovieModel.class, "[{name:'P1',is_recent:true,pro:40,time:200},{name:'P2',is_recent:true,pro:96,time:300},"
                + "{name:'P3',is_recent:true,pro:97,time:900}]");
        GlassItem p = GlassData.continueWatching();
        // Partly watched recent movies win, the latest time first: P3 at 97 does not count as
        // partial, so P2 at time 300 beats P1 at 200, and its pro becomes progress.
        assertEquals("P2", p.name);
        assertEquals(96, p.progress);
        Rows.put(MovieModel.class, "[{name:'P4',is_recent:true,pro:1,time:500}]");
        // Progress 1 already counts as partial, and P4's time 500 tops P2's 300.
        assertEquals("P4", GlassData.continueWatching().name);
    }

    @Test
    public void toggleFavoriteFlipsStoreRowsAndItem() {
        Rows.put(MovieModel.class, "[{name:'Heat'},{name:'Heat'},{name:'Dark'}]");
        Rows.put(SeriesModel.class, "[{name:'Dark'}]");
        Realm r = Realm.getDefaultInstance();
        GlassItem heat = GlassData.recentMovies(1).get(0);
        // Toggling flips every movie row named Heat, not just one, and mirrors the new state on
        // the item; true means the toggle took place.
        assertTrue(GlassData.toggleFavorite(heat));
        assertTrue(heat.favorite);
        assertEquals(2, r.where(MovieModel.class).equalTo("is_favorite", true).findAll().size());
        assertTrue(GlassData.toggleFavorite(heat));
        assertFalse(heat.favorite);
        assertEquals(0, r.where(MovieModel.class).equalTo("is_favorite", true).findAll().size());

        GlassItem dark = GlassData.recentSeries(1).get(0);
        // Dark is both a movie and a series; the series item flips only the series row.
        assertTrue(GlassData.toggleFavorite(dark));
        assertTrue(r.where(SeriesModel.class).findAll().get(0).isIs_favorite());
        assertEquals(0, r.where(MovieModel.class).equalTo("is_favorite", true).findAll().size());
        // An item without a name changes nothing and gives false.
        assertFalse(GlassData.toggleFavorite(item(null, null)));
    }

    @Test
    public void withoutStoreReadersGiveNothing() throws Exception {
        Field open = Realm.class.getDeclaredField("open");
        open.setAccessible(true);
        // Clears Realm's static field open, which every call below must take as no open store and
        // answer with an empty list, null or false.
        open.set(null, null);
        assertTrue(GlassData.recentMovies(3).isEmpty());
        assertTrue(GlassData.recentSeries(3).isEmpty());
        assertNull(GlassData.continueWatching());
        assertFalse(GlassData.toggleFavorite(item("Heat", null)));
        assertTrue(GlassChannels.find("Golf", "FC Barcelona", null, null, 5).isEmpty());
    }
}
