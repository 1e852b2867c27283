/*
 * Shows a TV-style sports fixture guide built entirely in code: a left rail of sports, date and
 * league chip strips, a hero panel that follows focus, and a three-column grid of fixture cards.
 * Picking a sport, day or league leads into load(), which fetches and sorts on GlassNet.POOL and
 * posts back to the main thread, where a token check drops superseded results before renderLeagues
 * and renderGrid rebuild the views. When a list is live or for today, a silent refresh is
 * rescheduled, and it updates the mounted cards' status and scores in place through cardRefs.
 * Clicking a card, or launching with EXTRA_WATCH_EVENT, looks up TV channels and opens a picker
 * dialog that hands off to live TV or GlassPlayerActivity. D-pad navigation is linked explicitly
 * by wireFocus after every change to the grid.
 */
package com.milerix.ultra.glass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.milerix.ultra.helper.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Three fields, sportIndex, dayOffset and leagueFilter, decide what is shown. All view work runs
 * on the main thread through ui, and network and sorting run on GlassNet.POOL.
 */
public class GlassSportsActivity extends Activity {

    /**
     * Intent extra holding an event as JSON: the activity then opens
     * straight into the channel picker for that event.
     */
    public static final String EXTRA_WATCH_EVENT = "glass_watch_event";

