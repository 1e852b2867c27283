/*
 * Builds and runs the home screen for the glass layouts. It looks up views by resource name and
 * fills poster rails, a rotating hero, a feature panel, a continue-watching card and either an
 * item backdrop or a live-match panel, then wires per-theme D-pad links between them. onContentSet
 * posts attach, which replaces the single static current instance and runs setup; process-wide
 * activity callbacks forward resume, pause and destroy to that instance only when the activity
 * matches. Every rotation is a Runnable on one main-thread Handler, so stopTimers and destroy can
 * cancel them together. Background work on GlassNet.POOL posts its result back and checks
 * destroyed before painting.
 */
package com.milerix.ultra.glass;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.milerix.ultra.helper.PreferenceHelper;
import com.milerix.ultra.models.LoginModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Glass home screen. Every view is reached by resource name (g_* ids from the
 * glass layouts), so the base dashboard resources stay untouched. Handles hero
 * rotation, feature panel, continue-watching, backdrop/match panels and D-pad
 * navigation per theme.
 */
public final class GlassHome {

    /**
     * Cap on cards per rail; it is also the count asked from GlassData for the movie, series and
     * trending lists.
     */
    private static final int ROW_MAX = 15;
    /**
     * Shared period in milliseconds for the hero auto-advance and the feature panel step. The
     * feature progress animation runs for the same time, so the bar fills just as the next slide
     * arrives.
     */
    private static final int HERO_MS = 8000;

    /**
     * Host activity. Every lookup, inflate, Glide call and startActivity goes through it, and
     * lifecycle events are matched against it by identity.
     */
    private final Activity act;
    private final Resources res;
    private final String pkg;
    /**
     * Theme number read from GlassPrefs when the instance was built. resume compares it with the
     * current preference to decide whether to recreate the activity.
     */
    private final int theme;
    /**
     * Main-looper handler that owns every timer Runnable below. destroy clears all of its messages
     * at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** Theme that shows the live-matches panel instead of the item backdrop. */
    private static final int THEME_7 = 7;

    /**
     * Stays null if the PreferenceHelper constructor throws, so every reader checks for null and
     * falls back to defaults such as 12-hour time or English labels.
     */
    private PreferenceHelper prefs;
    /**
     * Replaced by loadContent. Both lists start empty so onResume's emptiness check and the hero
     * builder work before any data arrives.
     */
    private List<GlassItem> movies = new ArrayList<>();
    private List<GlassItem> series = new ArrayList<>();

    // ---- hero rotation ----
    private List<GlassItem> heroItems = new ArrayList<>();
    /**
     * Index of the slide on screen, or -1 before the first paint. showSlide compares against it to
     * tell a real change from a repaint.
     */
    private int heroIndex = -1;
    // ---- admin banners (themes 2, 4, 6) ----
    private List<GlassBanners.Banner> banners = new ArrayList<>();
    // ---- Theme 7 fixtures ----
    private List<JSONObject> matches = new ArrayList<>();
    // Process-wide cache so a rebuilt GlassHome repaints without the loading state.
    private static List<JSONObject> lastMatches = new ArrayList<>();
    /**
     * Time the static match cache was filled. A rebuilt instance copies it into matchesAt so the
     * three-minute staleness rule carries across rebuilds.
     */
    private static long lastMatchesAt;
    /**
     * Process-wide guard so the activity lifecycle callbacks are registered only once, however
     * many times onContentSet runs.
     */
    private static boolean lifecycleRegistered;
    /**
     * Set while a match fetch is in flight, so a second fetchMatches call returns at once instead
     * of starting a parallel request.
     */
    private boolean matchesLoading;
    /**
     * Time of the last accepted match list, in epoch milliseconds. onResume and setupMatches
     * refetch when it is more than 180000 ms (three minutes) old.
     */
    private long matchesAt;
    /**
     * Stored as one Runnable so removeCallbacks can find and cancel the pending clock tick before
     * a new one is posted.
     */
    private final Runnable clockTick = this::tickClock;
    /**
     * Auto-advance step. With heroIndex at -1 the first tick shows slide 0. Otherwise it wraps,
     * e.g. index 4 of 5 slides goes to (4+1)%5 = 0. It then reposts itself through scheduleHero.
     */
    private final Runnable heroNext = () -> {
        if (slideCount() > 0) showSlide((heroIndex + 1) % slideCount(), true);
        scheduleHero();
    };

    // ---- feature rotation + bar ----
    private int featureIndex = -1;
    /**
     * Progress animation for the feature panel. It is kept so the next slide or stopTimers can
     * cancel it before a new one starts.
     */
    private ValueAnimator featureAnim;
    /**
     * Always asks for the next index; showFeature and showFeatureBanner wrap it with a modulo of
     * the slide count.
     */
    private final Runnable featureNext = () -> showFeature(featureIndex + 1);
    // ---- Theme 7 backdrop: fixture rotation ----
    private int matchIndex = -1;
    /**
     * Next fixture in the theme 7 panel; showMatch wraps the index with a modulo of the match
     * count.
     */
    private final Runnable matchNext = () -> showMatch(matchIndex + 1);
    /**
     * Periodic match refresh; the true argument marks it as a background fetch for
     * GlassSportsApi.homeMatches.
     */
    private final Runnable matchRefresh = () -> fetchMatches(true);
    // ---- non-t7 backdrop rotation ----
    private int backdropIndex = -1;
    /**
     * Next item in the non-theme-7 backdrop; showBackdrop wraps the index with a modulo of the
     * hero item count.
     */
    private final Runnable backdropNext = () -> showBackdrop(backdropIndex + 1);

    // ---- focus navigation (D-pad rails) ----
    private static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3;
    /**
     * Package prefix joined with an activity class name in open(), so the target is chosen by name
     * through Intent.setClassName.
     */
    private static final String PKG_ACT = "com.milerix.ultra.activities.";

    /**
     * Poster cards per rail id, in on-screen order. navRow and the first/last tokens read this
     * list instead of the rail's children, so the empty-row TextView is never a focus target.
     */
    private final HashMap<String, List<View>> rows = new HashMap<>();
    /**
     * Set only after setup finishes without throwing. resume ignores the instance until then, so
     * onResume never runs on a half-built screen.
     */
    private boolean attached;            // wiring done for the current instance
    /**
     * Once set, every posted callback, fetch result and timer step returns without touching views.
     */
    private boolean destroyed;
    /**
     * Time of the last loadContent. onResume rebuilds the content when this is more than 600000 ms
     * (ten minutes) old.
     */
    private long dataLoadedAt;

    // ---- entry points ----

    private GlassHome(Activity act, int theme) {
        // The constructor only captures context; views are not looked up until setup, because the
        // decor may not be attached yet.
        this.act = act;
        this.res = act.getResources();
        this.pkg = act.getPackageName();
        this.theme = theme;
    }

    /** Returns the glass layout when selected, else the fallback. */
    public static int layoutFor(Activity act, int fallback) {
        // getIdentifier returns 0 when no "glass_home_N" layout exists for the chosen theme, and
        // that also selects the fallback. Any exception, such as from GlassPrefs, falls back the
        // same way.
        try {
            int id = act.getResources().getIdentifier("glass_home_" + GlassPrefs.theme(act), "layout", act.getPackageName());
            return id != 0 ? id : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** Call right after setContentView. */
    public static void onContentSet(Activity act) {
        // Registered before anything else so the lifecycle callbacks are in place by the time the
        // posted attach creates the instance.
        registerLifecycle(act);
        // Runs immediately: fitAspect only needs g_root and its parent, and it defers the real
        // measuring to a post and a layout listener.
        fitAspect(act);
        // Post so the decor view is attached and findViewById is safe.
        new Handler(Looper.getMainLooper())
                .post(() -> { if (!act.isFinishing()) attach(act); });
    }

    /** The layouts target a 16:9 panel. On a narrower panel the root is laid
     *  out larger and scaled down uniformly about the top-left so it fills the
     *  parent; at (or near) 16:9 the root stays MATCH_PARENT, unscaled. */
    private static void fitAspect(Activity act) {
        // g_root is the layout's scalable wrapper. Layouts without it return early and keep their
        // normal size.
        final View wrap = act.findViewById(act.getResources()
                .getIdentifier("g_root", "id", act.getPackageName()));
        if (wrap == null) return;
        final View p = (View) wrap.getParent();
        final Runnable fit = () -> {
            // Measures the parent, not the wrapper, because the wrapper's own size is what gets
            // changed below.
            final int w = p.getWidth(), h = p.getHeight();
            if (w <= 0 || h <= 0) return;
            final float ar = (float) w / h;          // this panel's real aspect
            final float R = 16f / 9f;                // the design the layouts target
            // Example: a 1440x1080 parent has ar = 1.333, so s = 1.333 / 1.778 = 0.75.
            final float s = ar / R;                  // <1 narrower, >1 wider
            final ViewGroup.LayoutParams lp = wrap.getLayoutParams();
            // The 0.97 tolerance keeps near-16:9 panels unscaled. Wider panels (s above 1) also
            // take this branch, so only narrower panels are ever scaled.
            if (s >= 0.97f) {                        // at (or ~at) design aspect
                // Undoes an earlier scale, e.g. after the window grows back to 16:9. The branch is
                // skipped when already unscaled, so no extra layout pass happens.
                if (wrap.getScaleX() != 1f) {
                    wrap.setScaleX(1f); wrap.setScaleY(1f);
                    lp.width = lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    wrap.setLayoutParams(lp);
                }
                return;
            }
            // Continuing the example, 1440/0.75 = 1920 and 1080/0.75 = 1440. The wrapper is laid
            // out at 1920x1440 and scaled by 0.75 back to 1440x1080, keeping the 16:9 design
            // width.
            final int bw = Math.round(w / s), bh = Math.round(h / s); // un-scaled width/height
            // Prevents a loop: setLayoutParams triggers another layout, and the parent listener
            // would otherwise post fit again each time.
            if (lp.width == bw && lp.height == bh) return;            // already fitted
            lp.width = bw; lp.height = bh;
            // A top-left pivot keeps the scaled wrapper anchored at the parent's origin. A centre
            // pivot would shift it off-screen by half the size difference.
            wrap.setPivotX(0f); wrap.setPivotY(0f);
            wrap.setScaleX(s);  wrap.setScaleY(s);
            wrap.setLayoutParams(lp);
        };
        // Re-fit whenever the content area changes size.
        p.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Reacts only to real size changes and posts fit rather than calling it, so the layout
            // params are not changed in the middle of a layout pass.
            if (r - l != or - ol || b - t != ob - ot) v.post(fit);
        });
        p.post(fit);
    }

