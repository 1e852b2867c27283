/*
 * GlassChannels over the Realm stand-in: find's three levels (team names without noise words,
 * the On-TV broadcaster strings, the network fallback limited to sports/PPV channels with a
 * whole-word match, run only when the first two find nothing) and playUrl's stream address.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.*;

import android.content.Context;

import com.milerix.ultra.Rows;
import com.milerix.ultra.models.EPGChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlassChannelsTest {

    /**
     * Flattens each hit to name|reason|exact, so one list equality checks the order, the reason
     * text and the exact flag of every hit together.
     */
    private static List<String> show(List<GlassChannels.Ch> l) {
        List<String> n = new ArrayList<>();
        for (GlassChannels.Ch c : l) n.add(c.name + "|" + c.reason + "|" + c.exact);
        return n;
    }

    @Test
    public void findRunsLevelsInOrder() {
        // Only name and category_name are set: three team channels, one channel named like a
        // broadcaster string, and golf channels in a sports category, with sports or PPV in the
        // name, or neither.
        Rows.put(EPGChannel.class, "[{name:'Barcelona TV'},{name:'PSG TV'},{name:'Real Madrid TV'},"
                + "{name:'UK: Sky Sports Main Event FHD',category_name:'UK'},{name:'Golf 1',category_name:'Sports'},"
                + "{name:'Minigolf Kids',category_name:'Sports'},{name:'Golf Channel',category_name:'Entertainment'},"
                + "{name:'Sky Sports Golf',category_name:'UK'},{name:'Golf PPV 2',category_name:'Events'}]");
        // Real Madrid CF finds Real Madrid TV although the channel name lacks CF, while PSG TV is
        // not expected for the team PSG, here or in the next call.
        assertEquals(Arrays.asList("Real Madrid TV|Match channel|true"),
                show(GlassChannels.find("Soccer", "PSG", "Real Madrid CF", null, 40)));
        // Team hits come first, then the On-TV hit whose reason quotes the broadcaster string; the
        // null and bare TV entries add nothing, and Barcelona TV, already found as a team channel,
        // is not listed twice.
        assertEquals(Arrays.asList("Barcelona TV|Match channel|true",
                        "UK: Sky Sports Main Event FHD|On TV: Sky Sports Main Event HD (UK)|true"),
                show(GlassChannels.find("Soccer", "FC Barcelona", "PSG",
                        Arrays.asList("Sky Sports Main Event HD (UK)", null, "TV", "Barcelona TV"), 40)));
        // With no teams and no broadcasters only the network fallback runs, so every hit has exact
        // false: Minigolf Kids fails the whole-word match, and Golf Channel is neither in a sports
        // category nor named as sports or PPV.
        assertEquals(Arrays.asList("Golf 1|Sports channel|false", "Sky Sports Golf|Sports channel|false",
                        "Golf PPV 2|Sports channel|false"),
                show(GlassChannels.find("golf", null, null, null, 40)));
    }

    @Test
    public void playUrlOwnUrlElseBuiltFromServer() {
        Context ctx = RuntimeEnvironment.getApplication();
        GlassChannels.Ch c = new GlassChannels.Ch();
        c.streamId = "77";
        c.url = "http://own.test/a.m3u8";
        assertEquals(c.url, GlassChannels.playUrl(ctx, c));
        // An own URL that is not http is not played, and with no server in the preferences yet
        // there is nothing to build from, so the result is null.
        c.url = "rtmp://own.test/a";
        assertNull(GlassChannels.playUrl(ctx, c));
        ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://iptv.test:8080/player_api.php")
                .putString("username", "u").putString("password", "p").commit();
        // Built from the scheme, host and port of server_url, with its player_api.php path
        // dropped, then live/username/password/streamId, ending in .ts when no format is set.
        assertEquals("http://iptv.test:8080/live/u/p/77.ts", GlassChannels.playUrl(ctx, c));
        ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("live_stream_format", "m3u8").commit();
        // live_stream_format replaces the .ts ending with its own value.
        assertEquals("http://iptv.test:8080/live/u/p/77.m3u8", GlassChannels.playUrl(ctx, c));
    }
}
