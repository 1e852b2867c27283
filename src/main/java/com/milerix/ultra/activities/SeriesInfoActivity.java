/*
 * Details of one series, read from the store by the "series_id" extra: cover, name, rating, year,
 * genre, plot and category.
 */
package com.milerix.ultra.activities;

import android.app.Activity;
import android.os.Bundle;

import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.SeriesModel;

import java.util.List;

/**
 * Looks up the series by the "series_id" extra and shows it through MovieInfoActivity.show, so
 * both info screens share one layout.
 */
public class SeriesInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RealmController rc = RealmController.with();
        String id = getIntent().getStringExtra("series_id");
        // With no open store or no "series_id" extra, rows stays null and the screen falls through
        // to the "Not in this playlist" view.
        List<SeriesModel> rows = rc == null || id == null ? null
                : rc.realm.where(SeriesModel.class).equalTo("series_id", id).findAll();
        SeriesModel s = rows == null || rows.isEmpty() ? null : rows.get(0);
        if (s == null) {
            MovieInfoActivity.show(this, null, getIntent().getStringExtra("series_name"),
                    "Not in this playlist");
            return;
        }
        // A positive rating is used as it is; otherwise the 5-based rating is doubled to the same
        // scale, so 0 and 3.5 give 7.0, and when both are 0 no rating line is shown.
        float rating = s.getRating() > 0 ? s.getRating() : s.getRating_5based() * 2;
        // show skips null or empty lines, so a missing year, genre, plot or category simply drops
        // out.
        MovieInfoActivity.show(this, s.getStream_icon(), s.getName(),
                rating > 0 ? "Rating: " + rating : null,
                MovieInfoActivity.detail("Year", s.getReleaseDate()),
                MovieInfoActivity.detail("Genre", s.getGenre()), s.getPlot(),
                MovieInfoActivity.detail("Category", s.getCategory_name()));
    }
}
