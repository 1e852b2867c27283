/*
 * The player screen against the stub server: it resolves a redirect before playing, retries a
 * failing ".ts" stream as ".m3u8" (also when its look-up outlasts a poll), and shows its message
 * when both fail.
 */
package com.milerix.ultra.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.milerix.stubs.StubServer;
import com.milerix.ultra.Await;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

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
 * The same TV-sized landscape configuration as the other screen tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * The stub's live path for the user "u" with password "p", the pair playlist.json holds;
     * stream files are added to its end.
     */
    private String live;

    @Before
    public void setUp() throws Exception {
        Path d = tmp.getRoot().toPath();
        Files.writeString(d.resolve("playlist.json"), "{\"username\":\"u\",\"password\":\"p\"}");
        Files.createDirectory(d.resolve("live"));
        // Only stream 1 exists as .ts and only stream 2 as .m3u8, while stream 3 exists in neither
        // form: 1 plays at once, 2 needs the retry and 3 fails both ways.
        Files.write(d.resolve("live/1.ts"), new byte[]{0x47, 1, 2, 3});
        Files.writeString(d.resolve("live/2.m3u8"), "#EXTM3U\n");
        server = StubServer.start(d, 0);
        live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/u/p/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Activity play(String url) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), GlassPlayerActivity.class)
                .putExtra(GlassPlayerActivity.EXTRA_URL, url);
        return Robolectric.buildActivity(GlassPlayerActivity.class, it).setup().get();
    }

    /** Await.until, moving the clock 200 ms a step so the 1500 ms / 700 ms watch polls come round quickly. */
    private static void until(String what, BooleanSupplier done) {
        Await.until(what, () -> {
            // Every poll moves the virtual clock 200 ms before checking, so timed work on the main
            // looper keeps running while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return done.getAsBoolean();
        });
    }

    /** Waits until the player holds the expected address and has finished opening it, then lets watch poll. */
    private static void settle(Activity a, String expected) {
        until("player on " + expected, () -> opened(a, expected));
        // Three more virtual seconds give the watch polls room to run at least once, so a retry or
        // an error would show before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static boolean opened(Activity a, String expected) {
        return expected.equals(media(a)) && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("exoplayer-stand-in") && t.isAlive());
    }

    /**
     * Reads the activity's private player field and that object's item field through reflection
     * and returns the item's uri, or null before anything is set; a missing field fails the test
     * as an AssertionError.
     */
    private static String media(Activity a) {
        try {
            Field p = GlassPlayerActivity.class.getDeclaredField("player");
            p.setAccessible(true);
            Object player = p.get(a);
            Field item = player.getClass().getDeclaredField("item");
            item.setAccessible(true);
            MediaItem m = (MediaItem) item.get(player);
            return m == null ? null : m.uri;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void followsRedirectsAndRetriesTsAsM3u8() {
        // Inserting "/redirect" in the path asks the stub for a redirect, and the settle call on
        // the next lines expects the player to end up on the resolved direct address.
        String redirect = live.replace("/live/", "/redirect/live/");
        Activity a = play(redirect + "1.ts");
        settle(a, live + "1.ts");
        assertNull(SportsGuideTest.find(a.getWindow().getDecorView(), "not available"));

        Activity b = play(live + "2.ts");
        Await.until("2.ts opened", () -> opened(b, live + "2.ts"));
        // The retry's redirect look-up waits behind busy pool threads while watch polls on.
        CountDownLatch busy = new CountDownLatch(1);
        // Four tasks park on the latch and hold GlassNet.POOL threads, so the retry's redirect
        // look-up queues behind them for the three virtual seconds of polls that follow.
        for (int i = 0; i < 4; i++) GlassNet.POOL.execute(() -> {
            try { busy.await(); } catch (InterruptedException ignored) {}
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        busy.countDown();
        // Once the latch opens, the player must still settle on 2.m3u8 with no error showing, even
        // though its look-up took longer than a watch poll.
        settle(b, live + "2.m3u8");
        assertNull(SportsGuideTest.find(b.getWindow().getDecorView(), "not available"));
    }

    @Test
    public void showsItsMessageWhenBothFail() {
        Activity a = play(live + "3.ts");
        until("error message", () -> SportsGuideTest.find(a.getWindow().getDecorView(), "not available") != null);
        TextView error = SportsGuideTest.find(a.getWindow().getDecorView(), "not available");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("This channel is not available right now."));
        // After both attempts have failed, the player is left holding the .m3u8 address, which
        // shows the retry took place before the message appeared.
        assertEquals(live + "3.m3u8", media(a));
    }
}
