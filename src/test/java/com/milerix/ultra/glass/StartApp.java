/*
 * The README's start command (not one of the tests: its name is outside Surefire's patterns). It
 * launches the manifest's launcher activity on a 16:9 television screen, lets the main looper run,
 * writes target/start.png and prints the texts on screen. -Dstart.theme picks the home layout and
 * -Dstart.data names a folder of rows to put in the store first. The panel, sports and weather
 * settings point at the stub server on this machine, answering from the same folder.
 */
package com.milerix.ultra.glass;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerix.stubs.StubServer;
import com.milerix.ultra.Rows;
import com.renvavo.niceibo.mURL;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String theme = System.getProperty("start.theme"), data = System.getProperty("start.data");
        if (theme != null && !theme.isEmpty()) GlassPrefs.setTheme(ctx, Integer.parseInt(theme));
        Path dir = data != null && !data.isEmpty() ? Path.of(data) : Files.createTempDirectory("start");
        Rows.load(dir);
        String at = "http://127.0.0.1:" + StubServer.start(dir, 0).getAddress().getPort() + "/";
        mURL.mPanelURL = at;
        GlassSportsApi.BASE = at + "sportsdb/";
        GlassNet.PLACE_URL = at + "place";
        GlassNet.FORECAST_URL = at + "forecast";
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Robolectric's looper clock moves with running animations, so the home's endless 8 s
        // rotations would keep it busy forever: animations jump to their end instead.
        ValueAnimator.setDurationScale(0);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);     // background fetches post their results back
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getSimpleName() + "; screen written to target/start.png");
        printTexts(root);
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