    /** Wires the app-level lifecycle hooks exactly once per process so
     *  resume/pause/destroy reach the current instance. */
    private static void registerLifecycle(Activity act) {
        // A static flag, so one callback object serves every activity in the process. The static
        // resume/pause/destroy methods then filter by the current instance's activity.
        if (lifecycleRegistered) return;
        lifecycleRegistered = true;
        act.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    private boolean firstResumeSeen;

                    @Override public void onActivityResumed(Activity a) {
                        // Fires for every activity in the app. GlassHome.resume ignores activities
                        // that are not the one holding the current instance.
                        GlassHome.resume(a);
                    }
                    @Override public void onActivityPaused(Activity a) {
                        GlassHome.pause(a);
                    }
                    @Override public void onActivityDestroyed(Activity a) {
                        GlassHome.destroy(a);
                    }
                    @Override public void onActivityCreated(Activity a, Bundle b) { }
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                    @Override public void onActivityStarted(Activity a) { }
                    @Override public void onActivityStopped(Activity a) { }
                });
    }

    /**
     * Called from the post queued in onContentSet. A previous instance is destroyed first so its
     * timers and pending posts cannot paint over the new one.
     */
    static void attach(Activity act) {
        try {
            if (current != null) current.destroy();
            current = new GlassHome(act, GlassPrefs.theme(act));
            current.setup();
            // Skipped if setup throws, leaving the new instance current but not attached. resume
            // then ignores it, while pause and destroy still reach it.
            current.attached = true;
        } catch (Throwable t) {
            Log.e("GlassHome", "attach", t);
        }
    }

    static void resume(Activity act) {
        // Guards against resumes of other activities and against a resume that arrives before the
        // posted attach has run.
        if (current == null || current.act != act || !current.attached) return;
        try {
            // Theme switched in Settings → rebuild the whole screen so every
            // layout's chrome matches.
            if (GlassPrefs.theme(act) != current.theme) {
                // recreate rebuilds the activity, and the new onContentSet/attach picks the layout
                // for the new theme. The return skips onResume for the instance that is about to
                // be destroyed.
                act.recreate();
                return;
            }
            current.onResume();
        } catch (Throwable t) {
            Log.e("GlassHome", "resume", t);
        }
    }

    static void pause(Activity act) {
        // Only timers stop on pause. Content and state stay so onResume can restart the rotations
        // where they left off.
        if (current != null && current.act == act) current.stopTimers();
    }

    static void destroy(Activity act) {
        if (current != null && current.act == act) {
            // current is cleared after destroy so later lifecycle events and a fresh attach do not
            // reach the dead instance.
            current.destroy();
            current = null;
        }
    }

    /** Live holder so lifecycle events reach the current instance. */
    private static GlassHome current;

    // ---- view helpers ----

    private View v(String name) {
        // Resolves a layout id by name at runtime. A name the current theme's layout lacks gives
        // id 0 and returns null, which is why every caller null-checks.
        int id = res.getIdentifier(name, "id", pkg);
        return id == 0 ? null : act.findViewById(id);
    }

    private TextView t(String name) {
        View x = v(name);
        // Returns null both when the view is missing and when it exists but is not a TextView, so
        // callers can write to it with a single null check.
        return x instanceof TextView ? (TextView) x : null;
    }

    private int drawable(String name) {
        // Returns 0 for an unknown name; setIcon and loadBadge use that to skip, while
        // setBackgroundResource calls pass it as is.
        return res.getIdentifier(name, "drawable", pkg);
    }

    private float sdp(int dp) {
        // Uses the "_Nsdp" dimension resource when it exists and otherwise plain dp times the
        // screen density. For example sdp(5) on a density-2 screen with no resource gives 10 px.
        int id = res.getIdentifier("_" + dp + "sdp", "dimen", pkg);
        return id != 0 ? res.getDimension(id) : dp * res.getDisplayMetrics().density;
    }

    /** Rounded clipping: children are clipped to the view's background outline. */
    private void clip(View view) {
        // Only takes effect when the view's background supplies an outline, such as a rounded
        // shape.
        if (view != null)
            view.setClipToOutline(true);
    }

    // ---- setup ----

    private void setup() {
        // Round the hero / feature / CW-card image panels so artwork never
        // pokes out of them.
        clip(v("g_hero"));
        clip(v("g_feature"));
        View cwImg = v("g_cw_img");
        // The continue-watching image is clipped through its parent frame, so the frame's rounded
        // outline trims the thumbnail.
        if (cwImg != null) clip((View) cwImg.getParent());   // CW thumb frame
        try {
            // Created inside try so a failing helper leaves prefs null instead of aborting setup;
            // every later preference read checks for null.
            prefs = new PreferenceHelper(act);
        } catch (Throwable ignore) {
        }

        // Runs after prefs is set because the language check reads it.
        applyLabels();

        // Log-only probe: reports the id-name of whatever view gains D-pad focus.
        act.getWindow().getDecorView().getViewTreeObserver()
           .addOnGlobalFocusChangeListener((oldF, newF) -> {
               // Focus can move to nothing, e.g. while the window loses focus, and there is no
               // view to name then.
               if (newF == null) return;
               String n;
               try {
                   // getResourceEntryName throws for ids from View.generateViewId, which only the
                   // rail posters carry. That is how a poster is told apart from a named view.
                   n = res.getResourceEntryName(newF.getId());
               } catch (Throwable t) {
                   n = "poster";                   // unnamed = a row poster
                   for (Map.Entry<String, List<View>> rowEntry : rows.entrySet()) {
                       int i = rowEntry.getValue().indexOf(newF);
                       // Turns a poster into "rail[index]", e.g. the third card of the movies rail
                       // logs as g_row_movies[2].
                       if (i >= 0) n = rowEntry.getKey() + "[" + i + "]";
                   }
               }
               Log.d("GlassFocus", n);
           });

        // Order matters: focus zoom and click handlers are set before loadContent, whose wireNav
        // call links views that must already exist.
        setupFocus();
        setupNav();
        bindExpiry();
        tickClock();
        bindWeather();
        loadContent();
    }

    /** English (or unset) language: labels take the English text kept in each TextView's tag. */
    private void applyLabels() {
        try {
            // Non-English languages keep the layout's own text; English or no language code swaps
            // in the English tag text below.
            String lang = prefs != null ? prefs.getSharedPreferenceLanguageCode() : null;
            if (lang != null && !lang.isEmpty() && !lang.startsWith("en")) return;
        } catch (Throwable ignore) {
        }
        for (String id : new String[]{"txt_live", "txt_movie", "txt_series", "txt_change", "txt_setting", "txt_reload", "txt_exit"}) {
            TextView tv = t(id);
            Object tag = tv != null ? tv.getTag() : null;
            // Only a String tag replaces the text, so a TextView with no tag or a non-string tag
            // keeps its layout text.
            if (tag instanceof String) tv.setText((String) tag);
        }
    }

    private void setupFocus() {
        // Themes 3, 6 and 7 use a gentler tab zoom; theme 4 zooms every tab by 1.06.
        float tab = (theme == 3 || theme == 6 || theme == 7) ? 1.030f : 1.045f;
        // The first tab (Live) on themes 1 and 2 uses the gentlest zoom of all.
        float live = (theme == 1 || theme == 2) ? 1.025f : tab;
        // Tabs missing from a theme's layout resolve to null and are skipped, so one list serves
        // every theme.
        for (String id : new String[]{"ly_live", "ly_movie", "ly_series", "ly_sport", "ly_change", "ly_setting", "ly_reload", "ly_exit"}) {
            View tabView = v(id);
            if (tabView != null)
                GlassFx.focusScale(tabView, theme == 4 ? 1.06f : id.equals("ly_live") ? live : tab);
        }
        // Hero + CW + feature: quiet zoom.
        for (String id : new String[]{"g_hero_watch", "g_hero_info", "g_hero_mylist", "g_view_all_movies", "g_view_all_series", "g_cw_card"}) {
            View button = v(id);
            if (button != null) GlassFx.focusScale(button, 1.06f);
        }
        View feature = v("g_feature");
        if (feature != null) GlassFx.focusScale(feature, 1.02f);
        View backdropInfo = v("g_backdrop_info");
        if (backdropInfo != null) GlassFx.focusScale(backdropInfo, 1.02f);
    }

    private void setupNav() {
        View sport = v("ly_sport");
        // Sports has its own screen. The other tabs keep whatever click handlers the base layout
        // already gave them.
        if (sport != null) sport.setOnClickListener(v -> openSports());
        View allMovies = v("g_view_all_movies");
        // The View All buttons reuse the tab's click handler through performClick, so they open
        // the same screen as the Movies and Series tabs.
        if (allMovies != null) allMovies.setOnClickListener(v -> click("ly_movie"));
        View allSeries = v("g_view_all_series");
        if (allSeries != null) allSeries.setOnClickListener(v -> click("ly_series"));
    }

    private void click(String viewId) {
        View clickable = v(viewId);
        // Silently does nothing when the theme's layout has no view with that id.
        if (clickable != null) clickable.performClick();
    }

    private void openSports() {
        try {
            // Any failure to start the sports activity shows a short toast instead of crashing.
            act.startActivity(new Intent(act, GlassSportsActivity.class));
        } catch (Throwable t) {
            Toast.makeText(act, "Sports guide is not available", Toast.LENGTH_SHORT).show();
        }
    }

    private void bindExpiry() {
        TextView tv = t("g_expiry_value");
        if (tv == null) return;
        // M3U logins, missing prefs, a missing login or a non-positive expiry all keep this
        // default text.
        String text = "Unlimited";
        try {
            if (prefs != null && !prefs.getSharedPreferenceISM3U()) {
                LoginModel login = prefs.getSharedPreferenceLoginModel();
                Long exp = login == null ? null : login.getExp_date();
                if (exp != null && exp > 0) {
                    // Values below 100000000000 are taken as seconds and scaled to milliseconds;
                    // larger ones are already milliseconds.
                    long expMs = exp < 100000000000L ? exp * 1000L : exp;
                    long remaining = expMs - System.currentTimeMillis();
                    if (remaining <= 0) text = "Expired";
                    else {
                        // Rounds up partial days, e.g. 1.5 days remaining gives 2, and anything
                        // under one full day gives "1 day left".
                        long days = (long) Math.ceil(remaining / 86400000d);
                        text = days == 1 ? "1 day left" : days + " days left";
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        tv.setText(text);
        // Only the expired state changes colour. Other states keep the colour from the layout.
        if ("Expired".equals(text)) tv.setTextColor(0xFFFF5C7A);
    }

    /** Live clock, self-rescheduling on the minute (timeformat pref). */
    private void tickClock() {
        // A tick can still fire after destroy in a narrow window, and this keeps it from
        // rescheduling itself.
        if (destroyed) return;
        boolean h24 = false;
        try {
            // Any non-zero timeformat preference selects 24-hour text; failures and a null prefs
            // fall back to 12-hour.
            h24 = prefs != null && prefs.getSharedPreferenceTimeFormat() != 0;
        } catch (Throwable ignore) {
        }
        Date now = new Date();
        TextView clock = t("g_clock"), ampm = t("g_ampm"), date = t("g_date"), full = t("g_clock_full");
        if (clock != null)
            clock.setText(new SimpleDateFormat(h24 ? "HH:mm" : "hh:mm", Locale.getDefault()).format(now));
        if (ampm != null) {
            // Locale.US keeps the marker in AM/PM form whatever the device language; it is hidden
            // entirely in 24-hour mode.
            ampm.setText(h24 ? "" : new SimpleDateFormat("a", Locale.US).format(now));
            ampm.setVisibility(h24 ? View.GONE : View.VISIBLE);
        }
        if (full != null)
            full.setText(new SimpleDateFormat(h24 ? "HH:mm" : "hh:mm a", Locale.getDefault()).format(now));
        if (date != null) date.setText(new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(now));
        // Removing first keeps exactly one pending tick even when onResume or refreshBanners call
        // tickClock again.
        ui.removeCallbacks(clockTick);
        // Aims 50 ms past the next minute boundary, e.g. at 45000 ms into a minute it waits 15050
        // ms, so the new minute has already begun when the text is formatted.
        ui.postDelayed(clockTick, 60000 - System.currentTimeMillis() % 60000 + 50);
    }

    private void bindWeather() {
        // Themes without the weather group skip both the cached paint and the network fetch.
        if (v("g_weather_group") == null) return;
        // Shows whatever cache exists first, so the panel is filled before any network call. The
        // boolean argument selects which cached copy is accepted.
        GlassNet.Weather cached = GlassNet.cachedWeather(act, true);
        if (cached != null) showWeather(cached);
        // A non-null result for the false argument ends here without a fetch; otherwise a fresh
        // fetch runs on the pool.
        if (GlassNet.cachedWeather(act, false) != null) return;
        GlassNet.POOL.execute(() -> {
            try {
                // Runs off the main thread. Uses the application context so the task holds no
                // reference to the activity.
                GlassNet.Weather fresh = GlassNet.fetchWeather(act.getApplicationContext());
                ui.post(() -> {
                    // Checks destroyed on the main thread because the fetch can finish after the
                    // screen is torn down. Errors are dropped and the cached view, if any, stays.
                    if (!destroyed) showWeather(fresh);
                });
            } catch (Throwable ignore) {
            }
        });
    }

    private void showWeather(GlassNet.Weather w) {
        View group = v("g_weather_group");
        if (group == null) return;
        group.setVisibility(View.VISIBLE);
        // An empty city name shows "Today" so the first column always has a heading.
        setText("g_w0_city", TextUtils.isEmpty(w.city) ? "Today" : w.city);
        setText("g_w0_temp", w.temp0 + "\u00B0");
        setText("g_w1_temp", w.temp1 + "\u00B0");
        setText("g_w2_temp", w.temp2 + "\u00B0");
        SimpleDateFormat dow = new SimpleDateFormat("EEE", Locale.getDefault());
        // day1 and day2 are epoch milliseconds turned into short weekday names in the device
        // locale.
        setText("g_w1_day", dow.format(new Date(w.day1)));
        setText("g_w2_day", dow.format(new Date(w.day2)));
        // GlassNet.iconFor returns a drawable name. setIcon resolves it and leaves the image
        // unchanged when that name does not exist.
        setIcon("g_w0_icon", GlassNet.iconFor(w.code0));
        setIcon("g_w1_icon", GlassNet.iconFor(w.code1));
        setIcon("g_w2_icon", GlassNet.iconFor(w.code2));
    }

    private void setText(String id, CharSequence text) {
        TextView tv = t(id);
        if (tv != null) tv.setText(text);
    }

    private void setIcon(String id, String drawable) {
        View v = v(id);
        int d = drawable(drawable);
        if (v instanceof ImageView && d != 0) ((ImageView) v).setImageResource(d);
    }

    // ---- content: recents, hero rotation, feature panel, CW ----

    private void loadContent() {
        try {
            // If either call throws, the lists keep their previous contents and the rest of the
            // build still runs on them.
            movies = GlassData.recentMovies(ROW_MAX);
            series = GlassData.recentSeries(ROW_MAX);
        } catch (Throwable t) {
            Log.e("GlassHome", "content", t);
        }
        // Stamped even after a failed load, so onResume waits the ten minutes unless both lists
        // are empty.
        dataLoadedAt = System.currentTimeMillis();

        // Hero slots take up to five items, movies first and series only for any slots left, e.g.
        // three movies and four series give three movies plus two series.
        heroItems = new ArrayList<>();
        for (GlassItem m : movies) {
            if (heroItems.size() >= 5) break;
            heroItems.add(m);
        }
        for (GlassItem s : series) {
            if (heroItems.size() >= 5) break;
            heroItems.add(s);
        }

        // Banners load before setupHero and setupFeature, because bannerMode decides what those
        // two rotate.
        loadBanners();
        fillRow("g_row_movies", movies);
        fillRow("g_row_series", series);
        // Trending is derived from the two lists already loaded, not fetched separately.
        fillRow("g_row_trending", GlassData.trending(movies, series, ROW_MAX));
        bindContinueWatching();
        // Starts background detail fetches before the hero paints; each result repaints the slide
        // on screen if it belongs to it.
        enrichHeroItems();
        setupHero();
        setupFeature();
        // Theme 7 turns the backdrop area into the match panel; other themes fill it with hero
        // items, when the layout has one.
        if (theme == THEME_7) setupMatches(); else setupBackdrop();
        // Runs last because navRow and the first/last tokens need the rail cards that fillRow just
        // created.
        wireNav();
    }

    private void onResume() {
        tickClock();
        bindExpiry();
        bindWeather();
        // Banners refresh on every resume; their callback rebuilds both rotations on its own.
        refreshBanners();
        // Rebuild only when the content is older than 10 minutes (or empty);
        // otherwise just refresh continue-watching and restart the timers.
        if (theme == THEME_7 && System.currentTimeMillis() - matchesAt > 180000) fetchMatches(true);
        if (System.currentTimeMillis() - dataLoadedAt > 600000
                || (movies.isEmpty() && series.isEmpty())) {
            // Timers stop before the rebuild so no stale Runnable fires into views that
            // loadContent is replacing.
            stopTimers();
            loadContent();
        } else {
            // Continue-watching is refreshed even when the rest is kept, since playback in another
            // screen may have changed it.
            bindContinueWatching();
            startTimers();
        }
    }

    /** Fetches missing details for the hero items in the background; the
     *  active slide repaints as soon as its data lands. Themes 1 and 5 skip it. */
    private void enrichHeroItems() {
        // Enrichment needs server credentials, so M3U logins, missing prefs or a failed read stop
        // it before any thread starts.
        if (prefs == null) return;
        final String url, u, pw;
        try {
            if (prefs.getSharedPreferenceISM3U()) return;
            url = prefs.getSharedPreferenceServerUrl();
            u = prefs.getSharedPreferenceUsername();
            pw = prefs.getSharedPreferencePassword();
        } catch (Throwable t) {
            return;
        }
        if (theme == 1 || theme == 5) return;
        // Iterates a copy because heroItems can be replaced by loadContent while the tasks are
        // being queued.
        for (GlassItem item : new ArrayList<>(heroItems)) {
            // Items already enriched are skipped, so a rebuild does not refetch details it already
            // has.
            if (item.enriched) continue;
            GlassNet.POOL.execute(() -> {
                GlassNet.enrich(item, url, u, pw);
                ui.post(() -> {
                    if (destroyed) return;
                    // indexOf finds the item in the current list. After a rebuild it may be -1,
                    // and then only the image preload happens.
                    int idx = heroItems.indexOf(item);
                    // Repaints without animation only when this item is the slide on screen; other
                    // slides pick up the new data on their next showSlide.
                    if (idx >= 0 && idx == heroIndex) showSlide(idx, false);
                    preload(item.image());
                });
            });
        }
    }

    private void fillRow(String railId, List<GlassItem> source) {
        View host = v(railId);
        if (!(host instanceof LinearLayout)) return;
        LinearLayout rail = (LinearLayout) host;
        // Both the rail's views and the navigation list are cleared together so rowCards stays in
        // step with the visible cards.
        rail.removeAllViews();
        rowCards(railId).clear();
        int layoutId = res.getIdentifier("glass_item_poster", "layout", pkg);
        // A theme without the poster layout leaves the rail empty and its navigation list empty.
        if (layoutId == 0) return;
        LayoutInflater inf = LayoutInflater.from(act);
        int count = 0;
        for (GlassItem item : source) {
            // The counter is incremented even on the break check, but only reaches the empty check
            // at 0 when the source list is empty.
            if (count++ >= ROW_MAX) break;
            View card = inf.inflate(layoutId, rail, false);
            TextView title = card.findViewById(res.getIdentifier("g_poster_title", "id", pkg));
            ImageView img = card.findViewById(res.getIdentifier("g_poster_img", "id", pkg));
            if (title != null) {
                // Theme 5 labels carry the release year ("Title (2024)").
                String year = item.bestYear(), name = item.cleanName();
                // For theme 5, a name "Dune" with year "2021" becomes "Dune (2021)"; other themes
                // show the cleaned name alone.
                if (year != null && theme == 5) name = name + " (" + year + ")";
                title.setText(name);
            }
            load(img, item.poster);
            card.setOnClickListener(v -> open(item));
            // Rounded poster corners — image clipped to its parent's outline.
            card.setClipToOutline(true);
            // Inflated cards have no id; link() skips views without one, so this is required for
            // nextFocus links to point at posters.
            card.setId(View.generateViewId());                 // rail-stable id
            rowCards(railId).add(card);                        // source of truth for end-of-row moves
            rail.addView(card);
            // Focus zoom on the poster cards.
            GlassFx.focusScale(card, 1.07f, 1);
        }
        // An empty source leaves a grey message in the rail that is not part of rowCards, so
        // navigation never lands on it.
        if (count == 0) {
            TextView empty = new TextView(act);
            empty.setText(railId.equals("g_row_series") ? "No series in this playlist yet" : "No titles in this playlist yet");
            empty.setTextColor(0x80FFFFFF);
            // Pixels, matching sdp's pixel result.
            empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, sdp(10));
            rail.addView(empty);
        }
        // Size the posters from the rail's height; theme 5 also aims to fit
        // five cards (with their 7sdp gaps) across the row.
        rail.post(() -> {
            int h = rail.getHeight();
            if (h <= 0) return;
            // Posters default to 70% of the rail height, e.g. a 200 px rail gives 140 px wide
            // cards.
            int target = Math.round(h * 0.70f);
            if (theme == 5) {
                View shell = (View) rail.getParent();
                int avail = shell.getWidth() - shell.getPaddingLeft() - shell.getPaddingRight();
                // Example: 800 px of content width with sdp(7) = 10 px gives (800 - 4*10) / 5 =
                // 152 px per poster.
                int fit = Math.round((avail - sdp(7) * 4f) / 5f);  // 5 posters, 4 gaps
                // The fitted width is used only when it is under 125% of the default. It is never
                // smaller than 55% of the rail height, so 152 against a 140 default and a 110
                // floor gives 152.
                if (fit > 0 && fit < target * 1.25f)
                    target = Math.max(fit, Math.round(h * 0.55f));
            }
            for (int i = 0; i < rail.getChildCount(); i++) {
                View card = rail.getChildAt(i);
                ViewGroup.LayoutParams lp = card.getLayoutParams();
                // Skips the empty-state TextView so it keeps its own wrap-content size.
                if (card instanceof TextView) continue;
                lp.width = target;
                card.setLayoutParams(lp);
            }
        });
    }

    private void bindContinueWatching() {
        View cw = v("g_cw_card");
        if (cw == null) return;
        // Returns null when nothing has been watched; kind 2 marks a live channel and other kinds
        // a movie or episode with progress.
        GlassItem item = GlassData.continueWatching();
        ProgressBar bar = (ProgressBar) v("g_cw_progress");
        ImageView img = (ImageView) v("g_cw_img");
        if (item == null) {
            setText("g_cw_title", "Nothing yet");
            setText("g_cw_sub", "Start watching to see it here");
            if (bar != null) bar.setVisibility(View.INVISIBLE);
            if (img != null) {
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(drawable("home_logo"));
            }
            // With no history, the card opens the live TV screen instead of staying inert.
            cw.setOnClickListener(v -> click("ly_live"));
            return;
        }
        setText("g_cw_title", item.cleanName());
        if (item.kind == 2) {        // last live channel, not a progress item
            setText("g_cw_sub", TextUtils.isEmpty(item.categoryName) ? "Live TV" : item.categoryName);
            if (bar != null) bar.setVisibility(View.INVISIBLE);
            cw.setOnClickListener(v -> click("ly_live"));
            if (img != null) img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            // Progress is shown as a percentage; 0 or less reads "Movie".
            setText("g_cw_sub", item.progress > 0 ? item.progress + "% watched" : "Movie");
            if (bar != null) {
                bar.setVisibility(View.VISIBLE);
                // A 2% sliver keeps "opened but not started" visible.
                bar.setProgress(Math.max(2, Math.min(100, item.progress)));
            }
            cw.setOnClickListener(v -> open(item));
            if (img != null) img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // An empty poster swaps in the centred logo and returns before load, which would otherwise
        // clear the image.
        if (!GlassItem.notEmpty(item.poster) && img != null) {
            // Nothing to show: a small centred logo.
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImageResource(drawable("home_logo"));
            return;
        }
        load(img, item.poster);
    }

    // ---- hero ----

    private void scheduleHero() {
        // Always cancels first, so stepHero restarts the full 8000 ms after a manual step.
        ui.removeCallbacks(heroNext);
        // With one slide or none there is nothing to rotate, and layouts without a hero never
        // schedule.
        if (destroyed || slideCount() <= 1 || v("g_hero") == null) return;
        ui.postDelayed(heroNext, HERO_MS);
    }

    /** Themes 2, 4 and 6 rotate the admin banners when there are any;
     *  otherwise the hero items are used. */
    private boolean bannerMode() {
        // Banner mode needs both a banner-capable theme and at least one banner. An empty banner
        // set falls back to the hero items.
        return !banners.isEmpty() && (theme == 2 || theme == 4 || theme == 6);
    }

    private int slideCount() {
        // Every hero and feature index is measured against this count, so it switches between the
        // two lists with the mode.
        return bannerMode() ? banners.size() : heroItems.size();
    }

    private GlassBanners.Banner banner(int i) {
        // Range-checked because heroIndex and featureIndex can be -1 or point past a banner list
        // that was just replaced.
        return (i >= 0 && i < banners.size()) ? banners.get(i) : null;
    }

    /** Admin banners: cached copy first, then refreshed in the background.
     *  Only themes 2, 4 and 6 use them. */
    private void loadBanners() {
        if (theme != 2 && theme != 4 && theme != 6) return;
        // The cached copy is set synchronously so the first setupHero can already run in banner
        // mode.
        banners = GlassBanners.cached(act);
        refreshBanners();
    }

    private void refreshBanners() {
        if (theme != 2 && theme != 4 && theme != 6) return;
        // The refresh callback is expected on the main thread because it touches views directly.
        GlassBanners.refresh(act, () -> {
            if (destroyed) return;
            banners = GlassBanners.cached(act);
            // Re-seed both rotations on the banner set (or drop it).
            stopTimers();
            heroIndex = -1;
            featureIndex = -1;
            setupHero();
            setupFeature();
            // Rewired because banner slides change which hero controls are visible and whether the
            // hero itself is focusable.
            wireNav();
            tickClock();     // restart the clock that stopTimers cancelled
        });
    }

    /** Routes a banner action to the matching home surface. */
    private void bannerAction(GlassBanners.Banner b) {
        // Banners without an action, or a null banner from an out-of-range index, do nothing on
        // click.
        if (b == null || !b.hasAction()) return;
        switch (b.action) {
            case "live":   click("ly_live"); break;
            case "movies": click("ly_movie"); break;
            case "series": click("ly_series"); break;
            case "sports": openSports(); break;
            case "url":
                try {
                    // An empty url skips the launch. A device with no app for the link throws, and
                    // that shows a toast.
                    if (GlassItem.notEmpty(b.url))
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(b.url)));
                } catch (Throwable t) {
                    Toast.makeText(act, "No app can open this link", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /** The hero's Watch/Info CTAs route through this: banner mode runs the
     *  banner's action, items mode opens the current item. */
    private void heroClick() {
        // In banner mode heroIndex indexes banners, otherwise heroItems. A null current item makes
        // open fall back to the Movies tab.
        if (bannerMode()) bannerAction(banner(heroIndex));
        else open(currentHero());
    }

    private void setWatchLabel(String label) {
        View watch = v("g_hero_watch");
        // Only the label TextViews directly inside the Watch group are changed; deeper descendants
        // are left alone.
        if (!(watch instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) watch;
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof TextView)
                ((TextView) g.getChildAt(i)).setText(label);
    }

    /** Scrim overlays (hero children 2 and 3) for banner vs item slides.
     *  Theme 4 swaps the first scrim's background instead of hiding it. */
    private void heroOverlays(boolean dim, boolean onRight) {
        View hero = v("g_hero");
        if (!(hero instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) hero;
        // The scrims are located by child position, so hero layouts with fewer than four children
        // are left unchanged.
        if (g.getChildCount() < 4) return;
        View left = g.getChildAt(2), right = g.getChildAt(3);
        // An ImageView at either position means a different child order, so nothing is touched to
        // avoid hiding the artwork.
        if (left instanceof ImageView || right instanceof ImageView) return;
        if (theme == 4) {
            // The original background is saved in the tag only once, so later item slides restore
            // the layout's own scrim and not the banner one.
            if (left.getTag() == null) left.setTag(left.getBackground());
            if (dim) left.setBackgroundResource(drawable("g_scrim_top"));
            else left.setBackground((Drawable) left.getTag());
            left.setVisibility(View.VISIBLE);
        } else {
            left.setVisibility(dim ? View.GONE : View.VISIBLE);
        }
        // The right scrim hides only on a banner slide that has neither a title nor an action to
        // keep readable.
        right.setVisibility(!dim || onRight ? View.VISIBLE : View.GONE);
    }

    /** The row holding the hero genre label. */
    private View heroMetaRow() {
        View genre = v("g_hero_genre");
        // The parent row holds the genre together with year and type, so banner slides hide and
        // show the whole row through it.
        return genre == null ? null : (View) genre.getParent();
    }

    private void setupHero() {
        View hero = v("g_hero");
        if (hero == null) return;
        LinearLayout dots = (LinearLayout) v("g_hero_dots");
        if (dots != null) {
            // Dots are rebuilt on each setup because the slide count changes between item and
            // banner mode.
            dots.removeAllViews();
            for (int i = 0; i < slideCount(); i++) {
                View dot = new View(act);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(sdp(5)), Math.round(sdp(5)));
                lp.setMarginStart(Math.round(sdp(4)));
                dot.setLayoutParams(lp);
                dot.setBackgroundResource(drawable("g_dot"));
                dots.addView(dot);
            }
        }
        View empty = v("g_hero_empty"), content = v("g_hero_body");
        // Shows the empty message and hides the slide body, and returns before wiring the controls
        // or starting the rotation.
        if (slideCount() == 0) {    // fresh install or empty playlist
            if (empty instanceof TextView) ((TextView) empty).setText("Add a playlist to see what\u2019s new");
            if (empty != null) empty.setVisibility(View.VISIBLE);
            if (content != null) content.setVisibility(View.INVISIBLE);
            return;
        }
        if (empty != null) empty.setVisibility(View.GONE);
        if (content != null) content.setVisibility(View.VISIBLE);

        View watch = v("g_hero_watch"), info = v("g_hero_info"), mylist = v("g_hero_mylist");
        if (watch != null) watch.setOnClickListener(v -> heroClick());
        if (info != null) info.setOnClickListener(v -> heroClick());
        if (mylist != null) mylist.setOnClickListener(v -> {
            GlassItem cur = currentHero();
            if (cur == null) return;
            if (GlassData.toggleFavorite(cur)) {
                Toast.makeText(act, cur.favorite ? "Added to My List" : "Removed from My List", Toast.LENGTH_SHORT).show();
                bindMyList(cur);
            }
        });
        // Clicks on the hero itself follow the same mode-dependent route as the Watch and Info
        // buttons.
        hero.setOnClickListener(v -> heroClick());

        // ←/→ on a focusable hero steps the slides.
        hero.setOnKeyListener((v, keyCode, ev) -> {
            // The hero only consumes ←/→ while it is focusable, which happens on action-less
            // banner slides.
            if (ev.getAction() != KeyEvent.ACTION_DOWN || !v.isFocusable()) return false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { stepHero(-1); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { stepHero(1); return true; }
            return false;
        });

        // The right-most CTA steps forward on →: My List on theme 4 (when
        // present), otherwise Info.
        View rightCta = (theme == 4 && mylist != null) ? mylist : info;
        // Theme 6 always steps from Info, even when My List exists.
        if (theme == 6) rightCta = info;
        // Theme 4: ← on Watch steps back.
        if (watch != null) watch.setOnKeyListener((v, keyCode, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            // Other themes let ← on Watch follow the normal focus links from wireNav.
            if (theme != 4) return false;
            stepHero(-1);
            return true;
        });
        if (rightCta != null) rightCta.setOnKeyListener((v, keyCode, ev) -> {
            if (ev.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            // Consumes → on the right-most CTA, so focus stays there while the slide advances
            // instead of leaving the hero.
            stepHero(1);
            return true;
        });

        // Swipe left/right across the panel steps the slides — touch twin of
        // the remote's ←/→.
        final GestureDetector pager = new GestureDetector(act,
                new GestureDetector.SimpleOnGestureListener() {
                    // GestureDetector only delivers flings and taps for a gesture whose down event
                    // was claimed.
                    @Override public boolean onDown(MotionEvent e) { return true; }   // required to receive fling
                    @Override public boolean onFling(MotionEvent e1, MotionEvent e2,
                                                     float vx, float vy) {
                        if (e1 == null || e2 == null) return false;
                        float dx = e2.getX() - e1.getX();
                        // Needs more than sdp(30) of horizontal travel that also beats the
                        // vertical travel. A leftward swipe (dx below 0) moves forward, like →.
                        if (Math.abs(dx) > sdp(30) && Math.abs(dx) > Math.abs(e2.getY() - e1.getY())) {
                            stepHero(dx < 0 ? 1 : -1);
                            return true;
                        }
                        return false;
                    }

                    @Override public boolean onSingleTapUp(MotionEvent e) {
                        heroClick();
                        return true;
                    }
                });
        // The hero's touch events are all routed to the detector; taps and swipes are handled
        // there.
        hero.setOnTouchListener((v, ev) -> pager.onTouchEvent(ev));

        // Not animated, and it starts the rotation from slide 0 whatever index was shown before.
        showSlide(0, false);
        scheduleHero();
    }

    private GlassItem currentHero() {
        // Valid only in items mode. In banner mode heroIndex counts banners, so it may return an
        // unrelated item or null.
        return heroIndex >= 0 && heroIndex < heroItems.size() ? heroItems.get(heroIndex) : null;
    }

    /** Manual rotation: repaint with the fade, then restart the auto timer. */
    private void stepHero(int dir) {
        if (slideCount() == 0) return;
        int n = slideCount();
        // Wraps in both directions, e.g. index 0, dir -1 and 5 slides give ((-1 % 5) + 5) % 5 = 4.
        showSlide(((heroIndex + dir) % n + n) % n, true);
        scheduleHero();
    }

    /** Paints a slide onto the existing views; animate=true for user-driven steps. */
    private void showSlide(int idx, boolean animate) {
        if (bannerMode()) {
            showBannerSlide(idx, animate);
            return;
        }
        // Out-of-range indexes are ignored, which covers a list that shrank between scheduling and
        // firing.
        if (idx < 0 || idx >= heroItems.size()) return;
        GlassItem item = heroItems.get(idx);
        // Compared before heroIndex is updated, so a repaint of the same slide skips the fade.
        boolean changed = idx != heroIndex;
        heroIndex = idx;

        View body = v("g_hero_body");
        ImageView img = (ImageView) v("g_hero_img");
        // Texts, controls and image are set in one Runnable so the animated path can run it while
        // the body is invisible.
        Runnable paint = () -> {
            setText("g_hero_title", item.cleanName());
            String genre = item.firstGenre();
            // Items with no genre show their kind instead, so the row is never blank.
            setText("g_hero_genre", genre != null ? genre : (item.kind == 1 ? "Series" : "Movie"));
            String year = item.bestYear();
            setVisible("g_hero_year", year != null);
            setText("g_hero_year", year != null ? year : "");
            setText("g_hero_type", item.kind == 1 ? "Series" : "Movie");
            TextView plot = t("g_hero_plot");
            if (plot != null) {
                // Start at two lines; fitHeroBody() trims only if the body spills.
                plot.setMaxLines(2);
                plot.setText(GlassItem.notEmpty(item.plot) ? item.plot.trim() : "");
                plot.setVisibility(GlassItem.notEmpty(item.plot) ? View.VISIBLE : View.GONE);
            }
            View badge = heroBadgeRow();
            if (badge != null) badge.setVisibility(View.VISIBLE);   // may be hidden by a banner slide
            // Undoes whatever a banner slide hid or relabelled before this item's data shows.
            restoreHeroControls();
            bindMyList(item);
            if (img != null) load(img, item.image());
            // Called after the text is set so the post-layout check measures this slide's content.
            fitHeroBody();
        };
        if (animate && changed && body != null) {
            // Fades out for 180 ms, swaps the content while invisible, then fades back in over 320
            // ms.
            body.animate().alpha(0f).setDuration(180).withEndAction(() -> {
                paint.run();
                body.animate().alpha(1f).setDuration(320).start();
            }).start();
            if (img != null)
                img.animate().alpha(0.15f).setDuration(180).withEndAction(() ->
                        img.animate().alpha(1f).setDuration(500).start()).start();
        } else {
            paint.run();
        }

        LinearLayout dots = (LinearLayout) v("g_hero_dots");
        if (dots != null) {
            for (int i = 0; i < dots.getChildCount(); i++) {
                View dot = dots.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
                // The active dot widens to a 16 sdp pill; the others stay 5 sdp circles.
                lp.width = Math.round(sdp(i == idx ? 16 : 5));   // pill stretch
                dot.setLayoutParams(lp);
                dot.setBackgroundResource(drawable(i == idx ? "g_dot_active" : "g_dot"));
            }
        }
        // Warm the next slide's image.
        int nextIdx = idx + 1;
        // Only the following slide is warmed, and no wrap-around to slide 0 is done here.
        if (nextIdx < heroItems.size()) preload(heroItems.get(nextIdx).image());
    }

    /** Items-mode slide: restores everything a banner slide hid or changed. */
    private void restoreHeroControls() {
        setVisible("g_hero_title", true);
        View meta = heroMetaRow();
        if (meta != null) meta.setVisibility(View.VISIBLE);
        setVisible("g_hero_watch", true);
        setVisible("g_hero_info", true);
        setVisible("g_hero_mylist", true);
        setWatchLabel("Watch Now");
        heroOverlays(false, true);
        View body = v("g_hero_body");
        if (body != null) body.setVisibility(View.VISIBLE);  // may be blanked by a banner slide
        View hero = v("g_hero");
        // Only acts when a banner slide made the hero focusable, removing its frame and rewiring
        // navigation back to the CTAs.
        if (hero != null && hero.isFocusable()) {
            hero.setFocusable(false);
            hero.setForeground(null);
            wireNav();
        }
    }

    /** Banner slide: the banner's own title and CTA when present; a banner
     *  without an action makes the hero itself focusable. A "url" action is
     *  labelled "Open", never "Watch Now". */
    private void showBannerSlide(int idx, boolean animate) {
        GlassBanners.Banner b = banner(idx);
        // A stale index past the banner list is ignored.
        if (b == null) return;
        boolean changed = idx != heroIndex;
        heroIndex = idx;
        View body = v("g_hero_body");
        ImageView img = (ImageView) v("g_hero_img");

        boolean hasTitle = GlassItem.notEmpty(b.title);
        Runnable paint = () -> {
            setText("g_hero_title", hasTitle ? b.title : "");
            setVisible("g_hero_title", hasTitle);
            View meta = heroMetaRow();
            if (meta != null) meta.setVisibility(View.GONE);
            setVisible("g_hero_plot", false);
            View badge = heroBadgeRow();
            if (badge != null) badge.setVisibility(View.GONE);
            setVisible("g_hero_info", false);
            setVisible("g_hero_mylist", false);
            // Watch shows only when the banner has an action, and Info and My List are always
            // hidden on banner slides.
            setVisible("g_hero_watch", b.hasAction());
            setWatchLabel("url".equals(b.action) ? "Open" : "Watch Now");
            // The body panel shows when there is a title or an action.
            if (body != null) body.setVisibility(hasTitle || b.hasAction() ? View.VISIBLE : View.INVISIBLE);
            heroOverlays(true, hasTitle || b.hasAction());
            View hero = v("g_hero");
            if (hero != null) {
                // Banners without an action make the hero itself the focus target and click
                // target.
                boolean pure = !b.hasAction();
                // Focus, frame and links change only on a switch between focusable and not, so
                // same-kind slides skip the rewire.
                if (hero.isFocusable() != pure) {
                    // Read before the change, because toggling focusability can move focus.
                    View focus = act.getCurrentFocus();
                    hero.setFocusable(pure);
                    hero.setForeground(pure ? act.getDrawable(drawable("g_hero_frame")) : null);
                    wireNav();
                    // Focus left on a view that just went hidden: re-seat it on
                    // the hero when pure, on the Watch CTA otherwise.
                    if (focus != null && focus.getVisibility() != View.VISIBLE) {
                        View seat = pure ? hero : v("g_hero_watch");
                        if (seat != null) seat.requestFocus();
                    }
                }
            }
            if (img != null) load(img, b.imageFor(false));  // wide art
        };
        // Only the image is faded here, since the body's visibility itself changes between banner
        // slides.
        if (animate && changed && img != null) {
            img.animate().alpha(0.15f).setDuration(180).withEndAction(() -> {
                paint.run();
                img.animate().alpha(1f).setDuration(500).start();
            }).start();
        } else {
            paint.run();
        }

        LinearLayout dots = (LinearLayout) v("g_hero_dots");
        if (dots != null) {
            for (int i = 0; i < dots.getChildCount(); i++) {
                View dot = dots.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
                lp.width = Math.round(sdp(i == idx ? 16 : 5));   // pill stretch
                dot.setLayoutParams(lp);
                dot.setBackgroundResource(drawable(i == idx ? "g_dot_active" : "g_dot"));
            }
        }
        // Wraps to banner 0 after the last one, unlike the items path.
        GlassBanners.Banner next = banner((idx + 1) % banners.size());
        if (next != null) preload(next.imageFor(false));
    }

    /** The row holding the hero badge, or null when the layout has none. */
    private View heroBadgeRow() {
        View badge = v("g_hero_badge");
        return badge == null ? null : (View) badge.getParent();
    }

    /** After layout, if the hero body rises above its top limit, first cut
     *  the plot to one line (and re-measure), then hide the badge row. */
    private void fitHeroBody() {
        View body = v("g_hero_body");
        if (body == null) return;
        body.post(() -> {
            if (destroyed) return;
            // Theme 4's body may not rise above 52 sdp from the top; others allow up to 12 sdp.
            int limit = Math.round(sdp(theme == 4 ? 52 : 12));
            // getTop is read after the posted layout pass; a top at or below the limit means the
            // body fits.
            if (body.getTop() >= limit) return;        // fits — the common case
            TextView plot = t("g_hero_plot");
            if (plot != null && plot.getVisibility() == View.VISIBLE
                    && plot.getMaxLines() > 1) {
                // One line is tried before the badge row is hidden; the recursive call measures
                // again after the next layout.
                plot.setMaxLines(1);                   // 2 lines → 1
                fitHeroBody();
                return;
            }
            View badge = heroBadgeRow();
            if (badge != null && badge.getVisibility() == View.VISIBLE)
                badge.setVisibility(View.GONE);
        });
    }

    private void bindMyList(GlassItem item) {
        TextView tv = t("g_hero_mylist_text");
        // Reads the flag on the item, which GlassData.toggleFavorite is expected to have updated
        // before the click handler calls this.
        if (tv != null) tv.setText(item.favorite ? "In My List" : "My List");
    }

    private void setVisible(String id, boolean visible) {
        View v = v(id);
        // Hidden views use GONE, so they drop out of layout as well as sight.
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // ---- feature panel ----

    private void setupFeature() {
        View feature = v("g_feature");
        if (feature == null) return;
        // The click handler reads featureIndex at click time, so it always acts on the slide on
        // screen, or falls back to the Movies tab.
        feature.setOnClickListener(v -> {
            if (bannerMode()) bannerAction(banner(featureIndex));
            else if (featureIndex >= 0 && featureIndex < heroItems.size()) open(heroItems.get(featureIndex));
            else click("ly_movie");
        });
        setVisible("g_feature_empty", slideCount() == 0);
        // With nothing to rotate, the rating badge is hidden and no timer starts.
        if (slideCount() == 0) {        // nothing to cycle
            setVisible("g_feature_rating_box", false);
            return;
        }
        // Reset so showFeature(0) counts as a fresh start after banners change.
        featureIndex = -1;
        showFeature(0);
    }

    private void showFeature(int idx) {
        // Also the guard for the posted featureNext, which can fire after destroy or after the
        // slides became empty.
        if (destroyed || slideCount() == 0 || v("g_feature") == null) return;
        if (bannerMode()) {
            showFeatureBanner(idx);
            return;
        }
        // Wraps the index, e.g. 5 on a five-item list goes back to 0.
        featureIndex = idx % heroItems.size();
        GlassItem item = heroItems.get(featureIndex);

        ImageView img = (ImageView) v("g_feature_img");
        if (img != null) {
            // Drops to 0.2 alpha before the load, then animates to full over 600 ms, so each new
            // poster fades in.
            img.setAlpha(0.2f);
            load(img, item.poster);
            img.animate().alpha(1f).setDuration(600).start();
        }
        String rating = item.bestRating();
        setVisible("g_feature_rating_box", rating != null);
        setText("g_feature_rating", rating != null ? rating : "");
        String year = item.bestYear();
        // A bullet goes in front of the year only when a rating precedes it, e.g. "8.1" then "•
        // 2023", or "2023" alone.
        setText("g_feature_year", year != null ? (rating != null ? "\u2022  " : "") + year : "");
        String genre = item.genrePair();
        setText("g_feature_genre", genre != null ? "\u2022  " + genre : "");

        ProgressBar prog = (ProgressBar) v("g_feature_progress");
        // Cancelled before a new run, so only one animator updates the bar.
        if (featureAnim != null) featureAnim.cancel();
        if (prog != null) {
            // Runs from 0 to 1000 in HERO_MS with linear timing, matching the wait until the next
            // slide.
            featureAnim = ValueAnimator.ofInt(0, 1000);
            featureAnim.setDuration(HERO_MS);
            featureAnim.setInterpolator(new LinearInterpolator());
            featureAnim.addUpdateListener(a -> prog.setProgress((int) a.getAnimatedValue()));
            featureAnim.start();
        }
        ui.removeCallbacks(featureNext);
        // A single item shows once with the bar, and no next step is posted.
        if (heroItems.size() > 1) ui.postDelayed(featureNext, HERO_MS);
        if (featureIndex + 1 < heroItems.size()) preload(heroItems.get(featureIndex + 1).poster);
    }

    /** Banner slide on the feature panel: the banner's feature image, its
     *  title in the genre slot, rating/year blank. */
    private void showFeatureBanner(int idx) {
        // Wraps the index against the banner list, which can be shorter than the hero item list
        // used before.
        featureIndex = idx % banners.size();
        GlassBanners.Banner b = banners.get(featureIndex);
        ImageView img = (ImageView) v("g_feature_img");
        if (img != null) {
            img.setAlpha(0.2f);
            load(img, b.imageFor(true));
            img.animate().alpha(1f).setDuration(600).start();
        }
        setVisible("g_feature_rating_box", false);
        setText("g_feature_year", "");
        // The banner title goes in the genre slot, because rating and year have no banner
        // counterpart.
        setText("g_feature_genre", GlassItem.notEmpty(b.title) ? b.title : "");
        ProgressBar prog = (ProgressBar) v("g_feature_progress");
        if (featureAnim != null) featureAnim.cancel();
        if (prog != null) {
            featureAnim = ValueAnimator.ofInt(0, 1000);
            featureAnim.setDuration(HERO_MS);
            featureAnim.setInterpolator(new LinearInterpolator());
            featureAnim.addUpdateListener(a -> prog.setProgress((int) a.getAnimatedValue()));
            featureAnim.start();
        }
        ui.removeCallbacks(featureNext);
        if (banners.size() > 1) ui.postDelayed(featureNext, HERO_MS);
        // The modulo also handles a single banner, which then preloads its own feature image
        // again.
        preload(banners.get((featureIndex + 1) % banners.size()).imageFor(true));
    }

    // ---- Theme 7: live scores + fixtures ----

    private void setupMatches() {
        // OK watches the shown fixture, or opens the sports guide when there is none.
        View info = v("g_backdrop_info");
        if (info != null) info.setOnClickListener(v -> {
            // Reads matchIndex at click time. Before any match shows, OK opens the full sports
            // guide instead.
            if (matchIndex >= 0 && matchIndex < matches.size()) watchMatch(matches.get(matchIndex));
            else openSports();
        });
        // A rebuilt instance repaints instantly from the static cache instead
        // of flashing the loader.
        if (matches.isEmpty() && !lastMatches.isEmpty()) {
            // Shares the static list object, which fetchMatches only ever replaces and never
            // modifies.
            matches = lastMatches;
            matchesAt = lastMatchesAt;
        }
        if (matches.isEmpty()) matchMessage("Loading matches\u2026", "Live and upcoming games");
        else { matchIndex = -1; showMatch(0); }
        // Fetch when empty or when the cache is older than 3 minutes.
        if (matches.isEmpty() || System.currentTimeMillis() - matchesAt > 180000)
            fetchMatches(!matches.isEmpty());
    }

    private void fetchMatches(boolean background) {
        // Skips while another fetch is running, and never starts one after destroy.
        if (matchesLoading || destroyed) return;
        matchesLoading = true;
        // The pool task keeps only the application context, not the activity.
        final Context app = act.getApplicationContext();
        GlassNet.POOL.execute(() -> {
            // Asks for 15 matches with the background flag passed through. The result is used as a
            // non-null list below.
            List<JSONObject> list = GlassSportsApi.homeMatches(app, 15, background);
            ui.post(() -> {
                // Cleared before the destroyed check, so the flag never stays stuck.
                matchesLoading = false;
                if (destroyed) return;
                // An empty result never replaces a usable set.
                if (list.isEmpty() && !matches.isEmpty()) {
                    scheduleMatchRefresh();
                    return;
                }
                // Re-seat on the same fixture across a rebuild.
                String keep = matchIndex >= 0 && matchIndex < matches.size()
                        ? GlassSportsApi.s(matches.get(matchIndex), "idEvent") : null;
                matches = list;
                matchesAt = System.currentTimeMillis();
                // The static cache is updated too, so the next rebuilt instance starts from this
                // list.
                lastMatches = list;
                lastMatchesAt = matchesAt;
                if (list.isEmpty()) {
                    matchMessage("No live or upcoming matches right now", "Open Sports for the full guide");
                    scheduleMatchRefresh();
                    return;
                }
                int start = 0;
                for (int i = 0; keep != null && i < list.size(); i++)
                    if (keep.equals(GlassSportsApi.s(list.get(i), "idEvent"))) start = i;
                matchIndex = -1;
                showMatch(start);
                scheduleMatchRefresh();
            });
        });
    }

    private void scheduleMatchRefresh() {
        ui.removeCallbacks(matchRefresh);
        // The refresh only runs for theme 7 and never after destroy.
        if (!destroyed && theme == THEME_7) ui.postDelayed(matchRefresh, 180000);
    }

    private void matchMessage(String title, String tagline) {
        ImageView img = (ImageView) v("g_backdrop_img");
        // Clears any artwork so the status text is not shown over a previous fixture.
        if (img != null) img.setImageDrawable(null);
        setVisible("g_t7_vs", false);
        setText("g_backdrop_title", title);
        TextView tv = t("g_backdrop_tagline");
        if (tv != null) { tv.setText(tagline); tv.setVisibility(View.VISIBLE); }
        setVisible("g_backdrop_rating_box", false);
        setText("g_backdrop_meta", "");
    }

    private void showMatch(int idx) {
        if (destroyed || matches.isEmpty()) return;
        // Compares the wrapped index with the current one, e.g. idx 3 on a three-match list maps
        // to 0.
        boolean changed = idx % matches.size() != matchIndex;
        matchIndex = idx % matches.size();
        JSONObject e = matches.get(matchIndex);

        boolean h24 = false;
        try {
            // Same 12/24-hour preference rule as the clock, passed to GlassSportsApi.status for
            // the kickoff time.
            h24 = prefs != null && prefs.getSharedPreferenceTimeFormat() != 0;
        } catch (Throwable ignore) {
        }
        String home = GlassSportsApi.s(e, "strHomeTeam"), away = GlassSportsApi.s(e, "strAwayTeam");
        boolean live = GlassSportsApi.live(e);
        String art = GlassSportsApi.artwork(e);

        // Artwork when the fixture has some; otherwise both team badges face
        // each other in the "vs" layer.
        ImageView img = (ImageView) v("g_backdrop_img");
        if (img != null) {
            // The alpha dip only happens when the fixture changes; a refresh of the same one keeps
            // full opacity.
            if (changed) img.setAlpha(0.25f);
            if (art.isEmpty()) img.setImageDrawable(null);
            else load(img, art);
            img.animate().alpha(1f).setDuration(900).start();
        }
        // The team-badge layer shows only when there is no artwork and both team names exist.
        boolean poly = art.isEmpty() && !home.isEmpty() && !away.isEmpty();
        setVisible("g_t7_vs", poly);
        if (poly) {
            loadBadge("g_t7_home_badge", GlassSportsApi.s(e, "strHomeTeamBadge"));
            loadBadge("g_t7_away_badge", GlassSportsApi.s(e, "strAwayTeamBadge"));
            setText("g_t7_home_name", home);
            setText("g_t7_away_name", away);
        }

        String title = GlassSportsApi.title(e);
        // Live fixtures with a score replace the title, e.g. "Home  2 – 1  Away".
        if (live && GlassSportsApi.hasScore(e) && !home.isEmpty() && !away.isEmpty())
            title = home + "  " + GlassSportsApi.s(e, "intHomeScore") + " \u2013 "
                    + GlassSportsApi.s(e, "intAwayScore") + "  " + away;
        setText("g_backdrop_title", title);
        // Shrink long titles relative to the original text size.
        TextView tv = t("g_backdrop_title");
        if (tv != null) {
            // The original text size is stored in the tag on first use, so repeated shrinking
            // never compounds.
            if (!(tv.getTag() instanceof Float)) tv.setTag(tv.getTextSize());
            float base = (float) tv.getTag(), factor = 1f;
            int len = title.length();
            // Titles over 22 characters shrink to 90%, over 30 to 78%, over 40 to 68%, e.g. 35
            // characters give base × 0.78.
            if (len > 40) factor = 0.68f; else if (len > 30) factor = 0.78f; else if (len > 22) factor = 0.90f;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, base * factor);
        }

        String league = GlassSportsApi.s(e, "strLeague"), venue = GlassSportsApi.s(e, "strVenue");
        // The middle dot only appears when both league and venue are present; either part alone
        // shows by itself.
        String tagline = league + (venue.isEmpty() ? "" : (league.isEmpty() ? "" : "  \u00B7  ") + venue);
        tv = t("g_backdrop_tagline");
        if (tv != null) { tv.setText(tagline); tv.setVisibility(tagline.isEmpty() ? View.GONE : View.VISIBLE); }

        View box = v("g_backdrop_rating_box");
        if (box != null) {
            box.setVisibility(View.VISIBLE);
            box.setBackgroundResource(drawable(live ? "g_live_badge" : "g_header_pill"));
            if (box instanceof ViewGroup) {
                ViewGroup bg = (ViewGroup) box;
                // The first child of the status box shows only for live fixtures; the box
                // background also switches between two drawables.
                if (bg.getChildCount() > 0) bg.getChildAt(0).setVisibility(live ? View.VISIBLE : View.GONE);
            }
        }
        setText("g_backdrop_rating", GlassSportsApi.status(e, h24));
        // Meta row: kickoff day and sport.
        String when;
        if (live) when = "Live now";
        else {
            long ms = GlassSportsApi.startMillis(e);
            Calendar today = Calendar.getInstance(), at = Calendar.getInstance();
            at.setTimeInMillis(ms);
            int diff = (at.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 400
                    + at.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
            when = diff == 0 ? "Today" : diff == 1 ? "Tomorrow"
                    : new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(new Date(ms));
        }
        // The sport name is column 0 of the GlassSportsApi.SPORTS row chosen for this fixture.
        setText("g_backdrop_meta", when + "  \u2022  " + GlassSportsApi.SPORTS[GlassSportsApi.sportIndex(e)][0]);

        ui.removeCallbacks(matchNext);
        // Fixtures rotate every 10000 ms when there is more than one.
        if (matches.size() > 1) ui.postDelayed(matchNext, 10000);
        // The next fixture's artwork is warmed with wrap-around; fixtures without artwork skip it.
        String nextArt = GlassSportsApi.artwork(matches.get((matchIndex + 1) % matches.size()));
        if (!nextArt.isEmpty()) preload(nextArt);
    }

    /** Team badge, or a generic sports icon when the team has none. */
    private void loadBadge(String id, String url) {
        View d = v(id);
        if (!(d instanceof ImageView)) return;
        // Badges with no url get the generic sports icon instead of a blank image.
        if (GlassItem.notEmpty(url)) load((ImageView) d, url);
        else ((ImageView) d).setImageResource(drawable("ic_g_sports"));
    }

    private void watchMatch(JSONObject e) {
        try {
            Intent intent = new Intent(act, GlassSportsActivity.class);
            // The fixture is passed as its JSON text so the sports activity can rebuild it from
            // the extra.
            intent.putExtra(GlassSportsActivity.EXTRA_WATCH_EVENT, e.toString());
            act.startActivity(intent);
        } catch (Throwable t) {
            // If the launch fails, opening the guide without an event is tried instead.
            openSports();
        }
    }

    // ---- item backdrop (themes other than 7) ----

    private void setupBackdrop() {
        // Layouts without the backdrop image skip the whole backdrop, including the click handler.
        if (v("g_backdrop_img") == null) return;     // other layout family
        View info = v("g_backdrop_info");
        if (info != null) info.setOnClickListener(v -> {
            // Clicks before the first paint, or with no items, do nothing.
            if (backdropIndex >= 0 && backdropIndex < heroItems.size()) open(heroItems.get(backdropIndex));
        });
        if (heroItems.isEmpty()) {      // empty state
            setText("g_backdrop_title", "");
            setVisible("g_backdrop_rating_box", false);
            return;
        }
        backdropIndex = -1;
        showBackdrop(0);
    }

    private void showBackdrop(int idx) {
        if (destroyed || heroItems.isEmpty()) return;
        // Same wrap as the other rotations, e.g. index 5 of 5 items goes back to 0.
        backdropIndex = idx % heroItems.size();
        GlassItem item = heroItems.get(backdropIndex);

        ImageView img = (ImageView) v("g_backdrop_img");
        if (img != null) {
            img.setAlpha(0.25f);
            load(img, item.image());
            img.animate().alpha(1f).setDuration(900).start();
        }
        setText("g_backdrop_title", item.cleanName());

        // First sentence only (capped) — the full plot is what Info is for.
        String tagline = null;
        if (GlassItem.notEmpty(item.plot)) {
            String plot = item.plot.trim();
            int end = plot.indexOf(". ");
            // A ". " between characters 21 and 109 keeps the first sentence with its period.
            // Otherwise a plot over 110 characters is cut to 107 plus an ellipsis.
            if (end > 20 && end < 110) plot = plot.substring(0, end + 1);
            else if (plot.length() > 110) plot = plot.substring(0, 107) + "\u2026";
            // Typographic quotes wrap the shortened plot; items with no plot hide the tagline.
            tagline = "\u201C" + plot + "\u201D";
        }
        TextView tv = t("g_backdrop_tagline");
        if (tv != null) { tv.setText(tagline != null ? tagline : ""); tv.setVisibility(tagline != null ? View.VISIBLE : View.GONE); }

        String rating = item.bestRating();
        setVisible("g_backdrop_rating_box", rating != null);
        setText("g_backdrop_rating", rating != null ? rating : "");

        // Year, runtime, genre — only the parts with real data.
        StringBuilder meta = new StringBuilder();
        String year = item.bestYear();
        if (year != null) meta.append(year);
        String duration = formatDuration(item.duration);
        // Parts are joined with bullets only between present values, e.g. "2019  •  2H 5M  •
        // Drama".
        if (duration != null) meta.append(meta.length() > 0 ? "  \u2022  " : "").append(duration);
        String genre = item.genrePair();
        if (genre != null) meta.append(meta.length() > 0 ? "  \u2022  " : "").append(genre);
        setText("g_backdrop_meta", meta.toString());

        ui.removeCallbacks(backdropNext);
        // The backdrop steps every HERO_MS + 2000 = 10000 ms, so it does not change in step with
        // the hero.
        if (heroItems.size() > 1) ui.postDelayed(backdropNext, HERO_MS + 2000);
        if (backdropIndex + 1 < heroItems.size()) preload(heroItems.get(backdropIndex + 1).image());
    }

    /** Formats "H:MM[:SS]" durations as "2H 36M" (or "36M"); null when empty or zero. */
    private static String formatDuration(String raw) {
        if (!GlassItem.notEmpty(raw)) return null;
        try {
            // "1:05:00" splits into h = 1, m = 5 and gives "1H 5M"; a trailing seconds part is
            // ignored.
            String[] p = raw.trim().split(":");
            if (p.length >= 2) {
                int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
                // "0:00" gives null, so the meta row leaves out the duration.
                if (h == 0 && m == 0) return null;
                // "0:36" gives "36M"; a value without a colon, such as "90", returns null below.
                return h > 0 ? h + "H " + m + "M" : m + "M";
            }
        } catch (Exception ignore) {
        }
        // Non-numeric parts throw NumberFormatException, which is caught and also ends here.
        return null;
    }

    // ---- timers ----

    private void startTimers() {
        scheduleHero();
        // Resumes the feature at its current index, or 0, and restarts its progress bar from
        // empty.
        if (v("g_feature") != null && slideCount() > 0) showFeature(Math.max(0, featureIndex));
        if (theme == THEME_7 && !matches.isEmpty()) {
            ui.removeCallbacks(matchNext);
            // Only the timers are restarted, with no repaint, so the fixture on screen stays until
            // the next step.
            if (matches.size() > 1) ui.postDelayed(matchNext, 10000);
            scheduleMatchRefresh();
        }
        if (theme != THEME_7 && v("g_backdrop_img") != null && !heroItems.isEmpty()) {
            ui.removeCallbacks(backdropNext);
            if (heroItems.size() > 1) ui.postDelayed(backdropNext, HERO_MS + 2000);
        }
        // tickClock repaints immediately and schedules the next minute, which also covers time
        // spent paused.
        tickClock();
    }

    private void stopTimers() {
        ui.removeCallbacks(heroNext);
        ui.removeCallbacks(featureNext);
        ui.removeCallbacks(backdropNext);
        ui.removeCallbacks(matchNext);
        ui.removeCallbacks(matchRefresh);
        ui.removeCallbacks(clockTick);
        // The animator is not a handler message, so it has to be cancelled on its own.
        if (featureAnim != null) featureAnim.cancel();
    }

    private void destroy() {
        // Set first so any callback already running checks it and stops.
        destroyed = true;
        stopTimers();
        // Removes every message on this handler, including fetch-result and posted-layout
        // Runnables; those still running check destroyed.
        ui.removeCallbacksAndMessages(null);
    }

    // ---- image loading (Glide) ----

    private boolean alive() {
        // Glide calls on a finishing or destroyed activity are avoided by this check.
        return !destroyed && !act.isFinishing() && !act.isDestroyed();
    }

    private void load(ImageView target, String url) {
        if (target == null) return;
        if (!GlassItem.notEmpty(url) || !alive()) {
            // An empty url clears the image, while a dead screen returns and leaves the image as
            // it was.
            if (!GlassItem.notEmpty(url)) target.setImageDrawable(null);
            return;
        }
        try {
            // The url is trimmed before loading. Glide errors are swallowed so a bad url leaves
            // the view unchanged.
            Glide.with(act).load(url.trim()).into(target);
        } catch (Throwable ignore) {
        }
    }

    private void preload(String url) {
        if (!GlassItem.notEmpty(url) || !alive()) return;
        try {
            // Warms Glide's cache without a target, so the next load of the same url can come from
            // memory or disk.
            Glide.with(act).load(url.trim()).preload();
        } catch (Throwable ignore) {
        }
    }

    // ---- spatial D-pad navigation ----

    private List<View> rowCards(String railId) {
        List<View> list = rows.get(railId);
        // Creates the list on first use, so rails never filled still return an empty list instead
        // of null.
        if (list == null) rows.put(railId, list = new ArrayList<>());
        return list;
    }

    private View first(String railId) {
        List<View> row = rowCards(railId);
        return row.isEmpty() ? null : row.get(0);
    }

    private View last(String railId) {
        List<View> row = rowCards(railId);
        return row.isEmpty() ? null : row.get(row.size() - 1);
    }

    /** Resolves a token to a VISIBLE view: plain ids and "first:RAIL"/
     *  "last:RAIL". A hidden Info/My List falls back to a visible Watch;
     *  any hidden hero control falls back to a focusable hero. */
    private View nv(String token) {
        if (token == null) return null;
        // "first:g_row_movies" strips the six-character prefix and returns that rail's first card,
        // or null when the rail is empty.
        if (token.startsWith("first:")) return first(token.substring(6));
        if (token.startsWith("last:")) return last(token.substring(5));
        View v = v(token);
        // Only visible views count as targets, so a hidden control never receives focus links.
        if (v != null && v.getVisibility() == View.VISIBLE) return v;
        // A hidden Info or My List points to Watch instead, which is what banner slides with an
        // action leave visible.
        if (token.equals("g_hero_info") || token.equals("g_hero_mylist")) {
            View watch = v("g_hero_watch");
            if (watch != null && watch.getVisibility() == View.VISIBLE) return watch;
        }
        // If every hero control is hidden, the focusable hero takes their place.
        if (token.startsWith("g_hero_")) {
            View hero = v("g_hero");
            if (hero != null && hero.isFocusable() && hero.getVisibility() == View.VISIBLE) return hero;
        }
        return null;
    }

    /** Source view for nav(): only a visible view counts; a hidden Watch
     *  button hands its links to a focusable hero. */
    private View nvFrom(String token) {
        View v = v(token);
        // Hidden source views get no links at all, except Watch, whose links pass to a focusable
        // hero.
        if (v != null && v.getVisibility() == View.VISIBLE) return v;
        if ("g_hero_watch".equals(token)) {
            View hero = v("g_hero");
            if (hero != null && hero.isFocusable()) return hero;
        }
        return null;
    }

    /** Sets one directional neighbour; a null target links the view to itself. */
    private void link(View v, int dir, View target) {
        if (v == null) return;
        int id;
        if (target == null) id = v.getId();
        else id = target.getId();
        // Views without an id cannot be link targets, so the call does nothing; this is why poster
        // cards get generated ids.
        if (id == View.NO_ID) return;
        if (dir == LEFT) v.setNextFocusLeftId(id);
        else if (dir == RIGHT) v.setNextFocusRightId(id);
        else if (dir == UP) v.setNextFocusUpId(id);
        else v.setNextFocusDownId(id);
    }

    /** Rail cards: left/right move within the row, the row ends and up/down
     *  go to the given tokens (self when they don't resolve). */
    private void navRow(String rail, String upTo, String downTo, String leftTo, String rightTo) {
        List<View> cards = rowCards(rail);
        for (int i = 0; i < cards.size(); i++) {
            View card = cards.get(i);
            // The first card's left and the last card's right go to the given tokens; a null or
            // unresolved token links the card to itself.
            link(card, LEFT, i == 0 ? orSelf(nv(leftTo), card) : cards.get(i - 1));
            // Inner cards link to their neighbours in rowCards order, matching the order they were
            // added to the rail.
            link(card, RIGHT, i == cards.size() - 1 ? orSelf(nv(rightTo), card) : cards.get(i + 1));
            link(card, UP, orSelf(nv(upTo), card));
            link(card, DOWN, orSelf(nv(downTo), card));
        }
    }

    private void nav(String view, String up, String down, String left, String right) {
        // Returns silently when the host is missing or hidden, so theme maps can list views some
        // layouts lack.
        View v = nvFrom(view);                        // hosts must be visible
        if (v == null) return;
        String[] dirs = {up, down, left, right};
        final int[] dirIds = {UP, DOWN, LEFT, RIGHT};
        for (int i = 0; i < dirIds.length; i++) {
            // A null direction keeps whatever link the view had, e.g. from the layout XML.
            if (dirs[i] == null) continue;            // leave that direction alone
            // "#self" means a dead end: the key is caught on the view itself so focus does not
            // leave.
            View target = "#self".equals(dirs[i]) ? v : nv(dirs[i]);
            // An unresolved token also becomes a self-link, so focus stays put instead of
            // following the system's default search.
            if (target == null) target = v;           // token resolves GONE now: self-loop
            link(v, dirIds[i], target);
        }
    }

    /** Null → self. */
    private static View orSelf(View v, View self) {
        return v != null ? v : self;
    }

    /** Per-theme D-pad maps. */
    private void wireNav() {
        try {
            // Each theme calls the map for its own layout; unknown theme numbers keep the layout's
            // default focus order.
            switch (theme) {
                case 1: navTheme1(); break;
                case 2: navTheme2(); break;
                case 3: navTheme3(); break;
                case 4: navTheme4(); break;
                case 5: navTheme5(); break;
                case 6: navTheme6(); break;
                case 7: navTheme3(); break;   // same layout family as theme 3
                default: break;
            }
        } catch (Throwable t) {
            Log.e("GlassHome", "nav", t);
        }
    }

    /** Theme 5: tabs chain up/down; → goes to the movies row (first four
     *  tabs) or the series row. */
    private void navTheme5() {
        String[] ly = {"ly_live", "ly_movie", "ly_series", "ly_sport",
                "ly_change", "ly_setting", "ly_reload", "ly_exit"};
        // Falls back to the View All button when the movies rail has no cards.
        String firstM = first("g_row_movies") != null ? "first:g_row_movies" : "g_view_all_movies";
        String firstS = first("g_row_series") != null ? "first:g_row_series" : "g_view_all_series";
        for (int i = 0; i < ly.length; i++)
            nav(ly[i], i == 0 ? "#self" : ly[i - 1],
                    i == ly.length - 1 ? "#self" : ly[i + 1],
                    "#self", i < 4 ? firstM : firstS);
        nav("g_view_all_movies", "#self", firstM, "ly_live", "#self");
        nav("g_view_all_series", firstM, firstS, "ly_reload", "#self");
        navRow("g_row_movies", "g_view_all_movies", "g_view_all_series", "ly_movie", null);
        // A null down and right fall back to self-links in navRow, so the bottom rail's last card
        // is a dead end.
        navRow("g_row_series", "g_view_all_series", null, "ly_setting", null);
    }

    /** Theme 6: tabs chain up/down; → goes to the hero CTAs (first five tabs)
     *  or the movies row. */
    private void navTheme6() {
        String[] ly = {"ly_live", "ly_movie", "ly_series", "ly_sport",
                "ly_change", "ly_setting", "ly_reload", "ly_exit"};
        String firstM = first("g_row_movies") != null ? "first:g_row_movies" : "g_view_all_movies";
        String firstS = first("g_row_series") != null ? "first:g_row_series" : "g_view_all_series";
        for (int i = 0; i < ly.length; i++)
            nav(ly[i], i == 0 ? "#self" : ly[i - 1],
                    i == ly.length - 1 ? "#self" : ly[i + 1],
                    "#self", i < 5 ? "g_hero_watch" : firstM);
        nav("g_hero_watch", "#self", firstM, "ly_live", "g_hero_mylist");
        nav("g_hero_mylist", "#self", firstM, "g_hero_watch", "g_hero_info");
        nav("g_hero_info", "#self", firstS, "g_hero_mylist", "#self");
        nav("g_view_all_movies", "g_hero_watch", firstM, "ly_setting", "g_view_all_series");
        nav("g_view_all_series", "g_hero_info", firstS, "g_view_all_movies", "#self");
        navRow("g_row_movies", "g_view_all_movies", null, "ly_setting",
            first("g_row_series") != null ? "first:g_row_series" : null);
        // ← on the first series card goes back to the last movies card, continuing the row as a
        // single strip.
        navRow("g_row_series", "g_view_all_series", null, "last:g_row_movies", null);
    }

    private void navTheme1() {
        // Theme 1 has only tabs; Live dead-ends up, down and left and only goes right to Movies.
        nav("ly_live", "#self", "#self", "#self", "ly_movie");
        nav("ly_movie", "#self", "ly_setting", "ly_live", "ly_series");
        nav("ly_series", "#self", "ly_reload", "ly_movie", "#self");
        nav("ly_setting", "ly_movie", "#self", "ly_live", "ly_change");
        nav("ly_change", "ly_movie", "#self", "ly_setting", "ly_reload");
        nav("ly_reload", "ly_series", "#self", "ly_change", "ly_exit");
        nav("ly_exit", "ly_series", "#self", "ly_reload", "#self");
    }

    private void navTheme2() {
        nav("ly_live", "#self", "#self", "#self", "ly_movie");
        // Theme 2 sends → from most tabs to the feature panel; ← from the feature returns to
        // Movies.
        nav("ly_movie", "#self", "ly_series", "ly_live", "g_feature");
        nav("ly_series", "ly_movie", "ly_sport", "ly_live", "g_feature");
        nav("ly_sport", "ly_series", "ly_setting", "ly_live", "ly_change");
        nav("ly_change", "ly_series", "ly_reload", "ly_sport", "g_feature");
        nav("ly_setting", "ly_sport", "#self", "ly_live", "ly_reload");
        nav("ly_reload", "ly_sport", "#self", "ly_setting", "ly_exit");
        nav("ly_exit", "ly_change", "#self", "ly_reload", "g_feature");
        nav("g_feature", "#self", "#self", "ly_movie", "#self");
    }

    /** Backdrop themes: tabs chain up/down, → goes to the backdrop panel. */
    private void navTheme3() {
        String[] ly = {"ly_live", "ly_movie", "ly_series", "ly_sport", "ly_change"};
        for (int i = 0; i < ly.length; i++)
            nav(ly[i], i == 0 ? "#self" : ly[i - 1],
                i == ly.length - 1 ? "ly_setting" : ly[i + 1], "#self", "g_backdrop_info");
        // Settings, Reload and Exit form a second row under the chain, reached from Change.
        nav("ly_setting", "ly_change", "#self", "#self", "ly_reload");
        nav("ly_reload", "ly_change", "#self", "ly_setting", "ly_exit");
        nav("ly_exit", "ly_change", "#self", "ly_reload", "g_backdrop_info");
        nav("g_backdrop_info", "#self", "#self", "ly_live", "#self");
    }

    private void navTheme4() {
        String[] ly = {"ly_live", "ly_movie", "ly_series", "ly_sport",
            "ly_change", "ly_setting", "ly_reload", "ly_exit"};
        // With no trending cards, ↓ from the lower tabs dead-ends instead of pointing at an empty
        // rail.
        String firstTrending = first("g_row_trending") != null ? "first:g_row_trending" : "#self";
        for (int i = 0; i < ly.length; i++)
            nav(ly[i], i < 4 ? "g_hero_watch" : "g_hero_info",
                i < 3 ? "g_cw_card" : firstTrending,
                i == 0 ? "#self" : ly[i - 1],
                i == ly.length - 1 ? "#self" : ly[i + 1]);
        // ↓ from the hero CTAs goes back to the tab row, which sits below the hero on this layout.
        nav("g_hero_watch", "#self", "ly_live", "#self", "g_hero_info");
        nav("g_hero_info", "#self", "ly_movie", "g_hero_watch", "#self");
        nav("g_cw_card", "ly_live", "#self", "#self", firstTrending);
        // Up from the trending cards goes to the Sports tab, and ← from the first card goes to the
        // continue-watching card.
        navRow("g_row_trending", "ly_sport", null, "g_cw_card", null);
    }

    void open(GlassItem item) {
        // A null item, e.g. from currentHero before any slide, opens the Movies tab instead.
        if (item == null) {
            click("ly_movie");
            return;
        }
        try {
            Intent intent = new Intent();
            // kind 1 opens the series info screen and kind 0 the movie info screen; any other kind
            // is treated as live and goes to the Live tab.
            if (item.kind == 1) {
                intent.setClassName(act, PKG_ACT + "SeriesInfoActivity");
                intent.putExtra("series_id", item.id);
                intent.putExtra("name", item.name);
                intent.putExtra("series_name", item.name);
            } else if (item.kind == 0) {
                intent.setClassName(act, PKG_ACT + "MovieInfoActivity");
                intent.putExtra("name", item.name);
                intent.putExtra("stream_id", item.id);
            } else {
                click("ly_live");
                return;
            }
            boolean m3u = false;
            try {
                m3u = prefs != null && prefs.getSharedPreferenceISM3U();
            } catch (Throwable ignore) {
            }
            if (!m3u) GlassItem.notEmpty(item.categoryId);
            // Category extras are always present; null values become empty strings.
            intent.putExtra("category_name", item.categoryName == null ? "" : item.categoryName);
            intent.putExtra("category_id", item.categoryId != null ? item.categoryId : "");
            act.startActivity(intent);
        } catch (Throwable t) {
            Log.e("GlassHome", "open", t);
            // A failed launch falls back to the matching tab, Series for kind 1 and Movies
            // otherwise.
            click(item.kind == 1 ? "ly_series" : "ly_movie");
        }
    }
}
