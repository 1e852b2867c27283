/*
 * Reads the app's settings from the "PREF" shared-preferences file: the playlist login (M3U or
 * Xtream server, user, password, expiry), display settings (stream format, clock, language, live
 * channel order, hidden live categories) and the live screen's saved category and channel
 * positions, which are the only values written here.
 */
package com.milerix.ultra.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerix.ultra.models.LoginModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferenceHelper {

    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    }

    /** True when the playlist is an M3U file rather than an Xtream server. */
    public boolean getSharedPreferenceISM3U() { return prefs.getBoolean("is_m3u", false); }

    public String getSharedPreferenceServerUrl() { return prefs.getString("server_url", ""); }

    public String getSharedPreferenceUsername() { return prefs.getString("username", ""); }

    public String getSharedPreferencePassword() { return prefs.getString("password", ""); }

    /** Extension of live stream files, "ts" unless set. */
    public String getSharedPreferenceLiveStreamFormat() {
        return prefs.getString("live_stream_format", "ts");
    }

    /** 0 for a 12-hour clock, anything else for 24 hours. */
    public int getSharedPreferenceTimeFormat() { return prefs.getInt("time_format", 0); }

    public String getSharedPreferenceLanguageCode() { return prefs.getString("language_code", ""); }

    /** 0 playlist order (num), 1 name A-Z, 2 name Z-A. */
    public int getSharedPreferenceLiveOrder() { return prefs.getInt("live_order", 0); }

    /** Ids or names of the live categories the user hid. */
    public List<String> getSharedPreferenceInvisibleLiveCategories() {
        return new ArrayList<>(prefs.getStringSet("invisible_live_categories",
                Collections.emptySet()));
    }

    /** The stored login, e.g. {"exp_date":"1767225600"}; null when missing or unreadable. */
    public LoginModel getSharedPreferenceLoginModel() {
        String json = prefs.getString("login_model", null);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            return new LoginModel(o.isNull("exp_date") ? null : Long.valueOf(o.getString("exp_date")));
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    public void setSharedPreferenceCategoryPos(int pos) { prefs.edit().putInt("category_pos", pos).apply(); }

    public int getSharedPreferenceCategoryPos() { return prefs.getInt("category_pos", 0); }

    public void setSharedPreferenceChannelPos(int pos) { prefs.edit().putInt("channel_pos", pos).apply(); }

    public int getSharedPreferenceChannelPos() { return prefs.getInt("channel_pos", 0); }
}
