/*
 * Holds shared static settings: the panel base URL, a fixed colour palette parsed once at class
 * load, and an empty weblink string.
 */
package com.renvavo.niceibo;

import android.graphics.Color;

public class mURL {
    public static String mPanelURL = "https://panel.example/app/";


    public static int color_a = Color.parseColor("#B6B6B6");
    public static int color_b = Color.parseColor("#D83159");
    public static int color_c = Color.parseColor("#eb1c23");
    public static int color_d = Color.parseColor("#19830D");
    public static int color_e = Color.parseColor("#9F7E0A");
    public static int color_f = Color.parseColor("#900A9F");
    public static int color_g = Color.parseColor("#6D9809");
    public static String weblink = "";

    /**
     * Joins the base and mpa with no separator, so mpa should not start with a slash; "x" gives
     * the base followed by "x".
     */
    public static String mBaseURl(String mpa){
        return mPanelURL + mpa;
    }

}
