/*
 * The Movies and Series tabs: one list of the store's movies or series. A row opens the title's
 * info screen with the same extras GlassHome.open passes.
 */
package com.milerix.ultra.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.milerix.ultra.helper.RealmController;
import com.milerix.ultra.models.MovieModel;
import com.milerix.ultra.models.SeriesModel;

import java.util.ArrayList;
import java.util.List;

public class VodListActivity extends Activity {

    /**
     * onCreate reads this with a default of false, so an intent without it lists movies.
     */
    private static final String EXTRA_SERIES = "is_series";

    /** The list of series when {@code series} is true, else of movies. */
    public static Intent intent(Context ctx, boolean series) {
        return new Intent(ctx, VodListActivity.class).putExtra(EXTRA_SERIES, series);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean series = getIntent().getBooleanExtra(EXTRA_SERIES, false);
        setTitle(series ? "Series" : "Movies");
        RealmController rc = RealmController.with();
        List<String> names = new ArrayList<>();
        // opens runs parallel to names, so a row's position picks its intent; each loop adds to
        // both lists together to keep them aligned.
        List<Intent> opens = new ArrayList<>();
        // With no store (rc null), both lists stay empty and the screen shows an empty list.
        if (rc != null && series) {
            for (SeriesModel s : rc.realm.where(SeriesModel.class).findAll()) {
                names.add(s.getName());
                // "series_name" is the title SeriesInfoActivity shows when the id is not found,
                // and orEmpty puts "" instead of null in the category extras.
                opens.add(new Intent(this, SeriesInfoActivity.class)
                        .putExtra("series_id", s.getSeries_id()).putExtra("name", s.getName())
                        .putExtra("series_name", s.getName())
                        .putExtra("category_name", orEmpty(s.getCategory_name()))
                        .putExtra("category_id", orEmpty(s.getCategory_id())));
            }
        } else if (rc != null) {
            // No sort is applied, so the rows come in the order the store query returns them.
            for (MovieModel m : rc.realm.where(MovieModel.class).findAll()) {
                names.add(m.getName());
                // MovieInfoActivity looks up by "stream_id" and falls back to "name" as the title
                // when no movie matches.
                opens.add(new Intent(this, MovieInfoActivity.class)
                        .putExtra("name", m.getName()).putExtra("stream_id", m.getStream_id())
                        .putExtra("category_name", orEmpty(m.getCategory_name()))
                        .putExtra("category_id", orEmpty(m.getCategory_id())));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // pos indexes opens, which matches the adapter's names one for one.
        list.setOnItemClickListener((parent, view, pos, id) -> startActivity(opens.get(pos)));
        setContentView(list);
    }

    /**
     * Keeps the category extras non-null for the info screens.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
