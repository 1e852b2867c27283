/*
 * GlassSportsApi against the stub server: the panel key (used and cached, FREE_KEY when disabled
 * or not digits, an earlier key kept when the panel is unreachable), the status line and live
 * rules, kickoff parsing, and eventsLocalDay's local-day filter in a time zone ahead of UTC.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerix.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlassSportsApiTest {

    /**
     * Root folder that the stub server serves; write puts each canned response there under its
     * file name.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Saved so that stop can put back the endpoints that start points at the stub server, and the
     * zone that today replaces.
     */
    private final String base = GlassSportsApi.BASE, keyUrl = GlassSportsApi.KEY_URL;
    private final TimeZone zone = TimeZone.getDefault();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = StubServer.start(dir.getRoot().toPath(), 0);
        // Host and port are read back from the running server instead of being fixed.
        String host = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        GlassSportsApi.BASE = host + "/sportsdb/";
        GlassSportsApi.KEY_URL = host + "/api/sports.php";
    }

    @After
    public void stop() {
        // Null when a test has already stopped the server to make it unreachable.
        if (server != null) server.stop(0);
        GlassSportsApi.BASE = base;
        GlassSportsApi.KEY_URL = keyUrl;
        TimeZone.setDefault(zone);
    }

    private void write(String name, String json) throws Exception {
        // Passes the lenient JSON (single quotes, bare keys) through JSONTokener, so the stub
        // serves strict JSON text.
        Files.writeString(dir.getRoot().toPath().resolve(name), new JSONTokener(json).nextValue().toString());
    }

    private static JSONObject ev(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * A UTC time followed by an explicit +00:00, the form in which strTimestamp is given here.
     */
    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms)) + "+00:00";
    }

    @Test
    public void keyFromPanelCachedOrFallback() throws Exception {
        SharedPreferences sp = GlassPrefs.sp(ctx);
        write("sports.json", "{key:'4711',enabled:1}");
        assertEquals("4711", GlassSportsApi.key(ctx));
        write("sports.json", "{key:'999',enabled:1}");
        // A fresh cached key is used without asking the panel again, so the new 999 is ignored.
        assertEquals("4711", GlassSportsApi.key(ctx));
        sp.edit().putLong("sports_key_at", 0).commit();
        write("sports.json", "{key:'999',enabled:0}");
        // Zeroing sports_key_at makes the cache stale, and the panel now says disabled, so
        // FREE_KEY comes back.
        assertEquals(GlassSportsApi.FREE_KEY, GlassSportsApi.key(ctx));
        sp.edit().remove("sports_key").remove("sports_key_at").commit();
        write("sports.json", "{key:'99a'}");
        // With no cache, a key that is not all digits is refused and 123 is expected instead.
        assertEquals("123", GlassSportsApi.key(ctx));
        sp.edit().putString("sports_key", "4711").putLong("sports_key_at", 0).commit();
        server.stop(0);
        server = null;
        // A stale cached 4711 and an unreachable panel: the earlier key is kept; with no cache at
        // all the result is 123.
        assertEquals("4711", GlassSportsApi.key(ctx));
        sp.edit().remove("sports_key").remove("sports_key_at").commit();
        assertEquals("123", GlassSportsApi.key(ctx));
    }

    @Test
    public void statusAndLiveRules() throws Exception {
        // strPostponed yes overrides the FT status.
        assertEquals("Postponed", GlassSportsApi.status(ev("{strStatus:'FT',strPostponed:'yes'}"), true));
        // Match Finished is shortened to FT; 2H with progress 63 shows LIVE 63', and HT shows LIVE
        // HT.
        assertEquals("FT", GlassSportsApi.status(ev("{strStatus:'Match Finished'}"), true));
        assertEquals("LIVE 63'", GlassSportsApi.status(ev("{strStatus:'2H',strProgress:'63'}"), true));
        assertEquals("LIVE HT", GlassSportsApi.status(ev("{strStatus:'HT',strProgress:'HT'}"), true));
        // Kickoff half an hour ago, cut to whole seconds so that the second-precision iso string
        // gives back the same instant.
        long ko = System.currentTimeMillis() / 1000 * 1000 - 30 * 60_000;
        JSONObject ns = ev("{strStatus:'NS',strTimestamp:'" + iso(ko) + "'}");
        // NS keeps it from being live despite the past kickoff, and status shows the local HH:mm
        // kickoff instead.
        assertFalse(GlassSportsApi.live(ns));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ko)),
                GlassSportsApi.status(ns, true));
        // Without strStatus the kickoff time decides: 30 minutes ago is LIVE, two and a half hours
        // ago is not live.
        assertEquals("LIVE", GlassSportsApi.status(ev("{strTimestamp:'" + iso(ko) + "'}"), true));
        assertFalse(GlassSportsApi.live(ev("{strTimestamp:'" + iso(ko - 2 * 3600_000) + "'}")));
    }

    @Test
    public void startMillisParsesKickoff() throws Exception {
        long t = Instant.parse("2025-03-01T19:45:00Z").toEpochMilli();
        // strTimestamp wins over dateEvent, and its +01:00 suffix leaves the result at 19:45 UTC.
        assertEquals(t, GlassSportsApi.startMillis(ev("{strTimestamp:'2025-03-01T19:45:00+01:00',dateEvent:'2025-01-01'}")));
        assertEquals(t, GlassSportsApi.startMillis(ev("{dateEvent:'2025-03-01',strTime:'19:45:00+00:00'}")));
        // dateEvent alone gives midnight UTC, here t minus 19 h 45 min, and an empty event gives
        // 0.
        assertEquals(t - (19 * 60 + 45) * 60_000L, GlassSportsApi.startMillis(ev("{dateEvent:'2025-03-01'}")));
        assertEquals(0, GlassSportsApi.startMillis(ev("{}")));
    }

    /** ids eventsLocalDay keeps for today in zone; D0, D1, D2 in rows are yesterday, today, tomorrow there. */
    private List<String> today(String zone, String sport, String rows) throws Exception {
        // Dates come from a Calendar in the new default zone, so D0 to D2 are that zone's
        // yesterday, today and tomorrow.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        c.add(Calendar.DAY_OF_YEAR, -1);
        for (int d = 0; d < 3; d++, c.add(Calendar.DAY_OF_YEAR, 1)) rows = rows.replace("D" + d, f.format(c.getTime()));
        // Every object gets strSport; replacing each { works only because the rows have no nested
        // objects.
        write("events.json", rows.replace("{", "{strSport:'" + sport + "',"));
        JSONArray a = GlassSportsApi.eventsLocalDay(ctx, sport, 0, false);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) ids.add(a.getJSONObject(i).getString("idEvent"));
        return ids;
    }

    @Test
    public void eventsLocalDayKeepsLocalDayOnce() throws Exception {
        // Etc/GMT-2 is UTC+2, and the times read as UTC: 1 at D0 23:00 is 01:00 today, 2 at 21:00
        // stays yesterday, 3 at D1 21:30 is 23:30 today, 4 at 22:00 is tomorrow, the second 1
        // repeats an id, 5 has a date only, and 6 is 02:00 yesterday.
        assertEquals(List.of("1", "3", "5"), today("Etc/GMT-2", "Curling", "[{idEvent:'1',dateEvent:'D0',strTimestamp:'D0T23:00:00'},"
                + "{idEvent:'2',dateEvent:'D0',strTimestamp:'D0T21:00:00'},{idEvent:'3',dateEvent:'D1',strTimestamp:'D1T21:30:00'},"
                + "{idEvent:'4',dateEvent:'D1',strTime:'22:00:00'},{idEvent:'1',dateEvent:'D1',strTimestamp:'D1T10:00:00'},"
                + "{idEvent:'5',dateEvent:'D1'},{idEvent:'6',dateEvent:'D0',strTime:'00:00:00'}]"));
        // Etc/GMT+2 is UTC-2; read as UTC, 7 would fall at 22:00 today and 8 at 22:00 yesterday,
        // yet only 8 is kept, so a 00:00:00 time is matched by its dateEvent alone.
        assertEquals(List.of("8"), today("Etc/GMT+2", "Bowls", "[{idEvent:'7',dateEvent:'D2',strTime:'00:00:00'},"
                + "{idEvent:'8',dateEvent:'D1',strTime:'00:00:00'}]"));
        server.stop(0);
        server = null;
        // An unreachable server makes eventsLocalDay throw rather than return an empty array.
        assertThrows(Exception.class, () -> GlassSportsApi.eventsLocalDay(ctx, "Darts", 0, false));
    }
}
