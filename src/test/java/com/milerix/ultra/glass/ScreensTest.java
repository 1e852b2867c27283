/*
 * The screens the home hands on to, started as the app starts them: the info screen a home poster
 * opens, Live TV from the sports guide's channel picker and from the Live tab, Live TV's guard
 * when it cannot open, and the Movies/Series list.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.milerix.ultra.Await;
import com.milerix.ultra.R;
import com.milerix.ultra.Rows;
import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.activities.LiveActivity;
import com.milerix.ultra.activities.MovieInfoActivity;
import com.milerix.ultra.activities.SeriesInfoActivity;
import com.milerix.ultra.activities.VodListActivity;
import com.milerix.ultra.activities.mobile.LiveMobileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * No qualifiers here, so these screens run in Robolectric's default configuration unless a test
 * sets the UI mode itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The play address is built from the saved server_url's scheme, host and port, followed by
     * live, the username and the password; the "/x" path of the saved URL plays no part.
     */
    private static final String PLAY = "http://tv.example:8080/live/u/p/";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final String place = GlassNet.PLACE_URL;

    @Before
    public void setUp() {
        GlassNet.PLACE_URL = ""; // the home's weather look-up fails at once
        // Every screen here reads the playlist login from the "PREF" preferences, so it is saved
        // before each test.
        ctx.getSharedPreferences("PREF", 0).edit().putString("server_url", "http://tv.example:8080/x")
                .putString("username", "u").putString("password", "p").commit();
    }

    @After
    public void restore() {
        GlassNet.PLACE_URL = place;
    }

    @Test
    public void homePosterOpensItsInfoScreen() throws Exception {
        HomeActivity h = home();
        ((ViewGroup) h.findViewById(R.id.g_row_movies)).getChildAt(1).performClick();
        // Clicking the second poster in the movies row must start MovieInfoActivity; the intent is
        // then used to build that screen and read back its texts.
        Intent m = shadowOf(h).getNextStartedActivity();
        assertEquals(MovieInfoActivity.class.getName(), m.getComponent().getClassName());
        assertEquals("Heat|Rating: 8.3|Category: Crime", texts(Robolectric.buildActivity(MovieInfoActivity.class, m)));
        ((ViewGroup) h.findViewById(R.id.g_row_series)).getChildAt(0).performClick();
        Intent s = shadowOf(h).getNextStartedActivity();
        assertEquals(SeriesInfoActivity.class.getName(), s.getComponent().getClassName());
        assertEquals("Dark|Rating: 8.7|Year: 2017-12-01|Genre: Drama, Mystery|A missing child sets four families"
                + " on a hunt for answers.|Category: Drama", texts(Robolectric.buildActivity(SeriesInfoActivity.class, s)));
        // Reusing the intent with a stream id that no row has shows how the info screen handles a
        // poster whose movie is missing from the playlist.
        m.putExtra("stream_id", "999").putExtra("name", "Gone");
        assertEquals("Gone|Not in this playlist", texts(Robolectric.buildActivity(MovieInfoActivity.class, m)));
    }

    @Test
    public void sportsPickerPlaysTheChannelInLiveTv() throws Exception {
        Rows.load(Rows.data());
        shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Intent watch = new Intent(ctx, GlassSportsActivity.class).putExtra(GlassSportsActivity.EXTRA_WATCH_EVENT,
                "{\"strHomeTeam\":\"Arsenal\",\"strAwayTeam\":\"Chelsea\",\"strSport\":\"Soccer\"}");
        Activity a = Robolectric.buildActivity(GlassSportsActivity.class, watch).setup().get();
        Await.until("picker", () -> ShadowDialog.getLatestDialog() != null);
        View name = SportsGuideTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Arsenal TV");
        ((View) name.getParent().getParent()).performClick();
        Intent live = shadowOf(a).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("is_full", false));
        // LiveActivity starts the player during setup, and the intent it sends carries the chosen
        // channel's .ts address and its name.
        Intent play = shadowOf(Robolectric.buildActivity(LiveActivity.class, live).setup().get()).getNextStartedActivity();
        assertEquals(GlassPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(PLAY + "302.ts", play.getStringExtra(GlassPlayerActivity.EXTRA_URL));
        assertEquals("Arsenal TV", play.getStringExtra(GlassPlayerActivity.EXTRA_TITLE));
    }

    @Test
    public void liveTabListsTheSavedCategoryAndPlaysARow() throws Exception {
        Rows.load(Rows.data());
        // Saved category position 1 makes the Live tab open on its second category, UK General.
        ctx.getSharedPreferences("PREF", 0).edit().putInt("category_pos", 1).commit();
        Activity a = Robolectric.buildActivity(LiveMobileActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ListView cats = (ListView) root.getChildAt(0), chans = (ListView) root.getChildAt(1);
        assertEquals("UK Sports|UK General", items(cats));
        assertEquals("BBC One", items(chans));
        // Opening the tab must not start playback by itself; only a click on a channel row does.
        assertNull(shadowOf(a).getNextStartedActivity());
        cats.performItemClick(null, 0, 0);
        assertEquals("Sky Sports Main Event HD|Arsenal TV", items(chans));
        chans.performItemClick(null, 0, 0);
        assertEquals(PLAY + "301.ts", shadowOf(a).getNextStartedActivity().getStringExtra(GlassPlayerActivity.EXTRA_URL));
    }

    @Test
    public void liveTvClosesWithTheGuardWhenItCannotOpen() throws Exception {
        // With no channel rows loaded, LiveActivity finishes straight away and shows the loading
        // toast.
        assertTrue(Robolectric.buildActivity(LiveActivity.class).setup().get().isFinishing());
        assertEquals("Channels are still loading - please try again in a moment.", ShadowToast.getTextOfLatestToast());
        Rows.load(Rows.data());
        // With rows loaded, a saved channel position of 9 is out of range, so the screen again
        // finishes and a second toast is counted.
        ctx.getSharedPreferences("PREF", 0).edit().putInt("channel_pos", 9).commit();
        assertTrue(Robolectric.buildActivity(LiveActivity.class).setup().get().isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void vodListOpensInfoAsTheHomeDoes() throws Exception {
        HomeActivity h = home();
        for (int s = 0; s < 2; s++) {
            // The flag picks series when true, so the loop's first pass checks the movie list and
            // its second pass the series list.
            Activity l = Robolectric.buildActivity(VodListActivity.class, VodListActivity.intent(ctx, s == 1)).setup().get();
            ListView list = (ListView) ((ViewGroup) l.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(s == 0 ? "Dune (2021)|Heat|Arrival" : "Dark|Severance", items(list));
            list.performItemClick(null, 1, 0);
            ((ViewGroup) h.findViewById(s == 0 ? R.id.g_row_movies : R.id.g_row_series)).getChildAt(1).performClick();
            // Clicking the second list row and the second home poster must start identical
            // intents, compared through their full URI form.
            assertEquals(shadowOf(h).getNextStartedActivity().toUri(0), shadowOf(l).getNextStartedActivity().toUri(0));
        }
    }

    private HomeActivity home() throws Exception {
        Rows.load(Rows.data());
        GlassPrefs.setTheme(ctx, 5);
        // Rows are loaded and theme 5 saved before HomeActivityTest.home() builds the home, so the
        // movie and series rows are populated.
        return HomeActivityTest.home().get();
    }

    private static String items(ListView v) {
        StringBuilder b = new StringBuilder();
        // Joins each adapter item's string form with "|", so an empty list gives "".
        for (int i = 0; i < v.getAdapter().getCount(); i++) b.append(i > 0 ? "|" : "").append(v.getAdapter().getItem(i));
        return b.toString();
    }

    /** The texts an info screen shows, joined by "|". */
    private static String texts(org.robolectric.android.controller.ActivityController<? extends Activity> c) {
        StringBuilder b = new StringBuilder();
        collect(c.setup().get().findViewById(android.R.id.content), b);
        // substring(1) drops the leading "|"; a screen with no TextView leaves the builder empty,
        // and the call then throws.
        return b.substring(1);
    }

    /**
     * Walks the views depth first, so texts come in layout order with each parent before its
     * children.
     */
    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) b.append('|').append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            collect(((ViewGroup) v).getChildAt(i), b);
    }
}
