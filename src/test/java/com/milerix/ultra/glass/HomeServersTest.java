/*
 * The home screen's server-fed panels through HomeActivity against the stub server: theme 7's
 * live and upcoming matches (or its empty state) and OK handing one to watch mode, theme 4's
 * admin banners replacing the hero slides, the weather header, and hero details filled in from
 * the playlist server.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.stubs.StubServer;
import com.milerix.ultra.Await;
import com.milerix.ultra.Rows;
import com.milerix.ultra.activities.HomeActivity;
import com.milerix.ultra.models.MovieModel;
import com.renvavo.niceibo.mURL;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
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

/**
 * The qualifiers give a 960 by 540 dp landscape television configuration, so the home inflates the
 * same layouts it uses on a TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeServersTest {
    /**
     * A fresh folder for each test; setUp hands it to StubServer.start, and each test writes into
     * it the JSON files it wants served, such as events.json or banners.json.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private Path dir;
    private String root;
    /**
     * These are read when JUnit builds the test instance, which happens before setUp overwrites
     * the static URLs, so tearDown can put the real addresses back for later test classes.
     */
    private final String panel = mURL.mPanelURL, base = GlassSportsApi.BASE, keyUrl = GlassSportsApi.KEY_URL,
            place = GlassNet.PLACE_URL, forecast = GlassNet.FORECAST_URL;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot().toPath();
        // Port 0 lets the system pick any free port; the port actually bound is read back from the
        // server's address on the next line.
        server = StubServer.start(dir, 0);
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each static endpoint is pointed at a path on the stub, so the home's sports, banner,
        // place and forecast requests all reach this test's folder.
        mURL.mPanelURL = root + "/";
        GlassSportsApi.BASE = root + "/sportsdb/";
        GlassSportsApi.KEY_URL = root + "/api/sports.php";
        // GlassSportsApi keeps responses in a static CACHE map that outlives the activity;
        // clearing it makes each test fetch its own events.json instead of an earlier test's
        // result.
        Field cache = GlassSportsApi.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        GlassNet.PLACE_URL = root + "/place";
        // The GlassHome and GlassBanners statics reset just below also live for the whole JVM, so
        // without the reset a match list, its fetch time or a refresh flag left by one test would
        // carry into the next.
        GlassNet.FORECAST_URL = root + "/forecast";
        set(GlassHome.class, "lastMatches", new ArrayList<>());
        set(GlassHome.class, "lastMatchesAt", 0L);
        set(GlassHome.class, "lifecycleRegistered", false);
        set(GlassHome.class, "current", null);
        set(GlassBanners.class, "refreshing", false);
    }

    @After
    public void tearDown() {
        server.stop(0);
        mURL.mPanelURL = panel;
        GlassSportsApi.BASE = base;
        GlassSportsApi.KEY_URL = keyUrl;
        GlassNet.PLACE_URL = place;
        GlassNet.FORECAST_URL = forecast;
    }

    /**
     * Writes a static field, private or not, through reflection; passing null as the target only
     * works because every field it is used on is static.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The theme is saved before the activity is built so HomeActivity lays itself out in that
     * theme; idling the main looper then runs the work the activity posted while starting.
     */
    private Activity home(int theme) {
        GlassPrefs.setTheme(ctx, theme);
        Activity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Resolves the view id from its resource name at run time; the view must exist and be a
     * TextView, or the lookup or the cast throws.
     */
    private static String text(Activity a, String id) {
        View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
        return ((TextView) v).getText().toString();
    }

    /**
     * Builds one event in the JSON shape the sports feed serves, with the start time written in
     * UTC. At time 0 strTimestamp is "1970-01-01T00:00:00" and dateEvent keeps its first ten
     * characters, "1970-01-01"; strProgress is "63" only for LIVE, and both scores are always 2
     * and 1.
     */
    private static String event(String id, String home, String away, long at, String status) throws Exception {
        SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        ts.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = ts.format(at);
        return new JSONObject().put("idEvent", id).put("strHomeTeam", home).put("strAwayTeam", away)
                .put("strSport", "Soccer").put("strLeague", "Premier League").put("strStatus", status)
                .put("strProgress", "LIVE".equals(status) ? "63" : "").put("intHomeScore", "2")
                .put("intAwayScore", "1").put("strTimestamp", stamp).put("dateEvent", stamp.substring(0, 10))
                .toString();
    }

    @Test
    public void theme7ShowsLiveThenUpcomingMatches() throws Exception {
        long now = System.currentTimeMillis();
        // The upcoming match is written first and the live one second, so the panel showing
        // Arsenal first proves it orders live matches ahead of upcoming ones rather than keeping
        // the feed's order.
        Files.writeString(dir.resolve("events.json"), "[" + event("2", "Leeds", "Everton", now + 3_600_000L, "NS")
                + "," + event("1", "Arsenal", "Chelsea", now, "LIVE") + ","
                + event("3", "Fulham", "Wolves", now, "FT") + "]");
        Activity a = home(7);
        // Await.until keeps polling while the fetch runs off the main thread, until the panel's
        // rating reads LIVE.
        Await.until("live match", () -> text(a, "g_backdrop_rating").startsWith("LIVE"));
        assertEquals("Arsenal  2 \u2013 1  Chelsea", text(a, "g_backdrop_title"));
        assertEquals("LIVE 63'", text(a, "g_backdrop_rating"));
        assertTrue(text(a, "g_backdrop_meta").startsWith("Live now"));
        // Moving the virtual clock ten seconds lets the panel rotate to its next match, which is
        // the upcoming Leeds fixture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Leeds vs Everton", text(a, "g_backdrop_title"));
        // An upcoming match shows its kick-off time in the device's locale, for example "4:05 PM",
        // in place of a live minute.
        assertEquals(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(now + 3_600_000L),
                text(a, "g_backdrop_rating"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten more seconds the panel is back on Arsenal, so the finished Fulham match is
        // left out and the rotation wraps after the two remaining matches.
        assertEquals("Arsenal  2 \u2013 1  Chelsea", text(a, "g_backdrop_title"));
        // OK hands the shown fixture to the sports guide's watch mode.
        a.findViewById(a.getResources().getIdentifier("g_backdrop_info", "id", a.getPackageName())).performClick();
        Intent watch = shadowOf(a).getNextStartedActivity();
        assertEquals(GlassSportsActivity.class.getName(), watch.getComponent().getClassName());
        // The extra holds the whole event as JSON; its idEvent is "1", the live match that was on
        // screen when OK was pressed.
        assertEquals("1", new JSONObject(watch.getStringExtra(GlassSportsActivity.EXTRA_WATCH_EVENT)).getString("idEvent"));
    }

    @Test
    public void theme7SaysWhenThereAreNoMatches() {
        // No events.json is written in this test, so there are no matches to show.
        Activity a = home(7);
        Await.until("empty panel", () -> text(a, "g_backdrop_title").equals("No live or upcoming matches right now"));
    }

    @Test
    public void theme4BannersReplaceHeroSlidesAndWeatherFills() throws Exception {
        // A single movie row gives the home a hero slide of its own, which the first banner has to
        // take over.
        Rows.put(MovieModel.class, "[{\"stream_id\":\"7\",\"name\":\"Heat (1995)\",\"added\":\"5\"}]");
        Files.writeString(dir.resolve("banners.json"), "{\"banners\":[{\"image\":\"/img/b.jpg\","
                + "\"title\":\"Cup Final Tonight\",\"action\":\"URL\",\"url\":\"https://example.org/final\"},"
                + "{\"title\":\"No image\",\"action\":\"live\"}]}");
        // The place answer supplies the city and coordinates, and the forecast supplies one
        // current reading and three daily maxima.
        Files.writeString(dir.resolve("place.json"), "{\"city\":\"Testville\",\"lat\":51.5,\"lon\":-0.1}");
        Files.writeString(dir.resolve("forecast.json"), "{\"current\":{\"temperature_2m\":17.6,\"weather_code\":0},"
                + "\"daily\":{\"time\":[\"2030-01-01\",\"2030-01-02\",\"2030-01-03\"],\"weather_code\":[0,61,71],"
                + "\"temperature_2m_max\":[18.2,12.4,-3.6]}}");
        Activity a = home(4);
        Await.until("banner slide", () -> text(a, "g_hero_title").equals("Cup Final Tonight"));
        View watch = a.findViewById(a.getResources().getIdentifier("g_hero_watch", "id", a.getPackageName()));
        // For a banner with a URL action, the hero's watch button is labelled "Open" and the info
        // button is hidden.
        assertEquals("Open", ((TextView) ((ViewGroup) watch).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, a.findViewById(a.getResources().getIdentifier("g_hero_info", "id",
                a.getPackageName())).getVisibility());
        watch.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.org/final", open.getDataString());

        Await.until("weather", () -> text(a, "g_w0_city").equals("Testville"));
        // The temperatures are rounded to the nearest degree: 12.4 shows as 12 and -3.6 as -4, not
        // the -3 that truncation would give.
        assertEquals("18\u00B0", text(a, "g_w0_temp"));
        assertEquals("12\u00B0", text(a, "g_w1_temp"));
        assertEquals("-4\u00B0", text(a, "g_w2_temp"));
        // The day label for the second column comes from the second entry of the daily time list.
        assertEquals("Wed", text(a, "g_w1_day"));
        assertEquals(View.VISIBLE, a.findViewById(a.getResources().getIdentifier("g_weather_group", "id",
                a.getPackageName())).getVisibility());
    }

    @Test
    public void heroDetailsComeFromThePlaylistServer() throws Exception {
        // The saved credentials contain a space and an ampersand, which must be encoded in a query
        // string; playlist.json holds the same pair.
        ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("server_url", root + "/get.php")
                .putString("username", "u s").putString("password", "p&w").commit();
        Files.writeString(dir.resolve("playlist.json"), "{\"username\":\"u s\",\"password\":\"p&w\"}");
        // The stub's info is keyed by stream id "7", the same id as the movie row. The asserts
        // below show the plot's outer spaces trimmed, only the part of the genre before " / "
        // kept, and just the year taken from the release date.
        Files.writeString(dir.resolve("vod_info.json"), "{\"7\":{\"plot\":\" A heist goes wrong. \","
                + "\"genre\":\"Crime / Drama\",\"releasedate\":\"1995-12-15\"}}");
        Rows.put(MovieModel.class, "[{\"stream_id\":\"7\",\"name\":\"Heat\",\"added\":\"5\"}]");
        Activity a = home(6);
        Await.until("enriched hero", () -> text(a, "g_hero_plot").equals("A heist goes wrong."));
        assertEquals("Crime", text(a, "g_hero_genre"));
        assertEquals("1995", text(a, "g_hero_year"));
    }
}
