/*
 * One title on the home screen: a movie (kind 0), a series (1) or a live channel (2), with the
 * playlist's own fields plus the details GlassNet.enrich fills in later. The helpers turn the raw
 * text into display values: a year, a rating, a name without its "(YEAR)" and one or two genres.
 */
package com.milerix.ultra.glass;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GlassItem {

    private static final Pattern YEAR = Pattern.compile("(?<![0-9])((?:19|20)[0-9]{2})(?![0-9])");
    private static final Pattern TRAILING_YEAR = Pattern.compile("\\s*\\(\\s*(?:19|20)[0-9]{2}\\s*\\)\\s*$");

    int kind;
    String id, name, poster, rating, categoryId, categoryName, plot, genre, year, duration, backdrop;
    int progress;
    boolean favorite, enriched;

    static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** The wide art when there is one, else the poster. */
    String image() {
        return notEmpty(backdrop) ? backdrop : poster;
    }

    /** The rating as a number for sorting; 0 when missing or not a number. */
    double ratingValue() {
        if (!notEmpty(rating)) return 0;
        try {
            double v = Double.parseDouble(rating.trim().replace(',', '.'));
            return Double.isFinite(v) && v > 0 ? v : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String bestRating() {
        return ratingValue() > 0 ? rating.trim() : null;
    }

    /** A 4-digit year from the year field, else from the name, else null. */
    String bestYear() {
        String y = findYear(year);
        return y != null ? y : findYear(name);
    }

    private static String findYear(String s) {
        if (s == null) return null;
        Matcher m = YEAR.matcher(s);
        String found = null;
        // The last year in the text wins, so "2001: A Space Odyssey (1968)" gives 1968.
        while (m.find()) found = m.group(1);
        return found;
    }

    /** The name without a trailing "(YEAR)"; "" for none. */
    String cleanName() {
        if (name == null) return "";
        return TRAILING_YEAR.matcher(name).replaceFirst("").trim();
    }

    String firstGenre() {
        List<String> g = genres();
        return g.isEmpty() ? null : g.get(0);
    }

    String genrePair() {
        List<String> g = genres();
        if (g.isEmpty()) return null;
        return g.size() == 1 ? g.get(0) : g.get(0) + ", " + g.get(1);
    }

    private List<String> genres() {
        List<String> out = new ArrayList<>();
        if (genre == null) return out;
        for (String p : genre.split("[,/|]")) {
            p = p.trim();
            if (!p.isEmpty()) out.add(p);
        }
        return out;
    }
}
