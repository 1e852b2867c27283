/*
 * Gives views an animated focus lift: focusScale first clears clipping on the view's ancestors,
 * then installs a focus listener that scales and raises the view. Any listener that was set
 * earlier is called first.
 */
package com.milerix.ultra.glass;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

/**
 * Shared focus-lift interaction helpers: scale and translation-Z on
 * focus, with clipping disabled on the ancestors so the lift is not
 * cut off.
 */
public final class GlassFx {

private GlassFx() {}

/**
 * Focus lift: scale + translation-Z to {@code maxScale} on focus,
 * returning to 1 on blur. Disables clipping up the ancestor chain so
 * the lift isn't cut off by containers with clipChildren/clipToPadding
 * at their default of true. Preserves any pre-existing
 * OnFocusChangeListener by chaining it first.
 */
public static void focusScale(final View v, final float maxScale) {
    // The default clears clipping on up to 8 ancestor levels.
    focusScale(v, maxScale, 8);
}

/** {@link #focusScale(View, float)} with an explicit ancestor depth. */
public static void focusScale(final View v, final float maxScale, int depth) {
    unclip(v, depth);
    // The earlier listener is read once, at install time. A listener set on the view later
    // replaces this chained one.
    final View.OnFocusChangeListener prev = v.getOnFocusChangeListener();
    v.setOnFocusChangeListener((view, has) -> {
        if (prev != null) prev.onFocusChange(view, has);
        float s = has ? maxScale : 1f;
        // On gaining focus the view animates over 160 ms to maxScale and Z 12; on losing focus it
        // returns over 120 ms to scale 1 and Z 0.
        view.animate().scaleX(s).scaleY(s)
                .translationZ(has ? 12f : 0f)
                .setDuration(has ? 160 : 120)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    });
}

/** Clear clipping on up to {@code levels} ancestors of the view. */
static void unclip(View v, int levels) {
    ViewParent p = v.getParent();
    int d = 0;
    // The loop stops at the first parent that is not a ViewGroup. The post-increment lets exactly
    // levels parents be changed, and 0 changes none.
    while (p instanceof ViewGroup && d++ < levels) {
        ViewGroup g = (ViewGroup) p;
        g.setClipChildren(false);
        g.setClipToPadding(false);
        p = g.getParent();
    }
}
}
