/*
 * A small per-sport table of TheSportsDB league ids, most important first, used by the sports
 * guide to order fixtures and league chips. A league's score is its place in its sport's row; a
 * league missing from the row scores the row length, so it sorts after every listed one. Sports
 * without a row do not apply.
 */
package com.milerix.ultra.glass;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class GlassLeaguePriority {

    private GlassLeaguePriority() {}

    /** Rows of sport key (GlassSportsApi.SPORTS[i][1]) followed by its league ids. */
    private static final String[][] TABLE = {
            // Champions League, Premier League, La Liga, Serie A, Bundesliga, Ligue 1, Europa
            // League, MLS, Eredivisie, Primeira Liga, Saudi Pro League, Egyptian Premier League.
            {"Soccer", "4480", "4328", "4335", "4332", "4331", "4334", "4481", "4346", "4337",
                    "4344", "4668", "4829"},
            {"American Football", "4391"},  // NFL
            {"Basketball", "4387"},         // NBA
            {"Ice Hockey", "4380"},         // NHL
            {"Baseball", "4424"},           // MLB
            {"Motorsport", "4370"},         // Formula 1
            {"Fighting", "4443"},           // UFC
    };

    private static List<String> row(String sportKey) {
        if (sportKey == null) return null;
        for (String[] r : TABLE)
            if (r[0].equalsIgnoreCase(sportKey.trim())) return Arrays.asList(r).subList(1, r.length);
        return null;
    }

    static boolean applies(String sportKey) {
        return row(sportKey) != null;
    }

    /**
     * Place of the event's league in its sport's row, else the row length (lower first); an event
     * of a sport without a row scores 999, after every ranked one.
     */
    static int score(JSONObject e) {
        List<String> r = row(GlassSportsApi.s(e, "strSport"));
        if (r == null) return 999;
        int i = r.indexOf(GlassSportsApi.s(e, "idLeague"));
        return i < 0 ? r.size() : i;
    }
}