    /**
     * Cached in onCreate before build(), because sdp, ssp and dr all resolve resources by name
     * through these two fields.
     */
    private Resources res;
    private String pkg;
    /**
     * Looks up a dimen named "_<dp>sdp" in the app package, and getIdentifier returns 0 when there
     * is none. Without it the fallback is dp*2*density, so sdp(10) at density 1.5 gives round(30)
     * = 30 px.
     */
    private int sdp(int dp) {
        int id = res.getIdentifier("_" + dp + "sdp", "dimen", pkg);
        return id != 0 ? res.getDimensionPixelSize(id)
                : Math.round(dp * 2f * res.getDisplayMetrics().density);
    }
    /**
     * Text-size counterpart of sdp, returning pixels. Callers pass the result with COMPLEX_UNIT_PX
     * so it is not scaled a second time. The fallback is sp*2*scaledDensity, so ssp(10) at
     * scaledDensity 2 gives 40 px.
     */
    private float ssp(int sp) {
        int id = res.getIdentifier("_" + sp + "ssp", "dimen", pkg);
        return id != 0 ? res.getDimension(id)
                : sp * 2f * res.getDisplayMetrics().scaledDensity;
    }
    /**
     * Returns 0 when no drawable has that name, so the background and image calls receive 0 in
     * that case.
     */
    private int dr(String name) {
        return res.getIdentifier(name, "drawable", pkg);
    }
    /**
     * Every label starts single-line with an end ellipsis, and callers that need wrapping call
     * setSingleLine(false) afterwards. Font padding is off so the text fits the tight fixed row
     * heights used throughout.
     */
    private TextView text(String s, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ssp(sp));
        tv.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }
    /**
     * Sets LinearLayout params, so the view must go into a LinearLayout; buildHero relies on this
     * when it casts getLayoutParams to add margins.
     */
    private ImageView image(int wPx, int hPx) {
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new LinearLayout.LayoutParams(wPx, hPx));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }
    /** Safe Glide load; clears the image when there is no URL. */
    private void load(ImageView iv, String url) {
        // A null view is ignored so callers need not guard.
        if (iv == null) return;
        // A missing URL clears any earlier image so a reused view never keeps a stale badge. Loads
        // are skipped once the activity is finishing or destroyed, because Glide.with rejects a
        // destroyed activity.
        if (url == null || url.isEmpty() || isFinishing() || isDestroyed()) {
            iv.setImageDrawable(null);
            return;
        }
        try {
            // Any Throwable from the load is swallowed so one bad image never breaks rendering of
            // the rest of a screen.
            Glide.with(this).load(url).into(iv);
        } catch (Throwable ignored) { }
    }

    /**
     * Main-looper handler that carries the clock, the sport debounce, the live refresh and every
     * result posted back from background threads; onDestroy empties it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // League ids ranked first when ordering fixtures and league chips.
    private static final String[] TOP_LEAGUES = {
        "4480",
        "4328",
        "4335",
        "4332",
        "4331",
        "4334",
        "4481",
        "4391",
        "4387",
        "4380",
        "4424",
        "4370",
        "4443",
        "4346",
        "4337",
        "4344",
        "4668",
        "4829",
    };
    /**
     * Restored from the "sports_last" preference in onCreate and clamped to the range of SPORTS.
     */
    private int sportIndex = 0;       // index into GlassSportsApi.SPORTS
    /**
     * The date chip for an offset sits at index dayOffset + 1 in dateItems, which markDates and
     * wireFocus both use.
     */
    private int dayOffset = 0;        // -1..5: yesterday..in 5 days
    private String leagueFilter = null; // idLeague chip selector

    /**
     * Created only by build(), so they stay null in watch mode, where the grid and chip code never
     * runs.
     */
    private LinearLayout rail, dates, leagues, grid;
    private TextView message;
    private View moreCard;
    private ScrollView gridScroll;
    /**
     * These lists hold the focusable views in display order; wireFocus links neighbours by their
     * positions, and cards.get(i) shows shownList.get(i).
     */
    private final List<View> sportItems = new ArrayList<>();
    private final List<View> dateItems = new ArrayList<>();
    private final List<View> leagueItems = new ArrayList<>();
    private final List<View> cards = new ArrayList<>();
    /** Sorted fixtures of the selected sport and day. */
    private JSONArray events = new JSONArray();
    /**
     * Raised by every load call. A result whose captured token differs is dropped, so only the
     * newest request ever reaches the screen.
     */
    private int loadToken;
    /** The load whose cards take focus when they arrive: a sport row click asks for it. */
    private int gridFocusToken;
    /**
     * Silent reload; load removes it before queueing a new one, so at most one is pending.
     */
    private final Runnable liveRefresh = () -> load(true);
    /**
     * True only when the intent carried parseable event JSON. No guide layout is built then, and
     * dismissing the picker finishes the activity.
     */
    private boolean watchOnly;
    /**
     * True when the stored time-format preference is non-zero; it stays false if reading the
     * preference throws.
     */
    private boolean h24;

    // Progressive rendering: cards are mounted a page at a time and
    // "Show more" mounts the rest only on demand.
    private static final int PAGE = 60;
    /**
     * Cards per grid row; the row building in appendCards and the focus arithmetic in wireFocus
     * both depend on it.
     */
    private static final int COLS = 3;
    /**
     * The league-filtered fixtures the grid pages through; updateCardsInPlace swaps in fresh
     * objects at the same indices.
     */
    private List<JSONObject> shownList = new ArrayList<>();
    /**
     * Cards mounted so far. It is a multiple of COLS except when the final page ends short,
     * because each page stops on a whole row or at the list end.
     */
    private int shownCount;
    /**
     * Hero backdrop, shown dimmed behind the tint layer.
     */
    private ImageView heroThumb;
    /** idEvent -> {status, homeScore, awayScore} views for in-place refresh. */
    private final HashMap<String, TextView[]> cardRefs = new HashMap<>();

    // Clock
    private TextView clock;
    /**
     * Reformats the current time on every run, so a minute change shows within 30 seconds;
     * onCreate starts it with ui.post, and the pattern follows h24.
     */
    private final Runnable clockTick = new Runnable() {
        public void run() {
            clock.setText(new SimpleDateFormat(h24 ? "HH:mm" : "hh:mm a", Locale.getDefault())
                    .format(new Date()));
            // Reposts itself with no end condition; only the handler clear in onDestroy stops it.
            ui.postDelayed(this, 30_000);
        }
    };

    // Right-panel hero (driven by focus)
    private ImageView heroHomeBadge, heroAwayBadge, heroLeagueBadge;
    /**
     * Filled by bindHero from the focused card, or reset for an empty day.
     */
    private TextView heroHome, heroAway, heroCenter, heroStatus, heroMeta, heroLeague;
    /**
     * Last rail index that gained focus; pendingSport reads it when the debounce delay runs out.
     */
    private int pendingSportIdx;
    /** Debounce: fast-scrolling through the sport rail must NOT refetch
     *  a fixture list per item. */
    private final Runnable pendingSport = () -> selectSport(pendingSportIdx, false);
    /**
     * Set in onDestroy. Background work may post after that, and those posts check it before
     * touching views.
     */
    private boolean destroyed;

    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // res and pkg are set before anything calls sdp, ssp or dr.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        res = getResources();
        pkg = getPackageName();
        try {
            // A failed preference read is caught and leaves the 12-hour clock format.
            h24 = new PreferenceHelper(this).getSharedPreferenceTimeFormat() != 0;
        } catch (Throwable ignored) { }
        // A stored index out of range falls back to 0; a stored 9 with only 8 sports opens the
        // first sport.
        int last = GlassPrefs.sp(this).getInt("sports_last", 0);
        sportIndex = (last < 0 || last >= GlassSportsApi.SPORTS.length) ? 0 : last;

        // Watch mode: an event handed in opens straight into the stream
        // picker with a black backdrop.
        String watchJson = getIntent() != null
                ? getIntent().getStringExtra(EXTRA_WATCH_EVENT) : null;
        // In watch mode the event's own sport replaces the stored one so watch() uses the matching
        // sport key. A plain black view becomes the content, and the method returns before
        // build(), so no clock, load or focus wiring starts.
        if (watchJson != null) {
            try {
                JSONObject ev = new JSONObject(watchJson);
                watchOnly = true;
                sportIndex = GlassSportsApi.sportIndex(ev);
                View bg = new View(this);
                bg.setBackgroundColor(0xFF050408);
                setContentView(bg);
                watch(ev);
                return;
            } catch (Throwable ignored) {
                // The flag may already be true if sportIndex or watch threw after it was set, so
                // it is reset before falling back to the normal guide.
                watchOnly = false;
            }
        }

        // Immersive flags are applied after setContentView so the decor view already holds the
        // layout.
        setContentView(build());
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // First fetch. It passes false for focusGrid because no cards exist yet; wireFocus later
        // gives the rail item focus.
        selectSport(sportIndex, false);
        ui.post(clockTick);
        // DPAD diagnostics: logs where focus lands.
        getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener((from, to) -> {
                    // Focus can move to nothing, and that case is not logged.
                    if (to == null) return;
                    String loc;
                    if (sportItems.contains(to)) loc = "sport[" + sportItems.indexOf(to) + "]";
                    else if (dateItems.contains(to)) loc = "date[" + dateItems.indexOf(to) + "]";
                    else if (leagueItems.contains(to)) loc = "league[" + leagueItems.indexOf(to) + "]";
                    else if (cards.contains(to)) loc = "card[" + cards.indexOf(to) + "]";
                    else loc = to.getClass().getSimpleName();
                    Log.d("GlassFocus", "sports " + loc);
                });
    }

    // ---------------------------------------------------------------
    // Layout
    // ---------------------------------------------------------------
    private View build() {
        // The root frame stacks a dimmed background image under the horizontal main layout.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF050408);

        ImageView bg = new ImageView(this);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setImageResource(dr("glass_bg"));
        bg.setAlpha(0.55f);
        root.addView(bg, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setPadding(sdp(12), sdp(10), sdp(12), sdp(8));
        root.addView(main, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // ----- left sport rail -----
        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        main.addView(side, new LinearLayout.LayoutParams(sdp(128),
                LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = image(sdp(20), sdp(20));
        ic.setImageResource(dr("ic_g_sports"));
        brand.addView(ic);
        TextView bt = text("Sports Guide", 15, Color.WHITE, true);
        bt.setPadding(sdp(7), 0, 0, 0);
        brand.addView(bt);
        side.addView(brand, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, sdp(30)));

        // The scroll container is made unfocusable so the d-pad lands on the rows inside it, not
        // on the scroller.
        ScrollView railScroll = new ScrollView(this);
        railScroll.setVerticalScrollBarEnabled(false);
        noFocus(railScroll);
        railScroll.setClipToPadding(false);
        rail = new LinearLayout(this);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setPadding(0, sdp(4), 0, sdp(4));
        railScroll.addView(rail);
        // Weight 1 with zero height lets the rail fill whatever height the brand row leaves.
        side.addView(railScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Each SPORTS entry gives a label at [0] and an API key at [1]; [2] is drawn as the
        // leading text of the row and as the hero centre when a day is empty.
        for (int i = 0; i < GlassSportsApi.SPORTS.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(sdp(10), 0, sdp(6), 0);
            row.setBackgroundResource(dr("g_side"));
            row.setFocusable(true);
            row.setClickable(true);
            // Generated ids are needed because wireFocus links neighbours by id.
            row.setId(View.generateViewId());
            TextView em = text(GlassSportsApi.SPORTS[i][2], 13, Color.WHITE, false);
            row.addView(em);
            TextView lb = text(GlassSportsApi.SPORTS[i][0], 10, Color.WHITE, true);
            lb.setPadding(sdp(8), 0, 0, 0);
            row.addView(lb);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    MATCH_PARENT, sdp(25));
            rp.bottomMargin = sdp(3);
            rail.addView(row, rp);
            final int idx = i;
            // A click switches at once, while plain focus only queues the debounced switch below.
            row.setOnClickListener(v -> selectSport(idx, true));
            // Every focus change resets the 450 ms timer, so focusing rows 2, 3 and 4 within that
            // time fetches only sport 4.
            row.setOnFocusChangeListener((v, has) -> {
                // Returning focus to the sport already shown never refetches it.
                if (has && idx != sportIndex) {
                    // Debounce: wait 450ms of rail stillness before
                    // fetching - turbo scrolling settles on one item.
                    ui.removeCallbacks(pendingSport);
                    pendingSportIdx = idx;
                    ui.postDelayed(pendingSport, 450);
                }
            });
            GlassFx.focusScale(row, 1.03f, 2);
            sportItems.add(row);
        }

        // ----- right body -----
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        bp.leftMargin = sdp(12);
        main.addView(body, bp);

        // date strip + clock
        LinearLayout dateRow = new LinearLayout(this);
        dateRow.setGravity(Gravity.CENTER_VERTICAL);
        // Horizontal strip of seven date chips, with the clock pinned to its right.
        HorizontalScrollView ds = new HorizontalScrollView(this);
        ds.setHorizontalScrollBarEnabled(false);
        noFocus(ds);
        ds.setClipToPadding(false);
        dates = new LinearLayout(this);
        dates.setGravity(Gravity.CENTER_VERTICAL);
        dates.setPadding(sdp(2), sdp(3), sdp(2), sdp(3));
        ds.addView(dates);
        dateRow.addView(ds, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Filled by clockTick once onCreate posts it.
        clock = text("", 14, Color.WHITE, true);
        clock.setPadding(sdp(8), 0, 0, 0);
        dateRow.addView(clock);
        body.addView(dateRow, new LinearLayout.LayoutParams(
                MATCH_PARENT, sdp(30)));
        // Runs only after dates exists, since it adds the chips into that container.
        buildDates();

        // league chips
        HorizontalScrollView ls = new HorizontalScrollView(this);
        ls.setHorizontalScrollBarEnabled(false);
        noFocus(ls);
        ls.setClipToPadding(false);
        leagues = new LinearLayout(this);
        leagues.setGravity(Gravity.CENTER_VERTICAL);
        leagues.setPadding(sdp(2), sdp(3), sdp(2), sdp(3));
        ls.addView(leagues);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                MATCH_PARENT, sdp(28));
        lp.topMargin = sdp(2);
        body.addView(ls, lp);

        // hero panel
        body.addView(buildHero(), heroParams());

        // grid
        FrameLayout gridWrap = new FrameLayout(this);
        gridScroll = new ScrollView(this);
        gridScroll.setVerticalScrollBarEnabled(false);
        noFocus(gridScroll);
        gridScroll.setClipToPadding(false);
        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(sdp(3), sdp(4), sdp(3), sdp(8));
        gridScroll.addView(grid);
        gridWrap.addView(gridScroll, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        message = text("", 11, 0xCCFFFFFF, false);
        message.setSingleLine(false);
        message.setGravity(Gravity.CENTER);
        gridWrap.addView(message, new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        // The grid takes the height left under the date row, league strip and hero.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1);
        gp.topMargin = sdp(6);
        body.addView(gridWrap, gp);

        return root;
    }

    /**
     * The default focus highlight can only be disabled from API 26, hence the version check;
     * focusability is turned off on every version.
     */
    private static void noFocus(View v) {
        v.setFocusable(false);
        if (Build.VERSION.SDK_INT >= 26) v.setDefaultFocusHighlightEnabled(false);
    }

    /**
     * Fixed hero height of sdp(96) with a small gap above it.
     */
    private LinearLayout.LayoutParams heroParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                MATCH_PARENT, sdp(96));
        p.topMargin = sdp(4);
        return p;
    }

    /**
     * Layers a 45%-alpha backdrop, a tint drawable and the text column. Clipping to the outline
     * makes the backdrop follow the rounded background's corners.
     */
    private View buildHero() {
        FrameLayout hero = new FrameLayout(this);
        hero.setBackgroundResource(dr("g_round_clip"));
        hero.setClipToOutline(true);

        heroThumb = new ImageView(this);
        heroThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroThumb.setAlpha(0.45f);
        hero.addView(heroThumb, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        View tint = new View(this);
        tint.setBackgroundResource(dr("g_hero_tint"));
        hero.addView(tint, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(sdp(14), sdp(9), sdp(14), sdp(9));
        hero.addView(col, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Top row: league badge, league name taking the free width, then the status pill.
        heroLeagueBadge = image(sdp(16), sdp(16));
        top.addView(heroLeagueBadge);
        heroLeague = text("", 10, 0xFFFC848C, true);
        heroLeague.setPadding(sdp(6), 0, 0, 0);
        top.addView(heroLeague, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        heroStatus = text("", 10, Color.WHITE, true);
        heroStatus.setPadding(sdp(8), sdp(2), sdp(8), sdp(2));
        top.addView(heroStatus);
        col.addView(top);

        // Middle row: home name right-aligned and away name left-aligned, each with weight 1, so
        // the badges and the centre score stay centred.
        LinearLayout mid = new LinearLayout(this);
        mid.setGravity(Gravity.CENTER);
        heroHome = text("", 15, Color.WHITE, true);
        heroHome.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mid.addView(heroHome, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        heroHomeBadge = image(sdp(40), sdp(40));
        // This cast is valid because image() always sets LinearLayout params.
        LinearLayout.LayoutParams hb = (LinearLayout.LayoutParams) heroHomeBadge.getLayoutParams();
        hb.leftMargin = sdp(10);
        mid.addView(heroHomeBadge);
        heroCenter = text("", 22, Color.WHITE, true);
        heroCenter.setGravity(Gravity.CENTER);
        // The minimum width keeps the two badges apart when the centre text is empty.
        heroCenter.setMinWidth(sdp(70));
        mid.addView(heroCenter);
        heroAwayBadge = image(sdp(40), sdp(40));
        LinearLayout.LayoutParams ab = (LinearLayout.LayoutParams) heroAwayBadge.getLayoutParams();
        ab.rightMargin = sdp(10);
        mid.addView(heroAwayBadge);
        heroAway = text("", 15, Color.WHITE, true);
        mid.addView(heroAway, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        col.addView(mid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Bottom line for kickoff time, venue and the watch prompt.
        heroMeta = text("", 9, 0xCCFFFFFF, false);
        heroMeta.setGravity(Gravity.CENTER);
        col.addView(heroMeta, new LinearLayout.LayoutParams(MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return hero;
    }

    // ---------------------------------------------------------------
    // Date + league chips
    // ---------------------------------------------------------------
    private void buildDates() {
        // Cleared first so it can rebuild without duplicating chips.
        dates.removeAllViews();
        dateItems.clear();
        // The "EEE d" pattern in the device locale yields a short weekday plus day-of-month label.
        SimpleDateFormat in = new SimpleDateFormat("EEE d", Locale.getDefault());
        // Offsets -1 to 5 make seven chips, where chip index = offset + 1.
        for (int off = -1; off <= 5; off++) {
            // A fresh Calendar each pass keeps every offset relative to now instead of piling up.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, off);
            String label = off == -1 ? "Yesterday" : off == 0 ? "Today"
                    : off == 1 ? "Tomorrow" : in.format(c.getTime());
            TextView chip = chip(label);
            final int offset = off;
            // Clicking the active day does nothing. Another day clears the league filter, because
            // chips belong to the old day's fixtures, and reloads visibly.
            chip.setOnClickListener(v -> {
                if (dayOffset != offset) {
                    dayOffset = offset;
                    leagueFilter = null;
                    markDates();
                    load(false);
                }
            });
            dates.addView(chip, chipParams());
            dateItems.add(chip);
        }
        // Highlights today's chip, or whatever dayOffset holds, on first build.
        markDates();
    }

    /**
     * Pill-shaped text chip with a generated id so wireFocus can link it; the dialog's Close
     * button also uses it.
     */
    private TextView chip(String s) {
        TextView tv = text(s, 10, Color.WHITE, true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(sdp(11), 0, sdp(11), 0);
        tv.setBackgroundResource(dr("g_pill"));
        tv.setFocusable(true);
        tv.setClickable(true);
        tv.setId(View.generateViewId());
        GlassFx.focusScale(tv, 1.06f, 2);
        return tv;
    }

    /**
     * A fresh params object each call, since showWatchDialog changes topMargin on its own copy.
     */
    private LinearLayout.LayoutParams chipParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                WRAP_CONTENT, sdp(21));
        p.rightMargin = sdp(6);
        return p;
    }

    /**
     * Chip i stands for offset i - 1, so chip 1 lights up when dayOffset is 0.
     */
    private void markDates() {
        for (int i = 0; i < dateItems.size(); i++) {
            View chip = dateItems.get(i);
            int off = i - 1;
            chip.setBackgroundResource(dr(off == dayOffset ? "g_dot_active" : "g_pill"));
        }
    }

    // ---------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------
    private void selectSport(int idx, boolean focusGrid) {
        // The filter is cleared because league ids belong to the previous sport's fixtures.
        sportIndex = idx;
        leagueFilter = null;
        // Persisted with apply() so the next launch reopens this sport.
        GlassPrefs.sp(this).edit().putInt("sports_last", idx).apply();
        // The chosen row gets the pill background and all other rows the side background.
        for (int i = 0; i < sportItems.size(); i++) {
            View v = sportItems.get(i);
            v.setBackgroundResource(dr(i == idx ? "g_pill" : "g_side"));
            if (i == idx) v.setBackgroundResource(dr("g_pill"));
        }
        // load(false) empties cards before it returns, and the new cards arrive later on the main
        // thread, where this load's token moves focus to the first of them.
        load(false);
        if (focusGrid) gridFocusToken = loadToken;
    }

    /**
     * Local calendar day shifted by dayOffset, formatted yyyy-MM-dd with Locale.US so digits stay
     * ASCII whatever the device locale.
     */
    private String dayString() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private void load(final boolean silentRefresh) {
        // Any queued refresh is cancelled; the result handler below schedules the next one.
        ui.removeCallbacks(liveRefresh);
        final int token = ++loadToken;
        // The sport key is read on the main thread before the work is handed to the pool.
        final String sportKey = GlassSportsApi.SPORTS[sportIndex][1];
        dayString();

        // A visible load empties the grid and shows a loading message, while a silent refresh
        // keeps the current cards on screen.
        if (!silentRefresh) {
            showMessage("Loading " + GlassSportsApi.SPORTS[sportIndex][0].toLowerCase(Locale.ROOT) + " fixtures…");
            grid.removeAllViews();
            cards.clear();
        }

        GlassNet.POOL.execute(() -> {
            JSONArray all = null;
            Exception err = null;
            try {
                // The final argument is true for silent refreshes and for today's list.
                all = GlassSportsApi.eventsLocalDay(
                        getApplicationContext(), sportKey, dayOffset,
                        silentRefresh || dayOffset == 0);
            } catch (Exception e) { err = e; }
            // Sorting also runs off the main thread; a null here marks a failed fetch for the
            // handler below.
            final JSONArray loaded = all != null ? sortEvents(all, sportKey) : null;
            final Exception finalErr = err;

            // The scan stops at the first live fixture.
            boolean anyLive = false;
            if (loaded != null) {
                for (int i = 0; i < loaded.length() && !anyLive; i++)
                    anyLive = GlassSportsApi.live(loaded.optJSONObject(i));
            }
            final boolean live = anyLive;
            ui.post(() -> {
                // Example: tapping sport A then B gives them tokens 1 and 2, so A's later result
                // sees loadToken 2 and is discarded.
                if (destroyed || token != loadToken) return; // superseded
                // A failed silent refresh leaves the current cards as they are. A failed visible
                // load shows the error, and no further refresh is scheduled.
                if (loaded == null) {
                    if (!silentRefresh) showMessage(
                            "Could not load fixtures." +
                            "\nCheck the internet connection and try again.");
                    Log.w("GlassSports", "load", finalErr);
                    return;
                }
                // A silent refresh with cards mounted updates scores in
                // place; league chips are rebuilt only when the set of
                // leagues changed.
                boolean sameLeagues = silentRefresh && sameLeagueSet(events, loaded);
                events = loaded;
                // Scores are patched in place only for a silent refresh with mounted cards whose
                // fixtures all still exist; otherwise leagues and grid are rebuilt, keeping the
                // focused index only on a refresh.
                if (silentRefresh && !cards.isEmpty()
                        && updateCardsInPlace()) {
                    if (!sameLeagues) renderLeagues();
                } else {
                    renderLeagues();
                    renderGrid(silentRefresh);
                    if (token == gridFocusToken && !cards.isEmpty()) cards.get(0).requestFocus();
                }
                // Refresh timing: 60 s while anything is live, 300 s for today's list otherwise;
                // other days with nothing live get no refresh.
                if (live || dayOffset == 0) {
                    ui.postDelayed(liveRefresh, live ? 60_000 : 300_000);
                }
            });
        });
    }

    /**
     * Orders fixtures by league priority (when it applies to the sport),
     * then live / upcoming / finished, then TOP_LEAGUES position and
     * finally kickoff time. Stable sort, so ties keep their order.
     */
    private JSONArray sortEvents(JSONArray in, final String sportKey) {
        // Entries that are not JSON objects are dropped.
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < in.length(); i++) {
            JSONObject o = in.optJSONObject(i);
            if (o != null) list.add(o);
        }
        final List<String> top = Arrays.asList(TOP_LEAGUES);
        final boolean topApplies = GlassLeaguePriority.applies(sportKey);
        // Each object's priority score is computed once and keyed by reference, so the comparator
        // does not recompute it on every comparison.
        final IdentityHashMap<JSONObject, Integer> prio = new IdentityHashMap<>();
        if (topApplies)
            for (JSONObject o : list) prio.put(o, GlassLeaguePriority.score(o));
        Collections.sort(list, (a, b) -> {
            // Selected sport's top leagues first; other sports keep the
            // bucket order.
            if (topApplies) {
                // Both lookups succeed because every list element was scored above; a lower score
                // sorts first.
                int pa = prio.get(a), pb = prio.get(b);
                if (pa != pb) return pa - pb;
            }
            // Live fixtures come first, then upcoming ones, then finished or postponed ones.
            int ra = rank(a), rb = rank(b);
            if (ra != rb) return ra - rb;
            // A league missing from TOP_LEAGUES counts as 999, so one at index 1 sorts ahead of
            // any unlisted league.
            int la = top.indexOf(GlassSportsApi.s(a, "idLeague"));
            int lb = top.indexOf(GlassSportsApi.s(b, "idLeague"));
            la = la < 0 ? 999 : la;
            lb = lb < 0 ? 999 : lb;
            if (la != lb) return la - lb;
            // The last tie-break is the earliest start.
            return Long.compare(GlassSportsApi.startMillis(a),
                    GlassSportsApi.startMillis(b));
        });
        JSONArray out = new JSONArray();
        for (JSONObject o : list) out.put(o);
        return out;
    }

    /**
     * Postponed fixtures share the last bucket with finished ones, so they sink below anything
     * still to be played.
     */
    private static int rank(JSONObject e) {
        if (GlassSportsApi.live(e)) return 0;
        if (!GlassSportsApi.finished(e) && !GlassSportsApi.postponed(e)) return 1;
        return 2;
    }

    private void renderLeagues() {
        leagues.removeAllViews();
        leagueItems.clear();
        // Insertion order keeps the first event seen per league, and that event supplies the
        // chip's name and badge.
        LinkedHashMap<String, JSONObject> ord = new LinkedHashMap<>();
        HashMap<String, Integer> count = new HashMap<>();
        HashSet<String> liveLg = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            String id = GlassSportsApi.s(e, "idLeague");
            // Events without an idLeague get no chip but still appear under "All leagues".
            if (id.isEmpty()) continue;
            if (!ord.containsKey(id)) ord.put(id, e);
            count.put(id, count.containsKey(id) ? count.get(id) + 1 : 1);
            if (GlassSportsApi.live(e)) liveLg.add(id);
        }
        // Order the league chips: selected sport's priority leagues first,
        // then TOP_LEAGUES position, live before not live, busiest first -
        // all leagues are still shown.
        final boolean topApplies = GlassLeaguePriority.applies(
                GlassSportsApi.SPORTS[sportIndex][1]);
        final HashMap<String, Integer> prio = new HashMap<>();
        if (topApplies)
            for (String id : ord.keySet())
                prio.put(id, GlassLeaguePriority.score(ord.get(id)));
        final List<String> top = Arrays.asList(TOP_LEAGUES);
        List<String> ids = new ArrayList<>(ord.keySet());
        Collections.sort(ids, (a, b) -> {
            if (topApplies) {
                // Every league id has a score here, since all keys of ord were scored.
                int pa = prio.get(a), pb = prio.get(b);
                if (pa != pb) return pa - pb;
            }
            int ta = top.indexOf(a), tb = top.indexOf(b);
            ta = ta < 0 ? 999 : ta;
            tb = tb < 0 ? 999 : tb;
            if (ta != tb) return ta - tb;
            boolean la = liveLg.contains(a), lb = liveLg.contains(b);
            // Among equal ranks, leagues with a live fixture come first.
            if (la != lb) return la ? -1 : 1;
            // The final tie-break puts the league with more fixtures first (b minus a).
            return count.get(b) - count.get(a);
        });
        LinkedHashMap<String, JSONObject> ordered = new LinkedHashMap<>();
        for (String id : ids) ordered.put(id, ord.get(id));

        // The "All leagues" chip has no tag, and markLeagues and wireFocus treat the null tag as
        // that chip.
        TextView all = chip("All leagues");
        all.setOnClickListener(v -> setLeague(null));
        leagues.addView(all, chipParams());
        leagueItems.add(all);

        int shown = 0;
        for (Map.Entry<String, JSONObject> en : ordered.entrySet()) {
            JSONObject e = en.getValue();
            LinearLayout chip = new LinearLayout(this);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(sdp(8), 0, sdp(11), 0);
            chip.setBackgroundResource(dr("g_pill"));
            chip.setFocusable(true);
            chip.setClickable(true);
            chip.setId(View.generateViewId());
            if (shown++ < 25) {
                ImageView b = image(sdp(13), sdp(13));
                // Badges only on the first 25 chips.
                load(b, GlassSportsApi.s(e, "strLeagueBadge"));
                chip.addView(b);
            }
            TextView t = text(GlassSportsApi.s(e, "strLeague"), 10, Color.WHITE, true);
            t.setPadding(sdp(5), 0, 0, 0);
            chip.addView(t);
            final String id = en.getKey();
            chip.setOnClickListener(v -> setLeague(id));
            // The tag holds the league id that markLeagues and wireFocus match against
            // leagueFilter.
            chip.setTag(id);
            leagues.addView(chip, chipParams());
            GlassFx.focusScale(chip, 1.06f, 2);
            leagueItems.add(chip);
        }
        // Reapplies the highlight, since the filter may have been cleared before this rebuild.
        markLeagues();
    }

    /**
     * Re-filters the grid from events already loaded, with no fetch, and does not keep the focused
     * index.
     */
    private void setLeague(String id) {
        leagueFilter = id;
        markLeagues();
        renderGrid(false);
    }

    private void markLeagues() {
        for (View v : leagueItems) {
            // Active when both the filter and the tag are null, or when they are equal.
            boolean active = (leagueFilter == null && v.getTag() == null)
                    || (leagueFilter != null && leagueFilter.equals(v.getTag()));
            v.setBackgroundResource(dr(active ? "g_dot_active" : "g_pill"));
        }
    }

    private void renderGrid(boolean keepFocus) {
        // Focus is read before the views are removed; a focused view outside cards gives index -1.
        View focus = getCurrentFocus();
        // Only a refresh keeps the index of the focused card.
        int focusIdx = (keepFocus && focus != null) ? cards.indexOf(focus) : -1;
        grid.removeAllViews();
        cards.clear();
        // Refilled by fixtureCard as the cards are mounted again.
        cardRefs.clear();
        moreCard = null;
        shownCount = 0;
        List<JSONObject> filtered = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (leagueFilter == null
                    || leagueFilter.equals(GlassSportsApi.s(e, "idLeague")))
                filtered.add(e);
        }
        // An empty day still resets the hero and rewires focus so the rail and chips keep working
        // links.
        if (filtered.isEmpty()) {
            showMessage(dayOffset == 0
                    ? "No " + GlassSportsApi.SPORTS[sportIndex][0].toLowerCase(Locale.ROOT)
                        + " fixtures today."
                    : "No fixtures on this day.");
            bindHero(null);
            wireFocus();
            return;
        }
        hideMessage();
        // Shared with appendCards, the show-more button and current().
        shownList = filtered;
        // First page: enough to cover where focus was, always in whole
        // rows of 3.
        int want = Math.max(PAGE, focusIdx + 1);
        int target = Math.min(filtered.size(),
                ((want + COLS - 1) / COLS) * COLS);
        // Mounts from index 0, since shownCount was just reset.
        appendCards(target);
        // The hero starts on the first fixture until a card gains focus.
        bindHero(filtered.get(0));
        wireFocus();
        // The index is checked against cards because the filtered list may now be shorter.
        if (focusIdx >= 0 && focusIdx < cards.size())
            cards.get(focusIdx).requestFocus();
    }

    /** Mount cards up to `target` and (re)place the trailing
     *  "Show more" button. */
    private void appendCards(int target) {
        // Drops the show-more button and then its row, which is always the grid's last child
        // because it was added last.
        if (moreCard != null) {
            ((ViewGroup) moreCard.getParent()).removeView(moreCard);
            grid.removeViewAt(grid.getChildCount() - 1);
            moreCard = null;
        }
        // Each call starts at a multiple of COLS, so the first pass always has col 0 and creates
        // the row before any card is added to it.
        LinearLayout row = null;
        for (int i = shownCount; i < target; i++) {
            int col = i % COLS;
            if (col == 0) {
                row = newRow();
            }
            View card = fixtureCard(shownList.get(i));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    0, MATCH_PARENT, 1);
            // Every column but the last gets a right gap.
            if (col != COLS - 1) cp.rightMargin = sdp(7);
            row.addView(card, cp);
            GlassFx.focusScale(card, 1.04f, 2);
            cards.add(card);
        }
        // Top up the last row with spacers so its cards keep the same
        // width instead of stretching.
        int tail = target % COLS;
        while (row != null && tail != 0 && tail < COLS) {
            View spacer = new View(this);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    0, MATCH_PARENT, 1);
            // The spacer in the last column gets no margin, matching a real card there.
            if (tail != COLS - 1) sp.rightMargin = sdp(7);
            row.addView(spacer, sp);
            tail++;
        }
        shownCount = target;
        // Example: 150 fixtures with 60 mounted gives "Show more (90 more fixtures)".
        final int remaining = shownList.size() - shownCount;
        if (remaining > 0) {
            LinearLayout moreRow = newRow();
            TextView more = text("Show more  (" + remaining + " more fixtures)",
                    10, 0xFFFFFFFF, true);
            more.setGravity(Gravity.CENTER);
            more.setBackgroundResource(dr("g_rowcard"));
            more.setFocusable(true);
            more.setClickable(true);
            more.setId(View.generateViewId());
            // Mounts the next PAGE, rewires focus so the new cards have links, and moves focus to
            // the first new card; 60 mounted means focus goes to card 60.
            more.setOnClickListener(v -> {
                int before = shownCount;
                appendCards(Math.min(shownList.size(), shownCount + PAGE));
                wireFocus();
                // Land the cursor on the first newly-mounted card.
                if (before < cards.size()) cards.get(before).requestFocus();
            });
            GlassFx.focusScale(more, 1.03f, 2);
            moreRow.addView(more, new LinearLayout.LayoutParams(
                    MATCH_PARENT, MATCH_PARENT));
            moreCard = more;
        }
    }

    /**
     * Each row has a fixed height and is appended to the grid. Child clipping is off so a card
     * enlarged on focus is not cut off by its row.
     */
    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                MATCH_PARENT, sdp(50));
        rp.bottomMargin = sdp(7);
        grid.addView(row, rp);
        row.setClipChildren(false);
        return row;
    }

    /**
     * Compares the sets of distinct league ids, ignoring order and counts. An event without an id
     * adds an empty string as a member.
     */
    private static boolean sameLeagueSet(JSONArray a, JSONArray b) {
        HashSet<String> sa = new HashSet<>(), sb = new HashSet<>();
        for (int i = 0; i < a.length(); i++)
            sa.add(GlassSportsApi.s(a.optJSONObject(i), "idLeague"));
        for (int i = 0; i < b.length(); i++)
            sb.add(GlassSportsApi.s(b.optJSONObject(i), "idLeague"));
        return sa.equals(sb);
    }

    /**
     * Live refresh without a rebuild: mounted cards get their status and
     * scores updated, so the grid keeps its scroll position and focus; if a
     * mounted fixture is gone from the new data this returns false and the
     * caller rebuilds.
     */
    private boolean updateCardsInPlace() {
        // Indexes the fresh events by idEvent; when an id repeats, the later event wins.
        HashMap<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            byId.put(GlassSportsApi.s(e, "idEvent"), e);
        }
        // The check runs before anything changes, so returning false leaves the grid untouched for
        // the caller's rebuild.
        for (String id : cardRefs.keySet()) if (!byId.containsKey(id)) return false;
        // The fresh objects replace old ones at the same indices, so current(), later pages and
        // the hero see new data. Fixtures that appear only in the new data are not mounted by this
        // path.
        for (int i = 0; i < shownList.size(); i++) {
            JSONObject fresh = byId.get(
                    GlassSportsApi.s(shownList.get(i), "idEvent"));
            if (fresh != null) shownList.set(i, fresh);
        }
        // refs holds status at [0], home score at [1], and the away score at [2], which is null
        // for single-entrant events.
        for (Map.Entry<String, TextView[]> en : cardRefs.entrySet()) {
            JSONObject e = byId.get(en.getKey());
            TextView[] refs = en.getValue();
            refs[0].setText(GlassSportsApi.status(e, h24));
            styleStatus(refs[0], e);
            refs[1].setText(GlassSportsApi.s(e, "intHomeScore"));
            if (refs[2] != null)
                refs[2].setText(GlassSportsApi.s(e, "intAwayScore"));
        }
        // Rebinds the hero to the focused card's fresh object, so a live score shown there also
        // updates.
        View focus = getCurrentFocus();
        int fi = focus == null ? -1 : cards.indexOf(focus);
        if (fi >= 0 && fi < shownList.size()) bindHero(shownList.get(fi));
        return true;
    }

    private View fixtureCard(final JSONObject e) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(dr("g_rowcard"));
        card.setPadding(sdp(9), sdp(6), sdp(9), sdp(5));
        card.setFocusable(true);
        card.setClickable(true);
        card.setId(View.generateViewId());

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Small league label taking the free width, with the status pill on the right.
        head.addView(text(GlassSportsApi.s(e, "strLeague"), 7, 0xFFC9B7B8, false),
                new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView st = text(GlassSportsApi.status(e, h24), 8, Color.WHITE, true);
        styleStatus(st, e);
        head.addView(st);
        card.addView(head);

        String home = GlassSportsApi.s(e, "strHomeTeam");
        String away = GlassSportsApi.s(e, "strAwayTeam");
        // Filled by teamLine and stored in cardRefs so refreshes can change text without
        // rebuilding the card.
        final TextView[] refs = new TextView[3];
        refs[0] = st;
        // Without a home team the event name is shown instead, for single-entrant events.
        card.addView(teamLine(GlassSportsApi.s(e, "strHomeTeamBadge"),
                home.isEmpty() ? GlassSportsApi.s(e, "strEvent") : home,
                GlassSportsApi.s(e, "intHomeScore"), refs, 1),
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The away line is left out when there is no away team, and refs[2] then stays null.
        if (!away.isEmpty()) {
            card.addView(teamLine(GlassSportsApi.s(e, "strAwayTeamBadge"), away,
                    GlassSportsApi.s(e, "intAwayScore"), refs, 2),
                    new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        final String eventId = GlassSportsApi.s(e, "idEvent");
        // Cards without an idEvent are not tracked, so in-place refreshes never change them. With
        // a repeated id, the later card's views replace the earlier one's in the map.
        if (!eventId.isEmpty()) cardRefs.put(eventId, refs);
        card.setOnFocusChangeListener((v, has) -> {
            // Hero shows the CURRENT object - paged cards hold their
            // bind-time snapshot, which goes stale across refreshes.
            if (has) bindHero(current(eventId, e));
        });
        // Opens the picker with the newest object for this fixture.
        card.setOnClickListener(v -> watch(current(eventId, e)));
        return card;
    }

    /**
     * Scans shownList by idEvent and falls back to the bind-time object when the id is empty or no
     * longer listed.
     */
    private JSONObject current(final String eventId, JSONObject fallback) {
        if (eventId.isEmpty()) return fallback;
        for (JSONObject o : shownList)
            if (eventId.equals(GlassSportsApi.s(o, "idEvent"))) return o;
        return fallback;
    }

    /**
     * Badge, team name taking the free width, then the score, whose view is saved into refs[slot].
     */
    private View teamLine(String badge, String team, String score,
                          TextView[] refs, int slot) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView b = image(sdp(13), sdp(13));
        load(b, badge);
        row.addView(b);
        TextView t = text(team, 9, Color.WHITE, true);
        t.setPadding(sdp(6), 0, sdp(4), 0);
        row.addView(t, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView s = text(score, 10, Color.WHITE, true);
        row.addView(s);
        refs[slot] = s;
        return row;
    }

    /**
     * Live gives a solid red pill with white text, finished or postponed a faint pill with dimmer
     * text, upcoming a translucent red pill. The large corner radius makes the shape a full pill
     * at any height.
     */
    private void styleStatus(TextView tv, JSONObject e) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(sdp(60));
        int color;
        if (GlassSportsApi.live(e)) {
            color = 0xFFE11D48;
            tv.setTextColor(Color.WHITE);
        } else if (GlassSportsApi.finished(e) || GlassSportsApi.postponed(e)) {
            color = 0x33FFFFFF;
            tv.setTextColor(0xCCFFFFFF);
        } else {
            color = 0x55ED3A46;
            tv.setTextColor(Color.WHITE);
        }
        gd.setColor(color);
        tv.setBackground(gd);
        // This resets the padding each time, so bindHero applies its larger padding afterwards.
        tv.setPadding(sdp(6), sdp(1), sdp(6), sdp(1));
    }

    // ---------------------------------------------------------------
    // Hero + status
    // ---------------------------------------------------------------
    private void bindHero(JSONObject e) {
        // No fixture: the hero shows the sport label and its [2] text in the centre and clears
        // every image.
        if (e == null) {
            heroLeague.setText(GlassSportsApi.SPORTS[sportIndex][0]);
            heroHome.setText("");
            heroAway.setText("");
            heroCenter.setText(GlassSportsApi.SPORTS[sportIndex][2]);
            heroStatus.setText("");
            heroStatus.setBackground(null);
            heroMeta.setText("");
            load(heroThumb, null);
            load(heroHomeBadge, null);
            load(heroAwayBadge, null);
            load(heroLeagueBadge, null);
            return;
        }
        heroLeague.setText(GlassSportsApi.s(e, "strLeague"));
        load(heroLeagueBadge, GlassSportsApi.s(e, "strLeagueBadge"));
        String home = GlassSportsApi.s(e, "strHomeTeam");
        String away = GlassSportsApi.s(e, "strAwayTeam");
        // An event with no away team puts its event name in the home slot and leaves the away side
        // blank.
        boolean solo = away.isEmpty();
        heroHome.setText(solo ? GlassSportsApi.s(e, "strEvent") : home);
        heroAway.setText(solo ? "" : away);
        load(heroHomeBadge, GlassSportsApi.s(e, "strHomeTeamBadge"));
        load(heroAwayBadge, GlassSportsApi.s(e, "strAwayTeamBadge"));
        // Shows "home - away" when a score exists; otherwise "VS" for two-sided events and blank
        // for solo ones.
        heroCenter.setText(GlassSportsApi.hasScore(e)
                ? GlassSportsApi.s(e, "intHomeScore") + " - " + GlassSportsApi.s(e, "intAwayScore")
                : (solo ? "" : "VS"));
        heroStatus.setText(GlassSportsApi.status(e, h24));
        styleStatus(heroStatus, e);
        // Re-widens the padding that styleStatus just set for the smaller card pills.
        heroStatus.setPadding(sdp(8), sdp(2), sdp(8), sdp(2));
        StringBuilder meta = new StringBuilder();
        // A missing or zero start time leaves out the date part.
        long start = GlassSportsApi.startMillis(e);
        if (start > 0) meta.append(new SimpleDateFormat(
                h24 ? "EEE d MMM · HH:mm" : "EEE d MMM · h:mm a", Locale.getDefault()).format(new Date(start)));
        String venue = GlassSportsApi.s(e, "strVenue");
        // Separators go only between parts, so with no time or venue the line is just "Press OK to
        // watch".
        if (!venue.isEmpty()) meta.append(meta.length() > 0 ? "   •   " : "").append(venue);
        meta.append(meta.length() > 0 ? "   •   " : "").append("Press OK to watch");
        heroMeta.setText(meta);
        // Backdrop tries strThumb, then strBanner, then strPoster; if all are empty the old image
        // is cleared.
        String backdrop = GlassSportsApi.s(e, "strThumb");
        if (backdrop.isEmpty()) backdrop = GlassSportsApi.s(e, "strBanner");
        if (backdrop.isEmpty()) backdrop = GlassSportsApi.s(e, "strPoster");
        load(heroThumb, backdrop.isEmpty() ? null : backdrop);
    }

    private void showMessage(String s) {
        // The message overlays the grid centre until hideMessage removes it from layout.
        message.setText(s);
        message.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        message.setVisibility(View.GONE);
    }

    private void wireFocus() {
        View firstCard = cards.isEmpty() ? null : cards.get(0);
        // sportIndex is always within range here, because onCreate clamps it and selectSport takes
        // only rail indices.
        View selectedSport = sportItems.get(sportIndex);
        // The offset is clamped into the chip range, so offset -1 maps to chip 0.
        View selectedDate = dateItems.get(Math.max(0, Math.min(dateItems.size() - 1, dayOffset + 1)));
        // Defaults to the "All leagues" chip, or to the date chip when no league chips exist yet.
        View selectedLeague = leagueItems.isEmpty() ? selectedDate : leagueItems.get(0);
        for (View v : leagueItems) {
            Object tag = v.getTag();
            if (leagueFilter != null && leagueFilter.equals(tag)) selectedLeague = v;
        }
        // Right from the rail goes to the first card, or to the league strip when there are no
        // cards.
        View right = firstCard != null ? firstCard : selectedLeague;

        for (int i = 0; i < sportItems.size(); i++) {
            View v = sportItems.get(i);
            v.setNextFocusRightId(right.getId());
            // Pointing at its own id keeps focus in place, so left on the rail and up or down at
            // its ends do nothing.
            v.setNextFocusLeftId(v.getId());
            v.setNextFocusUpId(i == 0 ? v.getId() : sportItems.get(i - 1).getId());
            v.setNextFocusDownId(i == sportItems.size() - 1 ? v.getId() : sportItems.get(i + 1).getId());
        }
        for (int i = 0; i < dateItems.size(); i++) {
            View v = dateItems.get(i);
            // Left from the first date chip returns to the selected sport; down goes to the active
            // league chip.
            v.setNextFocusLeftId(i == 0 ? selectedSport.getId() : dateItems.get(i - 1).getId());
            v.setNextFocusRightId(i == dateItems.size() - 1 ? v.getId() : dateItems.get(i + 1).getId());
            v.setNextFocusUpId(v.getId());
            v.setNextFocusDownId(selectedLeague.getId());
        }
        for (int i = 0; i < leagueItems.size(); i++) {
            View v = leagueItems.get(i);
            v.setNextFocusLeftId(i == 0 ? selectedSport.getId() : leagueItems.get(i - 1).getId());
            v.setNextFocusRightId(i == leagueItems.size() - 1 ? v.getId() : leagueItems.get(i + 1).getId());
            v.setNextFocusUpId(selectedDate.getId());
            // Down from a league chip goes to the first card, or stays put when the grid is empty.
            v.setNextFocusDownId(firstCard != null ? firstCard.getId() : v.getId());
        }
        for (int i = 0; i < cards.size(); i++) {
            View v = cards.get(i);
            int col = i % COLS;
            // Left from the first column goes back to the selected sport row.
            v.setNextFocusLeftId(col == 0 ? selectedSport.getId() : cards.get(i - 1).getId());
            v.setNextFocusRightId(col == COLS - 1 || i == cards.size() - 1
                    ? v.getId() : cards.get(i + 1).getId());
            // No card directly below: from a row above the partial last
            // row go to the last card, in the last row go to "Show more" or stay put.
            int dn;
            // Example with 7 cards: card 3 goes down to 6; card 4 has nothing below, but row 1
            // lies above the last row 2, so it goes to card 6; card 6 stays.
            if (i + COLS < cards.size()) dn = i + COLS;
            else if (i / COLS < (cards.size() - 1) / COLS) dn = cards.size() - 1;
            else dn = i;
            // The top row goes up to the active league chip, and other rows go to the card one row
            // higher.
            v.setNextFocusUpId(i < COLS ? selectedLeague.getId() : cards.get(i - COLS).getId());
            v.setNextFocusDownId(dn == i && moreCard != null ? moreCard.getId() : cards.get(dn).getId());
        }
        // Focus is given to the rail only when nothing has it, so a focused card or chip is never
        // moved by rewiring.
        if (getCurrentFocus() == null) selectedSport.requestFocus();
    }

    /** Looks up the TV channels of an event and opens the channel picker. */
    private void watch(JSONObject e) {
        // Read on the main thread; in watch mode sportIndex came from the event itself.
        final String sportKey = GlassSportsApi.SPORTS[sportIndex][1];
        final String eventId = GlassSportsApi.s(e, "idEvent");
        Toast.makeText(this, "Finding channels…", Toast.LENGTH_SHORT).show();
        GlassNet.POOL.execute(() -> {
            // Without an event id there is nothing to look up, and the list of TV names stays
            // empty.
            JSONArray tv = eventId.isEmpty()
                    ? new JSONArray() : GlassSportsApi.tv(getApplicationContext(), eventId);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < tv.length(); i++) {
                JSONObject c = tv.optJSONObject(i);
                String n = c == null ? "" : GlassSportsApi.s(c, "strChannel");
                // Empty and repeated channel names are dropped, and first-seen order is kept.
                if (!n.isEmpty() && !names.contains(n)) names.add(n);
            }
            ui.post(() -> {
                // The activity may have closed while the lookup ran.
                if (destroyed) return;
                showWatchDialog(e, names, GlassChannels.find(sportKey,
                        GlassSportsApi.s(e, "strHomeTeam"),
                        GlassSportsApi.s(e, "strAwayTeam"), names, 40));
            });
        });
    }

    private void showWatchDialog(JSONObject e, List<String> tvNames,
                                 List<GlassChannels.Ch> options) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(sdp(14), sdp(12), sdp(14), sdp(12));
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF5281D1E, 0xF5100C0C});
        gd.setCornerRadius(sdp(14));
        // The stroke is at least 1 px: sdp(1) of 1 halves to 0 and is raised to 1.
        gd.setStroke(Math.max(1, sdp(1) / 2), 0x40FFFFFF);
        box.setBackground(gd);

        box.addView(text(GlassSportsApi.title(e), 15, Color.WHITE, true));
        TextView sub = text(GlassSportsApi.s(e, "strLeague") + "  •  "
                + GlassSportsApi.status(e, h24), 10, 0xFFFC848C, true);
        sub.setPadding(0, sdp(4), 0, sdp(4));
        box.addView(sub);
        // The on-TV line appears only when the lookup found channel names, and wraps to at most
        // two lines.
        if (!tvNames.isEmpty()) {
            TextView tvLine = text("On TV: " + TextUtils.join(", ", tvNames), 9, 0xCCFFFFFF, false);
            tvLine.setSingleLine(false);
            tvLine.setMaxLines(2);
            box.addView(tvLine);
        }
        // If any option is an exact match, the header says so; otherwise the options are shown as
        // the user's general sports channels.
        boolean anyExact = false;
        for (GlassChannels.Ch o : options) anyExact |= o.exact;
        TextView hint = text(options.isEmpty() ? "No matching channels found in your playlist."
                : anyExact ? "Channels showing this match"
                : "This match isn't listed on your channels. Your sports channels:", 11, Color.WHITE, true);
        hint.setSingleLine(false);
        hint.setPadding(0, sdp(8), 0, sdp(5));
        box.addView(hint);

        ScrollView sv = new ScrollView(this);
        if (Build.VERSION.SDK_INT >= 26) sv.setDefaultFocusHighlightEnabled(false);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(sdp(2), sdp(2), sdp(2), sdp(2));
        sv.addView(list);

        View first = null;
        for (GlassChannels.Ch o : options) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(sdp(8), 0, sdp(8), 0);
            row.setBackgroundResource(dr("g_rowcard"));
            row.setFocusable(true);
            row.setClickable(true);
            ImageView logo = image(sdp(24), sdp(18));
            load(logo, o.icon);
            row.addView(logo);
            LinearLayout mid = new LinearLayout(this);
            mid.setOrientation(LinearLayout.VERTICAL);
            mid.setPadding(sdp(8), 0, 0, 0);
            mid.addView(text(o.name, 10, Color.WHITE, true));
            mid.addView(text(o.reason, 7, 0xFFC9B7B8, false));
            row.addView(mid, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(text("▶", 11, 0xFFFC848C, true));
            // Live TV is tried first. Failing that, the stream URL is resolved; if there is none,
            // a toast shows and the dialog stays open, otherwise the dialog closes and the player
            // starts with URL, channel name and event title.
            row.setOnClickListener(v -> {
                if (GlassChannels.openInLive(this, o)) {
                    dialog.dismiss();
                    return;
                }
                String url = GlassChannels.playUrl(this, o);
                if (url == null) {
                    Toast.makeText(this, "This channel has no stream URL", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                Intent it = new Intent(this, GlassPlayerActivity.class);
                it.putExtra(GlassPlayerActivity.EXTRA_URL, url);
                it.putExtra(GlassPlayerActivity.EXTRA_TITLE, o.name);
                it.putExtra(GlassPlayerActivity.EXTRA_SUB, GlassSportsApi.title(e));
                startActivity(it);
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    MATCH_PARENT, sdp(30));
            rp.bottomMargin = sdp(4);
            list.addView(row, rp);
            // The first option row receives focus once the dialog shows.
            if (first == null) first = row;
        }
        // With no options, a tip and a Close chip fill the list, and the chip receives focus.
        if (options.isEmpty()) {
            TextView tip = text("Tip: open Live TV and look in your sports categories.", 9, 0xCCFFFFFF, false);
            tip.setSingleLine(false);
            list.addView(tip);
            TextView close = chip("Close");
            first = close;
            close.setOnClickListener(v -> dialog.dismiss());
            LinearLayout.LayoutParams cp = chipParams();
            cp.topMargin = sdp(8);
            list.addView(first, cp);
        }
        box.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        dialog.setContentView(box);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog is sized to 55% of the display width and 82% of its height.
            w.setLayout(Math.round(getResources().getDisplayMetrics().widthPixels * 0.55f),
                    Math.round(getResources().getDisplayMetrics().heightPixels * 0.82f));
            w.setDimAmount(0.7f);
        }
        // Watch mode: closing the picker closes the activity.
        if (watchOnly) dialog.setOnDismissListener(d -> finish());
        dialog.show();
        // Focus is requested after show() so the dialog window exists to hold it.
        if (first != null) first.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to today's list triggers a refresh after one second instead of waiting out
        // the old delay. With no events yet, as on first start or in watch mode, nothing is
        // scheduled.
        if (events.length() > 0 && dayOffset == 0) {
            ui.removeCallbacks(liveRefresh);
            ui.postDelayed(liveRefresh, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes stop while the activity is in the background; the clock keeps ticking.
        ui.removeCallbacks(liveRefresh);
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, so results posted from background work after the clear are still
        // ignored.
        destroyed = true;
        // Removes the clock, the sport debounce, the refresh and any queued results in one call.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
