/*
 * The home screen as the app opens it (HomeActivity on a TV screen): each theme's own layout
 * filled from the store, the empty texts, the expiry label, the theme picker and the tabs' own
 * handlers. Outside services are switched off (blank URLs fail at once), so only store rows show.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerix.ultra.R;
import com.milerix.ultra.Rows;
import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.activities.LiveActivity;
import com.milerix.ultra.activities.VodListActivity;
import com.milerix.ultra.activities.mobile.LiveMobileActivity;
import com.renvavo.niceibo.mURL;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs on a 960 by 540 dp landscape television screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept in the order in which restore puts them back.
     */
    private final String[] urls = {GlassNet.PLACE_URL, mURL.mPanelURL, GlassSportsApi.BASE};

    @Before
    public void offline() {
        // Animations end at once: theme 2's 8 s progress bar and rotation would otherwise drive
        // the looper's clock on and on inside idle().
        ValueAnimator.setDurationScale(0);
        GlassNet.PLACE_URL = mURL.mPanelURL = GlassSportsApi.BASE = "";
    }

    @After
    public void restore() {
        GlassNet.PLACE_URL = urls[0];
        mURL.mPanelURL = urls[1];
        GlassSportsApi.BASE = urls[2];
    }

    @Test
    public void eachThemeFillsItsOwnLayoutFromTheStore() throws Exception {
        // The data folder's movie, series and channel files become the store rows that every theme
        // reads.
        Rows.load(Rows.data());
        // Entry t-1 holds theme t's pairs of view id name and expected text; * only asks that the
        // view exists in that theme's layout; theme 4's trending rail alternates movie and series
        // titles, and theme 5 adds the year that theme 6 leaves off.
        String[][] want = {
                {"g_clock_full", "*"},
                {"g_feature_rating", "8.0", "g_feature_year", "\u2022  2021"},
                {"g_backdrop_title", "Dune", "g_backdrop_meta", "2021"},
                {"g_hero_title", "Dune", "g_hero_genre", "Movie", "g_hero_year", "2021", "g_cw_title", "Dune",
                        "g_cw_sub", "40% watched", "g_row_trending", "Heat|Severance|Dune|Dark|Arrival"},
                {"g_row_movies", "Dune (2021)|Heat|Arrival", "g_row_series", "Dark (2017)|Severance (2022)"},
                {"g_hero_title", "Dune", "g_row_movies", "Dune|Heat|Arrival", "g_row_series", "Dark|Severance"},
                {"g_t7_vs", "*"}};
        for (int t = 1; t <= 7; t++) {
            // A new activity is built for each theme after its preference is set.
            GlassPrefs.setTheme(ctx, t);
            Activity a = home().get();
            for (int i = 0; i < want[t - 1].length; i += 2) {
                String id = want[t - 1][i], w = want[t - 1][i + 1], msg = "theme " + t + " " + id;
                if (w.equals("*")) assertNotNull(msg, view(a, id));
                else assertEquals(msg, w, shown(a, id));
            }
        }
    }

    @Test
    public void rightOnTheRightMostHeroButtonStepsTheHero() throws Exception {
        Rows.load(Rows.data());
        GlassPrefs.setTheme(ctx, 4);
        Activity a = home().get();
        // g_hero_info, the right-most hero button in theme 4, must be able to take focus.
        assertTrue(view(a, "g_hero_info").requestFocus());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        run();
        // Right on that button steps the hero to another title, while focus stays on the same
        // button.
        assertNotEquals("Dune", shown(a, "g_hero_title"));
        assertTrue(view(a, "g_hero_info").isFocused());
    }

    @Test
    public void emptyStoreShowsEmptyTexts() {
        GlassPrefs.setTheme(ctx, 4);
        Activity a = home().get();
        // With no rows, each rail and card shows its empty text, and the hero's empty text is made
        // visible.
        assertEquals("No titles in this playlist yet", shown(a, "g_row_trending"));
        assertEquals("Add a playlist to see what\u2019s new", shown(a, "g_hero_empty"));
        assertEquals(View.VISIBLE, view(a, "g_hero_empty").getVisibility());
        assertEquals("Nothing yet", shown(a, "g_cw_title"));
        GlassPrefs.setTheme(ctx, 5);
        assertEquals("No series in this playlist yet", shown(home().get(), "g_row_series"));
    }

    @Test
    public void expiryFollowsTheLogin() {
        // five lies 60 seconds short of five days ahead and still reads 5 days left, so part of a
        // day counts as a whole day; an hour ahead reads 1 day left.
        long now = System.currentTimeMillis() / 1000, five = now + 5 * 86400 - 60;
        assertEquals("5 days left", expiry(five, false));
        // The same moment given in milliseconds gives the same label.
        assertEquals("5 days left", expiry(five * 1000, false));
        assertEquals("1 day left", expiry(now + 3600, false));
        assertEquals("Expired", expiry(now - 60, false));
        // A past date reads Expired, but for an M3U playlist the label reads Unlimited even then.
        assertEquals("Unlimited", expiry(now - 60, true));
    }

    @Test
    public void pickedThemeRebuildsTheHome() throws Exception {
        Rows.load(Rows.data());
        ActivityController<HomeActivity> c = home();
        // With no theme picked, the home has no g_row_movies rail.
        assertNull(view(c.get(), "g_row_movies"));
        // ly_change opens the theme picker; the option card that takes the click sits two levels
        // above the Theme 5 label.
        c.get().findViewById(R.id.ly_change).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((View) SportsGuideTest.find(d.getWindow().getDecorView(), "Theme 5").getParent().getParent()).performClick();
        run();
        assertFalse(d.isShowing());
        // After the looper runs, the picker is closed and the same controller shows theme 5's
        // movie rail.
        assertEquals("Dune (2021)|Heat|Arrival", shown(c.get(), "g_row_movies"));
    }

    @Test
    public void tabsRunTheirOwnHandlers() {
        ActivityController<HomeActivity> c = home();
        HomeActivity a = c.get();
        a.findViewById(R.id.ly_live).performClick();
        // Before the mode type is set, live opens the mobile live screen.
        assertEquals(LiveMobileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Robolectric's UiModeManager does not follow the television qualifier.
        shadowOf((UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        a.findViewById(R.id.ly_live).performClick();
        // Once the mode type is television, live opens LiveActivity.
        assertEquals(LiveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.ly_movie).performClick();
        // Movies and series start the same intents that VodListActivity.intent builds with false
        // and true, compared as URIs.
        assertEquals(VodListActivity.intent(a, false).toUri(0), shadowOf(a).getNextStartedActivity().toUri(0));
        a.findViewById(R.id.ly_series).performClick();
        assertEquals(VodListActivity.intent(a, true).toUri(0), shadowOf(a).getNextStartedActivity().toUri(0));
        a.findViewById(R.id.ly_setting).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.ly_reload).performClick();
        run();
        // Reload rebuilds the screen: after the looper runs, the controller holds a different
        // activity.
        assertNotSame(a, c.get());
        c.get().findViewById(R.id.ly_exit).performClick();
        // Exit finishes the rebuilt activity.
        assertTrue(c.get().isFinishing());
    }

    private String expiry(long exp, boolean m3u) {
        // Stores is_m3u and a login_model JSON with exp_date as a string, then reads the label
        // that a new home shows.
        ctx.getSharedPreferences("PREF", 0).edit().putBoolean("is_m3u", m3u)
                .putString("login_model", "{\"exp_date\":\"" + exp + "\"}").commit();
        return shown(home().get(), "g_expiry_value");
    }

    static ActivityController<HomeActivity> home() {
        // setup takes the activity through create, start and resume; run then lets posted work
        // paint.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        run();
        return c;
    }

    /** Runs the main looper half a second: long enough to paint, short of any 8 s rotation. */
    static void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View view(Activity a, String id) {
        // Ids are looked up by name, so any theme's view can be asked for; a view missing from the
        // current layout gives null.
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /** A text's text, or a rail's poster titles (or its empty text) joined by "|". */
    static String shown(Activity a, String id) {
        View v = view(a, id);
        // A TextView gives its text; a LinearLayout rail gives each card's g_poster_title, or the
        // child's own text when it is the empty-text view, joined by |; any other view, or none,
        // gives null.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (!(v instanceof LinearLayout)) return null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View card = ((ViewGroup) v).getChildAt(i), t = card.findViewById(R.id.g_poster_title);
            b.append(i > 0 ? "|" : "").append(((TextView) (t != null ? t : card)).getText());
        }
        return b.toString();
    }
}
