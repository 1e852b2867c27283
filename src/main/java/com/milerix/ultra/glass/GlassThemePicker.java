/*
 * Builds and shows a modal dialog for picking one of seven home-screen themes. Layouts, view ids
 * and dimensions are looked up by name at runtime, and missing dimens fall back to fixed pixel
 * sizes. Each tile in a three-column grid shows the theme's number and its name from GlassPrefs,
 * and a check mark on the current theme. Clicking a tile saves the choice, closes the dialog and
 * shows a toast. After the dialog appears, focus goes to the current theme's tile.
 */
package com.milerix.ultra.glass;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class GlassThemePicker {
    private GlassThemePicker() {
    }

    public static void show(final Activity activity) {
        Resources resources = activity.getResources();
        String packageName = activity.getPackageName();

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The same dimen name also sets the corner radius, so padding and rounding stay equal.
        int pad = px(activity, "_14sdp", 20);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF2281D1E, 0xF2100C0C});
        bg.setCornerRadius(px(activity, "_14sdp", 20));
        // Math.max keeps the border at least one pixel wide even if the dimen resolves to zero.
        bg.setStroke(Math.max(1, px(activity, "_1sdp", 2)), 0x40FFFFFF);
        root.setBackground(bg);

        TextView title = new TextView(activity);
        title.setText("Home Theme");
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(activity, "_16ssp", 40));
        root.addView(title);

        TextView subtitle = new TextView(activity);
        subtitle.setText("Choose the look of your home screen");
        subtitle.setTextColor(0xFFC9B7B8);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(activity, "_10ssp", 26));
        subtitle.setPadding(0, px(activity, "_3sdp", 6), 0, px(activity, "_8sdp", 14));
        root.addView(subtitle);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(3);
        // Read once and used for both the check mark and the initial focus target.
        int current = GlassPrefs.theme(activity);
        View initialFocus = null;
        int layoutId = resources.getIdentifier("glass_item_theme", "layout", packageName);

        // Names are read at themeId - 1, so THEME_NAMES needs THEME_COUNT entries; theme 3 reads
        // index 2.
        for (int i = 1; i <= GlassPrefs.THEME_COUNT; i++) {
            final int themeId = i;
            // attachToRoot is false so the grid's layout params are applied, but the item is added
            // explicitly further down.
            View item = LayoutInflater.from(activity).inflate(layoutId, grid, false);
            ((TextView) item.findViewById(resources.getIdentifier("g_theme_num", "id", packageName)))
                    .setText("Theme " + themeId);
            ((TextView) item.findViewById(resources.getIdentifier("g_theme_name", "id", packageName)))
                    .setText(GlassPrefs.THEME_NAMES[themeId - 1]);
            // INVISIBLE rather than GONE keeps the check's space, so every tile has the same size.
            item.findViewById(resources.getIdentifier("g_theme_check", "id", packageName))
                    .setVisibility(themeId == current ? View.VISIBLE : View.INVISIBLE);

            item.setOnClickListener(v -> {
                GlassPrefs.setTheme(activity, themeId);
                dialog.dismiss();
                Toast.makeText(activity, "Theme " + themeId + " applied", Toast.LENGTH_SHORT).show();
                // Only an activity whose simple class name is HomeActivity is restarted; any other
                // caller keeps its current look.
                if (activity.getClass().getSimpleName().equals("HomeActivity")) activity.recreate();
            });
            item.setFocusable(true);
            GlassFx.focusScale(item, 1.05f);
            grid.addView(item);

            if (themeId == current) initialFocus = item;
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(grid);
        root.addView(scroll);

        dialog.setContentView(root);

        Window window = dialog.getWindow();
        // getWindow can return null, so window styling is skipped rather than crashing.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(0.7f);
        }
        dialog.show();
        // Focus is requested after show so the views are attached; if the stored theme is outside
        // 1 to 7, no tile gets focus.
        if (initialFocus != null) initialFocus.requestFocus();
    }

    // Resolves a dimen resource by name, falling back to a fixed pixel value when it is absent.
    private static int px(Activity activity, String dimenName, int fallback) {
        // getIdentifier returns 0 when no dimen with that name exists, which selects the fallback.
        int id = activity.getResources().getIdentifier(dimenName, "dimen", activity.getPackageName());
        return id != 0 ? activity.getResources().getDimensionPixelSize(id) : fallback;
    }
}
