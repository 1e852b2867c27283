/*
 * The sports guide against the stub server: a sport's fixtures for a day as cards with league
 * chips and a hero that follows focus, day, league and sport changes, the channel picker a card
 * opens from the stored channels, the silent refresh patching scores in place, a failed load's
 * message, and watch mode with the broadcasters of a looked-up event.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.stubs.StubServer;
import com.milerix.ultra.Await;
import com.milerix.ultra.Rows;
import com.milerix.ultra.models.EPGChannel;
import com.renvavo.niceibo.mURL;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SportsGuideTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * Read when the test instance is built, before setUp points these statics at the stub, so
     * tearDown can put them back.
     */
    private final String base = GlassSportsApi.BASE, keyUrl = GlassSportsApi.KEY_URL, panel = mURL.mPanelURL;

    @Before
    public void setUp() throws Exception {
        Path d = tmp.getRoot().toPath();
        // The stub serves this as the sports settings, supplying a key and an enabled flag.
        Files.writeString(d.resolve("sports.json"), "{\"key\":\"4242\",\"enabled\":1}");
        // E1, E2 and E4 fall today and E3 tomorrow; E4 is basketball and the rest football, so the
        // day and sport filters each hide a known subset.
        Files.writeString(d.resolve("events.json"), "[" + ev("E1", 0, "Arsenal", "Chelsea", "4328",
                "English Premier League", "Emirates", "Soccer") + ","
                + ev("E2", 0, "Real Madrid", "Barcelona", "4335", "Spanish La Liga", "Bernabeu", "Soccer") + ","
                + ev("E3", 1, "Juventus", "Milan", "4332", "Italian Serie A", "Allianz", "Soccer") + ","
                + ev("E4", 0, "Lakers", "Celtics", "4387", "NBA", "Crypto Arena", "Basketball") + "]");
        // E9 is listed twice with the same channel and E2 once; watch mode showing "On TV: Sky
        // Sports LaLiga" a single time proves duplicate broadcasters are merged.
        Files.writeString(d.resolve("tv.json"), "[{\"idEvent\":\"E9\",\"strChannel\":\"Sky Sports LaLiga\"},"
                + "{\"idEvent\":\"E9\",\"strChannel\":\"Sky Sports LaLiga\"},{\"idEvent\":\"E2\",\"strChannel\":\"Nope\"}]");
        server = StubServer.start(d, 0);
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        GlassSportsApi.BASE = root + "sportsdb/";
        GlassSportsApi.KEY_URL = root + "api/sports.php";
        mURL.mPanelURL = root;
        clearCache();
        // Both stored channels are in category 5; the picker matches its rows from these, such as
        // "Real Madrid TV" for E2 and "Sky Sports LaLiga HD" for E9's broadcaster.
        Rows.put(EPGChannel.class, "[{\"stream_id\":\"1\",\"num\":1,\"name\":\"Real Madrid TV\",\"category_id\":\"5\",\"category_name\":\"Spain\"},"
                + "{\"stream_id\":\"2\",\"num\":2,\"name\":\"Sky Sports LaLiga HD\",\"category_id\":\"5\",\"category_name\":\"Spain\"}]");
    }

    private static void clearCache() throws Exception {
        Field cache = GlassSportsApi.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
        GlassSportsApi.BASE = base;
        GlassSportsApi.KEY_URL = keyUrl;
        mURL.mPanelURL = panel;
    }

    /** An event kicking off now plus dayOffset local days, dated as TheSportsDB does (UTC). */
    private static String ev(String id, int dayOffset, String home, String away, String league,
                             String leagueName, String venue, String sport) throws Exception {
        // The offset is added in local days at the current clock time and then written in UTC, so
        // an offset of 1 gives the same moment tomorrow.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        ts.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = ts.format(c.getTime());
        return new JSONObject().put("idEvent", id).put("strHomeTeam", home).put("strAwayTeam", away)
                .put("idLeague", league).put("strLeague", leagueName).put("strVenue", venue)
                .put("strSport", sport).put("strStatus", "NS").put("strTimestamp", stamp)
                .put("dateEvent", stamp.substring(0, 10)).toString();
    }

    static TextView find(View v, String text) {
        // Matches on a substring and returns the first hit depth first, so a short text such as
        // "3" can match any label that contains it.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The first clickable view holding the text (a card, chip, rail row or picker row). */
    private static View clickable(View v, String text) {
        // The view itself is checked before its children, so this returns the outermost clickable
        // view holding the text, such as a whole card rather than a label inside it.
        if (v.isClickable() && find(v, text) != null) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i), text);
            if (c != null) return c;
        }
        return null;
    }

    @Test
    public void guideListsFixturesFollowsFocusAndOpensThePicker() {
        // Robolectric's UiModeManager does not follow the television qualifier.
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Activity a = Robolectric.buildActivity(GlassSportsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Await.until("today's football cards", () -> find(root, "Real Madrid") != null);
        assertNotNull(find(root, "Arsenal"));
        // Juventus plays tomorrow and the Lakers play basketball, so neither belongs on today's
        // football page.
        assertNull(find(root, "Juventus"));
        assertNull(find(root, "Lakers"));
        // The league chips share a parent with the "All leagues" chip, so later lookups search
        // only that row.
        ViewGroup leagues = (ViewGroup) find(root, "All leagues").getParent();
        assertNotNull(find(leagues, "English Premier League"));
        assertNotNull(find(leagues, "Spanish La Liga"));
        // The hero starts on the top fixture (Premier League ranks first) and follows focus.
        assertNotNull(find(root, "Emirates"));
        // Moving focus to the Real Madrid card swaps the hero's venue from Emirates to Bernabeu.
        assertTrue(clickable(root, "Real Madrid").requestFocus());
        assertNotNull(find(root, "Bernabeu"));
        assertNull(find(root, "Emirates"));

        ViewGroup dates = (ViewGroup) find(root, "Tomorrow").getParent();
        TextView today = find(dates, "Today");
        // The selected day chip's text colour must differ from its own fill colour.
        assertNotEquals(today.getCurrentTextColor(),
                ((GradientDrawable) today.getBackground()).getColor().getDefaultColor());
        find(dates, "Tomorrow").performClick();
        Await.until("tomorrow's cards", () -> find(root, "Juventus") != null && find(root, "Arsenal") == null);
        assertNotNull(find(leagues, "Italian Serie A"));
        // The fourth chip in the date row is a day with no event, which brings up the empty-day
        // message.
        dates.getChildAt(3).performClick();
        Await.until("empty day", () -> find(root, "No fixtures on this day.") != null);
        find(dates, "Today").performClick();
        Await.until("today again", () -> find(root, "Arsenal") != null);
        // League chips filter the cards already loaded, so the asserts follow the click with no
        // wait.
        clickable(leagues, "Spanish La Liga").performClick();
        assertNull(find(root, "Arsenal"));
        assertNotNull(find(root, "Real Madrid"));
        clickable(root, "Basketball").performClick();
        Await.until("basketball cards", () -> find(root, "Lakers") != null && find(root, "Real Madrid") == null);
        clickable(root, "Football").performClick();
        Await.until("football again", () -> find(root, "Real Madrid") != null);

        clickable(root, "Real Madrid").performClick();
        Await.until("picker", () -> ShadowDialog.getLatestDialog() != null);
        View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(box, "Channels showing this match"));
        // "Nope" comes from tv.json's row for E2, the Real Madrid match.
        assertNotNull(find(box, "On TV: Nope"));
        clickable(box, "Real Madrid TV").performClick();
        Intent live = shadowOf(a).getNextStartedActivity();
        assertEquals("com.milerix.ultra.activities.LiveActivity", live.getComponent().getClassName());
    }

    @Test
    public void downFromTheLastFullRowReachesShowMore() throws Exception {
        StringBuilder day = new StringBuilder("[");
        // Sixty-one fixtures on one day are more than a single page, so the grid ends with a Show
        // more control.
        for (int i = 0; i < 61; i++) day.append(i == 0 ? "" : ",").append(ev("M" + i, 0, "Home" + i,
                "Away" + i, "4328", "English Premier League", "Emirates", "Soccer"));
        Files.writeString(tmp.getRoot().toPath().resolve("events.json"), day.append("]").toString());
        Activity a = Robolectric.buildActivity(GlassSportsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Await.until("a first page", () -> find(root, "Show more") != null);
        View more = clickable(root, "Show more");
        ViewGroup grid = (ViewGroup) more.getParent().getParent();
        // The child before last is the last full row; pressing down from its first card has to
        // reach Show more, which sits in the last child.
        assertTrue(((ViewGroup) grid.getChildAt(grid.getChildCount() - 2)).getChildAt(0).requestFocus());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(more, root.findFocus());
        more.performClick();
        assertNull(find(root, "Show more"));
        // After the click the control is gone and the grid holds 21 children.
        assertEquals(21, grid.getChildCount());
    }

    @Test
    public void refreshesScoresInPlaceAndReportsFailedLoads() throws Exception {
        Activity a = Robolectric.buildActivity(GlassSportsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Await.until("today's cards", () -> find(root, "Arsenal") != null);
        Path events = tmp.getRoot().toPath().resolve("events.json");
        // replaceFirst changes only the first event, E1, into a second-half match at 3-1 in minute
        // 55.
        Files.writeString(events, Files.readString(events).replaceFirst("\"strStatus\":\"NS\"",
                "\"strStatus\":\"2H\",\"strProgress\":\"55\",\"intHomeScore\":\"3\",\"intAwayScore\":\"1\""));
        // The card is kept so the test can check that the refresh updates this same view and
        // leaves it attached, rather than rebuilding the list.
        View card = clickable(root, "Arsenal");
        // Today's list refreshes silently every five minutes.
        clearCache(); // its lifetimes run on the real clock, the looper's is virtual
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Await.until("live score", () -> find(card, "LIVE 55'") != null);
        assertEquals("3", find(card, "3").getText().toString());
        assertTrue(card.isAttachedToWindow());
        // A lone "[" is not valid JSON, and the cache is cleared so that tomorrow's request
        // reaches the stub and fails.
        Files.writeString(events, "[");
        clearCache();
        find(root, "Tomorrow").performClick();
        Await.until("error", () -> find(root, "Could not load fixtures.") != null);
    }

    @Test
    public void watchModeShowsBroadcastersAndClosesWithThePicker() throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), GlassSportsActivity.class)
                .putExtra(GlassSportsActivity.EXTRA_WATCH_EVENT,
                        ev("E9", 0, "Getafe", "Osasuna", "4335", "Spanish La Liga", "Coliseum", "Soccer"));
        Activity a = Robolectric.buildActivity(GlassSportsActivity.class, it).setup().get();
        Await.until("picker", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View box = dialog.getWindow().getDecorView();
        assertEquals("On TV: Sky Sports LaLiga", find(box, "On TV:").getText().toString());
        assertNotNull(find(box, "Getafe vs Osasuna"));
        assertNotNull(find(box, "Sky Sports LaLiga HD"));
        dialog.dismiss();
        // Dismissing the picker in watch mode must also finish the activity once the posted work
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
