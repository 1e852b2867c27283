/*
 * Handles a failed Live TV launch by logging the error, showing a long toast and finishing the
 * activity. A failing toast is ignored so the activity still closes.
 */
package com.milerix.ultra.glass;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

public final class GlassGuard {

private GlassGuard() {}

/**
 * Called when Live TV could not open: logs the error, shows a toast
 * and finishes the activity.
 */
public static void liveFailed(Activity a, Throwable error) {
    Log.w("GlassGuard", "Live TV could not open: " + error);
    try {
        Toast.makeText(a, "Channels are still loading - please try again in a moment.",
                Toast.LENGTH_LONG).show();
    } catch (Throwable ignore) { }
    a.finish();
}
}
